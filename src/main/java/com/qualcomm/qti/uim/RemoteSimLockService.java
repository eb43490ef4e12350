/*
 * Exposes a bound AIDL service that forwards remote simlock requests to a UimService instance and
 * relays its asynchronous replies to one registered client callback. Each binder method first
 * checks the calling UID against a whitelist of package names and SHA-256 certificate hashes,
 * which is loaded once in onCreate from an XML resource of another installed package. Each request
 * carries a caller token and an operation code, and RemoteServiceCallback switches on the same
 * codes to pick the client method that receives the reply. The client callback lives in mCb, which
 * is shared between binder threads and the response path. onDestroy disposes the UimService and
 * clears it.
 */
package com.qualcomm.qti.uim;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockService;
import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockServiceCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vendor.qti.hardware.radio.uim.V1_0.UimRemoteSimlockStatus;
import vendor.qti.hardware.radio.uim.V1_0.UimRemoteSimlockVersion;

/**
 * This Service manages Remote Simlock aidl varient
 */
public class RemoteSimLockService extends Service {
    /**
     * This is the only requestType that uimRemoteSimlockGenerateRequest accepts; any other value
     * returns ERROR.
     */
    private static final int UIM_REMOTE_SIMLOCK_GENERATE_BLOB_REQUEST_TYPE = 1;
    /**
     * These are the option values for uimRemoteSimlockUnlockTimer: 1 sends operation 6 and 2 sends
     * operation 7.
     */
    private static final int UIM_REMOTE_SIMLOCK_START_UNLOCK_TIMER = 1;
    private static final int UIM_REMOTE_SIMLOCK_STOP_UNLOCK_TIMER = 2;
    private final String LOG_TAG = "RemoteSimLockService";
    /**
     * Maps a package name to the lowercase hex SHA-256 of its signing certificate. It stays null
     * when the XML could not be read or yielded no entries, and verifyAuthenticity then returns
     * the negation of mAuthRequired.
     */
    private Map<String, String> UimRemoteSimlockWhiteList;

    /**
     * Binder methods return ERROR for a failed caller check, a missing UimService or an unknown
     * option; otherwise they return whatever uimRemoteSimlockRequest returns.
     */
    private static final int UIM_REMOTE_SIMLOCK_SUCCESS = 0;
    private static final int UIM_REMOTE_SIMLOCK_ERROR = 1;

    /**
     * Created in onCreate with argument 0 and set to null by onDestroy or onServiceDisconnected;
     * every binder method returns ERROR while it is null.
     */
    UimService mUimService = null;
    boolean mBound = false;
    /**
     * Holds a single client callback, so a later registerCallback replaces the earlier one.
     */
    IUimRemoteSimlockServiceCallback mCb = null;
    Context mContext = null;
    /**
     * Defaults to true, so a missing whitelist rejects every caller; getWhiteList sets it to false
     * when the EnableAuth text is not "true".
     */
    private boolean mAuthRequired = true;

    /**
     * This only toggles mBound and clears mUimService; onDestroy unbinds only when mBound is true.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mUimService = null;
            mBound = false;
        }
    };

    /**
     * Each method returns an int status at once; the result of an accepted request arrives later
     * through mCb, matched by the token the caller supplied.
     */
    private final IUimRemoteSimlockService.Stub mSimlockBinder =
            new IUimRemoteSimlockService.Stub() {

        @Override
        public int registerCallback(IUimRemoteSimlockServiceCallback cb) {
            // getCallingUid gives the UID of the binder caller, and the packages of that UID are
            // checked against the whitelist.
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            // The callback is stored before the null check, so passing null clears any registered
            // callback and also returns ERROR.
            mCb = cb;
            Log.d(LOG_TAG, "registerCallback");
            if (mCb == null) {
                Log.d(LOG_TAG, "registerCallback() - null cb");
                return UIM_REMOTE_SIMLOCK_ERROR;
            } else {
                return UIM_REMOTE_SIMLOCK_SUCCESS;
            }
        }

        @Override
        public int deregisterCallback(IUimRemoteSimlockServiceCallback cb) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }

            // The argument is ignored: any caller that passes the check clears whatever callback
            // is registered.
            mCb = null;
            return UIM_REMOTE_SIMLOCK_SUCCESS;
        }

        @Override
        public int uimRemoteSimlockProcessSimlockData(int token,
                byte[] data) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            // Operation 1 is answered through uimRemoteSimlockProcessSimlockDataResponse; the byte
            // array is boxed into a list, and a null array stays null.
            if (mUimService != null)
                return mUimService.uimRemoteSimlockRequest(token, 1, primitiveArrayToArrayList(data));
            else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }

        @Override
        public int uimRemoteSimlockGetSharedKey(int token) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }

            if (mUimService != null) {
                Log.d(LOG_TAG, "uimRemoteSimlockGetSharedKey");
                // Operation 0 carries no payload; its reply is case 0 in RemoteServiceCallback and
                // reaches the client as uimRemoteSimlockGetSharedKeyResponse.
                return mUimService.uimRemoteSimlockRequest(token, 0, null);
            } else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }

        @Override
        public int uimRemoteSimlockGenerateHMAC(int token, byte[] data) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            // Operation 2 is answered through uimRemoteSimlockGenerateHMACResponse.
            if (mUimService != null)
                return mUimService.uimRemoteSimlockRequest(token, 2,
                                                         primitiveArrayToArrayList(data));
            else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }

        @Override
        public int uimRemoteSimlockGetVersion(int token) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            if (mUimService != null) {
                // Operation 3; the reply's verInfo supplies the major and minor version passed to
                // the client.
                return mUimService.uimRemoteSimlockRequest(token, 3, null);
            } else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }

        @Override
        public int uimRemoteSimlockGetSimlockStatus(int token) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            if (mUimService != null) {
                // Operation 4; the reply's simlockStatus supplies the status and unlock time.
                return mUimService.uimRemoteSimlockRequest(token, 4, null);
            } else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }

        @Override
        public int uimRemoteSimlockGenerateRequest(int token, int requestType) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            if (mUimService != null) {
                // Only requestType 1 is mapped, to operation 5; for example, requestType 2 returns
                // ERROR without reaching UimService.
                switch(requestType) {
                    case UIM_REMOTE_SIMLOCK_GENERATE_BLOB_REQUEST_TYPE:
                        return mUimService.uimRemoteSimlockRequest(token, 5, null);
                    default:
                        return UIM_REMOTE_SIMLOCK_ERROR;
               }
           } else {
               return UIM_REMOTE_SIMLOCK_ERROR;
           }
        }

        @Override
        public int uimRemoteSimlockUnlockTimer(int token, int option) {
            if (!verifyAuthenticity(getCallingUid()) ) {
                Log.d(LOG_TAG, "Cannot perform! returning failure");
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
            if (mUimService != null) {
                // The switch in uimRemoteSimlockResponse has no case for 6 or 7; timer results are
                // delivered through uimRemoteSimlockUnlockTimerResponse instead.
                switch(option) {
                    case UIM_REMOTE_SIMLOCK_START_UNLOCK_TIMER:
                         return mUimService.uimRemoteSimlockRequest(token, 6, null);
                    case UIM_REMOTE_SIMLOCK_STOP_UNLOCK_TIMER:
                         return mUimService.uimRemoteSimlockRequest(token, 7, null);
                    default:
                         return UIM_REMOTE_SIMLOCK_ERROR;
                }
            } else {
                return UIM_REMOTE_SIMLOCK_ERROR;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate()");

        mUimService = new UimService(0);
        // getWhiteList and verifyAuthenticity reach PackageManager through mContext, so it must be
        // set before getWhiteList runs.
        mContext = this;
        getWhiteList();
        if (mUimService != null) {
            // Registering these handlers is what lets replies to requests sent by the binder
            // methods reach mCb.
            mUimService.registerCallback(
                new RemoteServiceCallback(),
                new RemoteServiceIndication());
        }
    }

    /**
     * This only logs UimService state changes; it neither resets mUimService nor notifies the
     * client.
     */
    public class RemoteServiceIndication extends UimService.UimServiceIndication {
       public void onServiceStateChanged(int slotId, int state) {
           Log.d(LOG_TAG, "uimRemoteSimlockResponse: UimService state: " + state);
       }
    }

    public class RemoteServiceCallback extends UimService.UimServiceCallback {
        /**
         * Dispatches on simlockOp, the same operation code the binder method passed to
         * uimRemoteSimlockRequest; codes outside 0 to 5 are dropped without notice.
         */
        public void uimRemoteSimlockResponse (int token,
                                              int response,
                                              int simlockOp,
                                              ArrayList<Byte> data,
                                              UimRemoteSimlockVersion verInfo,
                                              UimRemoteSimlockStatus simlockStatus) {

            Log.d(LOG_TAG, "simlocOp : " + Integer.toString(simlockOp) +
                      "token :" + Integer.toString(token) +
                      " Response :" + Integer.toString(response));
            // A local copy is read because deregisterCallback may set mCb to null on a binder
            // thread between the null check and the call.
            IUimRemoteSimlockServiceCallback cb = mCb;
            if (cb == null)
                return;

            try {
                switch(simlockOp) {
                    // For the data-carrying cases, arrayListToPrimitiveArray turns null or empty
                    // data into null, so the client gets null instead of a zero-length array.
                    case 0:
                        cb.uimRemoteSimlockGetSharedKeyResponse(token, response,
                                                          arrayListToPrimitiveArray(data));
                        break;
                    case 1:
                        cb.uimRemoteSimlockProcessSimlockDataResponse(token, response,
                                                          arrayListToPrimitiveArray(data));
                        break;
                    case 2:
                        cb.uimRemoteSimlockGenerateHMACResponse(token, response,
                                                          arrayListToPrimitiveArray(data));
                        break;
                    case 3:
                        // verInfo and simlockStatus are dereferenced only in their own cases.
                        cb.uimRemoteSimlockGetVersionResponse(token, response,
                                                   verInfo.majorVersion, verInfo.minorVersion);
                        break;
                    case 4:
                        cb.uimRemoteSimlockGetSimlockStatusResponse(token, response,
                                                   simlockStatus.status, simlockStatus.unlockTime);
                        break;
                    case 5:
                        cb.uimRemoteSimlockGenerateRequestResponse(token, response,
                                                          arrayListToPrimitiveArray(data));
                        break;
                }
            } catch (RemoteException ex){
                Log.e(LOG_TAG, "uimRemoteSimlockResponse: exception" + ex);
            }
        }

        public void uimRemoteSimlockUnlockTimerResponse(
                                              int token,
                                              int response,
                                              int timerValue) {
            Log.d(LOG_TAG, "response : " + Integer.toString(response) +
                      "token :" + Integer.toString(token) +
                      " TimerValue :" + Integer.toString(timerValue));
            // This takes the same local copy of mCb as in uimRemoteSimlockResponse, for the same
            // reason.
            IUimRemoteSimlockServiceCallback cb = mCb;
            if (cb == null)
                return;

            try {
                cb.uimRemoteSimlockUnlockTimerResponse(token, response, timerValue);
                } catch (RemoteException ex){
                    Log.e(LOG_TAG, "uimRemoteSimlockResponse: exception" + ex);
                }
        }

    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind()");
        return mSimlockBinder;
    }

    /**
     * Boxes each byte into a new list of the same length; null input gives null, so UimService
     * receives null for a missing payload.
     */
    private ArrayList<Byte> primitiveArrayToArrayList(byte[] arr) {
        if(arr == null){
            return null;
        }
        ArrayList<Byte> arrayList = new ArrayList<Byte>(arr.length);
        for(byte b : arr){
            arrayList.add(b);  // Autoboxing
        }
        return arrayList;
    }

    private byte[] arrayListToPrimitiveArray(ArrayList<Byte> array){
        // Both null and empty lists map to null; for example, an empty reply reaches the client as
        // null.
        if(array == null || array.isEmpty()){
            Log.e(LOG_TAG, "null data");
            return null;
        }
        byte[] ret = new byte[array.size()];
        for(int i = 0;i<ret.length;i++)
             ret[i] = array.get(i);
        return ret;
    }

    /**
     * Formats each byte as two lowercase hex digits, so the bytes 0x0A and 0xFF become "0aff".
     * Whitelist hashes must match this form exactly, because the comparison is case-sensitive.
     */
    private static String bytesToHex(byte[] inputBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : inputBytes) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * verifyAuthenticity
     *   Validate the caller by receiving the certificate
     *   and reading the pre defined whitelist.
     */
    public boolean verifyAuthenticity(int uid) {
        Signature[] sigs;
        boolean uimRemoteSimlockVerifyResult = false;

        // With no whitelist loaded, a caller passes only if getWhiteList turned mAuthRequired off.
        if (UimRemoteSimlockWhiteList == null) {
            return !mAuthRequired;
        }
        // A UID can be shared by several packages; each whitelisted one is checked, and one
        // matching certificate is enough.
        String callerPackageArray[] =
            mContext.getPackageManager().getPackagesForUid(uid);
        for (String callerPackage : callerPackageArray) {
            if (UimRemoteSimlockWhiteList.containsKey(callerPackage)) {
                String clientHash = UimRemoteSimlockWhiteList.get(callerPackage);

                try {
                    // GET_SIGNATURES yields the signing certificates; each is parsed as X.509 and
                    // re-encoded before hashing.
                    sigs = mContext.getPackageManager().
                            getPackageInfo(callerPackage,
                                    PackageManager.GET_SIGNATURES).signatures;
                    for (Signature signature : sigs) {
                        byte[] rawCert = signature.toByteArray();
                        InputStream certStream =
                                new ByteArrayInputStream(rawCert);

                        CertificateFactory certFactory =
                                CertificateFactory.getInstance("X509");
                        X509Certificate x509Cert =
                                (X509Certificate) certFactory
                                        .generateCertificate(certStream);

                        byte[] certBuffer = x509Cert.getEncoded();

                        // The hash is taken over the encoded certificate, turned into hex and
                        // compared with the whitelisted string for this package.
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(certBuffer);

                        byte[] digest = md.digest();
                        String compareHash = bytesToHex(digest);

                        if (clientHash.equals(compareHash)) {
                            uimRemoteSimlockVerifyResult = true;
                            // The break leaves only the signature loop; the remaining packages are
                            // still checked, but nothing resets the result to false.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception reading client data!" + e);
                }
            }
        }
        return uimRemoteSimlockVerifyResult;
    }


    /**
     * Holds one parsed Application element; parsingFail marks a structural error and makes
     * getWhiteList stop reading further entries.
     */
    private static class Application {
        public String name;
        public String key;
        public boolean parsingFail;
    }

    /**
     * Expects the parser on an Application start tag and reads child PackageName and SignatureHash
     * elements until the closing tag. The text is optional, so an empty element leaves its field
     * null. Any other event, unknown tag or mismatched end tag sets parsingFail; on a normal exit
     * the parser rests on the Application end tag.
     */
    private Application readApplication(XmlResourceParser parser)
                            throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, "Application");

        Application app = new Application();
        String tagName = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG) {
             if(eventType != XmlPullParser.START_TAG) {
                 app.parsingFail = true;
                 Log.e(LOG_TAG, "parse fail");
                 break;
             }
             tagName = parser.getName();

              if (tagName.equals("PackageName")) {
                  eventType = parser.next();
                  if (eventType == XmlPullParser.TEXT) {
                      app.name = parser.getText();
                      eventType = parser.next();
                  }
                  if(eventType != XmlPullParser.END_TAG || (!parser.getName().equals("PackageName"))) {
                      app.parsingFail = true;
                      Log.e(LOG_TAG, "parse fail");
                      break;
                  }
              } else if (tagName.equals("SignatureHash")) {
                  eventType = parser.next();
                  if (eventType == XmlPullParser.TEXT) {
                      app.key = parser.getText();
                      eventType = parser.next();
                  }
                  if(eventType != XmlPullParser.END_TAG || (!parser.getName().equals("SignatureHash"))) {
                      app.parsingFail = true;
                      Log.e(LOG_TAG, "parse fail");
                      break;
                  }
              } else {
                  app.parsingFail = true;
                  Log.e(LOG_TAG, "parse fail"+tagName);
                  break;
              }
              // Moves past the child's end tag to the next sibling or to the Application end tag.
              eventType = parser.next();
         }
         // Confirms the loop ended on the Application end tag itself rather than on another end
         // tag.
         if (eventType != XmlPullParser.END_TAG || (!parser.getName().equals("Application"))) {
             app.parsingFail = true;
         }

        return app;
    }

    /**
     * Loads the whitelist from the xml resource "applist" of the package named in the call. It
     * expects an Entries element whose children are EnableAuth and Application elements. Parsing
     * stops at the first malformed child and keeps the entries read so far; any exception, such as
     * that package not being installed, leaves the whitelist null.
     */
    public void getWhiteList()
    {
        String tagName;
        Resources authRes;
        XmlResourceParser parser = null;

        try {
            HashMap<String, String> temp = new HashMap<String, String>();
            authRes = mContext.getPackageManager().getResourcesForApplication("com.qualcomm.qti.remoteSimlockAuth");
            int id = authRes.getIdentifier("applist", "xml", "com.qualcomm.qti.remoteSimlockAuth");
            parser = authRes.getXml(id);
            // Skips events until an element named Entries; getName is null for non-tag events,
            // hence the null test.
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                tagName = parser.getName();
                while(tagName == null || (tagName != null && !tagName.equals("Entries"))) {
                    parser.next();
                    tagName = parser.getName();
                }
            }
            // Throws if the skip stopped anywhere else, which sends control to the catch and
            // leaves the whitelist null.
            parser.require(XmlPullParser.START_TAG, null, "Entries");
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_TAG) {
                 tagName = parser.getName();
                 if (tagName.equals("EnableAuth")) {
                     eventType = parser.next();
                     // Only the text "true", in any letter case, keeps authentication on. Anything
                     // else, including an empty element, turns it off and ends parsing, so
                     // Application entries after it are not read.
                     if(eventType == XmlPullParser.TEXT && parser.getText().equalsIgnoreCase("true")) {
                         mAuthRequired = true;
                         // Moves onto the EnableAuth end tag, so the shared parser.next at the
                         // bottom of the loop reaches the next sibling.
                         parser.next();
                     } else {
                         mAuthRequired = false;
                         Log.d(LOG_TAG, "APP validation not required:  " + parser.getText());
                         break;
                     }
                 } else if (tagName.equals("Application")) {
                     Application app = readApplication(parser);
                     if (app.parsingFail) {
                         Log.e(LOG_TAG, "parse fail");
                         break;
                     }
                     if (app.name != null || app.key != null)
                         temp.put(app.name, app.key);
                } else {
                     Log.e(LOG_TAG, "parse fail"+tagName);
                     break;
                }
                eventType = parser.next();
           }
           // An empty map leaves the whitelist null, which verifyAuthenticity treats as having no
           // whitelist.
           if (!temp.isEmpty())
               UimRemoteSimlockWhiteList = Collections.unmodifiableMap(temp);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e);
            return;
        } finally {
            // The finally block runs on every path, including the early return from the catch, so
            // the parser is always closed once it has been obtained.
            if (parser != null)
                parser.close();
        }
        return;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
        // Disposes UimService and sets it to null, so binder calls arriving afterwards return
        // ERROR.
        if(mUimService != null) {
            mUimService.dispose();
            mUimService = null;
        }
        // mBound is set only through mConnection, so unbindService is called only after that
        // connection has been established.
        if (mBound == true) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onDestroy();
    }
}

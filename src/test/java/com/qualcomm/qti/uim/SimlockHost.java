/*
 * Gives the service what Android would: the whitelist package with its resources, client packages
 * with signatures, the binder's calling uid, and a created and bound service. Order matters,
 * because each installPackage makes its uid the calling uid for all later calls. The whitelist
 * must therefore be installed first and the intended caller last. Answers is the AIDL callback a
 * client registers, and it keeps only the latest answer.
 */
package com.qualcomm.qti.uim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockService;
import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part, as Android does it: installs packages, starts and binds the service. */
final class SimlockHost {
    /**
     * Removing this package makes every caller refused, as the service test shows.
     */
    static final String AUTH_PACKAGE = "com.qualcomm.qti.remoteSimlockAuth";
    static final String CLIENT_PACKAGE = "com.example.remotesimlockclient";
    /**
     * Other uids derive from this one: CLIENT_UID - 1 for the whitelist package, and + 1 and + 2
     * for the refused callers in the tests.
     */
    static final int CLIENT_UID = 10123;

    private SimlockHost() {
    }

    /** Installs the whitelist package with the resources of its apk, built by aapt. */
    static void installWhitelist() {
        AssetManager assets = new AssetManager();
        // The apk must already exist under target/ when tests run; its resources back the
        // whitelist.
        assets.addAssetPath(new File("target/remoteSimlockAuth.apk").getAbsolutePath());
        // Installed unsigned. This also makes CLIENT_UID - 1 the calling uid until the next
        // installPackage, so a client must be installed after this.
        installPackage(AUTH_PACKAGE, CLIENT_UID - 1, null);
        // Puts the apk's resources in Robolectric's package manager under AUTH_PACKAGE, so the
        // service gets them when it asks for that package's resources.
        ShadowPackageManager.resources.put(AUTH_PACKAGE,
                new Resources(assets, new DisplayMetrics(), new Configuration()));
    }

    /** Installs a package signed with the certificate and makes its uid the calling uid. */
    static void installPackage(String packageName, int uid, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A null certificate leaves signatures unset, as for the whitelist package.
        if (certificate != null) {
            info.signatures = new Signature[] {new Signature(certificate)};
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Installing an existing name again replaces its info; the test does this to give
        // CLIENT_PACKAGE another uid and certificate.
        pm.installPackage(info);
        pm.setPackagesForUid(uid, packageName);
        // Every following binder call now comes from this uid, until the next installPackage.
        ShadowBinder.setCallingUid(uid);
    }

    /** The example client's certificate (DER), the one the whitelist lists. */
    static byte[] clientCertificate() throws IOException, GeneralSecurityException {
        // Reads and parses the file anew on each call, so every caller gets its own DER array and
        // may alter it (the test flips a bit).
        try (FileInputStream in = new FileInputStream("stubs/client.pem")) {
            return CertificateFactory.getInstance("X509").generateCertificate(in).getEncoded();
        }
    }

    /** Creates the service as Android does and binds to it. */
    static IUimRemoteSimlockService bind(ServiceController<RemoteSimLockService> service) {
        // create() runs the service's onCreate before onBind. asInterface over this local binder
        // returns the service object itself, so calls run on the test thread with the uid set in
        // ShadowBinder.
        return IUimRemoteSimlockService.Stub.asInterface(
                service.create().get().onBind(new Intent()));
    }

    /** The client's callback: keeps the last answer, one line, bytes in hex. */
    static final class Answers extends IUimRemoteSimlockServiceCallback.Stub {
        /**
         * The last answer as one line; take() clears it.
         */
        private String mLast;
        /**
         * The raw bytes of the last byte answer, for tests that check a length or compute an HMAC.
         * take() does not clear this, and answers without bytes leave it unchanged.
         */
        byte[] data;

        /** The last answer since the previous call, or null. */
        String take() {
            String last = mLast;
            mLast = null;
            return last;
        }

        /**
         * Example: token 1, response 0 and bytes 0a 0b 0c give "ProcessSimlockData token 1
         * response 0: 0a0b0c"; null bytes print as "null".
         */
        private void answer(String name, int token, int response, byte[] bytes) {
            data = bytes;
            answer(name, token, response, bytes == null ? "null" : HexFormat.of().formatHex(bytes));
        }

        private void answer(String name, int token, int response, String value) {
            mLast = name + " token " + token + " response " + response + ": " + value;
        }

        @Override
        public void uimRemoteSimlockProcessSimlockDataResponse(int token, int response, byte[] d) {
            answer("ProcessSimlockData", token, response, d);
        }

        @Override
        public void uimRemoteSimlockGetSharedKeyResponse(int token, int response, byte[] d) {
            answer("GetSharedKey", token, response, d);
        }

        @Override
        public void uimRemoteSimlockGenerateHMACResponse(int token, int response, byte[] d) {
            answer("GenerateHMAC", token, response, d);
        }

        @Override
        public void uimRemoteSimlockGetVersionResponse(int token, int response, int major,
                int minor) {
            // The version prints as major.minor, for example "1.0".
            answer("GetVersion", token, response, major + "." + minor);
        }

        @Override
        public void uimRemoteSimlockGetSimlockStatusResponse(int token, int response, int status,
                int unlockTime) {
            answer("GetSimlockStatus", token, response, "status " + status + ", unlock time " + unlockTime);
        }

        @Override
        public void uimRemoteSimlockGenerateRequestResponse(int token, int response, byte[] d) {
            answer("GenerateRequest", token, response, d);
        }

        @Override
        public void uimRemoteSimlockUnlockTimerResponse(int token, int response, int timerValue) {
            answer("UnlockTimer", token, response, "timer " + timerValue);
        }
    }
}

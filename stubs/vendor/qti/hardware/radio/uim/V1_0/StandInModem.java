// Stand-in for the modem behind the UIM HAL, which can't be had here. It answers every request
// at once on the response callback, with the request's own token and op.
package vendor.qti.hardware.radio.uim.V1_0;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class StandInModem implements IUim {
    private static final int LOCKED = 1;
    private static final int UNLOCK_TIMER_VALUE = 300;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mKey = randomBytes(32);
    private int mTimer;
    private IUimResponse mResponse;

    @Override
    public void setResponseFunctions(IUimResponse response) {
        mResponse = response;
    }

    @Override
    public void uimRemoteSimlockRequest(int token, int simlockOp, ArrayList<Byte> data) {
        UimRemoteSimlockVersion version = new UimRemoteSimlockVersion();
        UimRemoteSimlockStatus status = new UimRemoteSimlockStatus();
        byte[] answer = null;
        // Unlike a real modem, which reports its own values, this stub always answers version 1.0
        // and status LOCKED. Its shared key is drawn at random once per instance, and any op
        // outside 0 to 7 gets response 1.
        switch (simlockOp) {
            case 0: answer = mKey; break;
            case 1: answer = bytes(data); break;
            case 2: answer = hmac(bytes(data)); break;
            case 3: version.majorVersion = 1; break;
            case 4: status.status = LOCKED; status.unlockTime = mTimer; break;
            case 5: answer = randomBytes(16); break;
            case 6: case 7:
                mTimer = simlockOp == 6 ? UNLOCK_TIMER_VALUE : 0;
                mResponse.uimRemoteSimlockUnlockTimerResponse(token, 0, mTimer);
                return;
            default:
                mResponse.uimRemoteSimlockResponse(token, 1, simlockOp, null, version, status);
                return;
        }
        ArrayList<Byte> list = new ArrayList<>();
        for (byte b : answer == null ? new byte[0] : answer) {
            list.add(b);
        }
        mResponse.uimRemoteSimlockResponse(token, 0, simlockOp, list, version, status);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        mRandom.nextBytes(bytes);
        return bytes;
    }

    private static byte[] bytes(ArrayList<Byte> data) {
        byte[] bytes = new byte[data == null ? 0 : data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

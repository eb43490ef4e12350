// Stand-in for the modem's UIM HAL, which can't be had here: the HAL's response callback.
package vendor.qti.hardware.radio.uim.V1_0;

import java.util.ArrayList;

public interface IUimResponse {
    void uimRemoteSimlockResponse(int token, int response, int simlockOp, ArrayList<Byte> data,
            UimRemoteSimlockVersion version, UimRemoteSimlockStatus status);

    void uimRemoteSimlockUnlockTimerResponse(int token, int response, int timerValue);
}

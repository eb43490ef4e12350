// Stand-in for the modem's UIM HAL, which can't be had here: the HAL interface of one slot.
package vendor.qti.hardware.radio.uim.V1_0;

import java.util.ArrayList;

public interface IUim {
    /** The HAL of the named instance ("slot1" for slot 0); here always the stand-in modem. */
    static IUim getService(String instance) {
        return new StandInModem();
    }

    void setResponseFunctions(IUimResponse response);

    void uimRemoteSimlockRequest(int token, int simlockOp, ArrayList<Byte> data);
}

/*
 * Looks up the UIM HAL for one slot and holds it in mUim: registerCallback finds the HAL, hands it
 * the response callback and reports up or down to the indication, and uimRemoteSimlockRequest
 * forwards each request to that HAL. Requests must come after registerCallback. Before it, or
 * after dispose, they return UIM_ERROR without reaching the HAL.
 */
package com.qualcomm.qti.uim;

import android.util.Log;

import java.util.ArrayList;

import vendor.qti.hardware.radio.uim.V1_0.IUim;
import vendor.qti.hardware.radio.uim.V1_0.IUimResponse;
import vendor.qti.hardware.radio.uim.V1_0.UimRemoteSimlockStatus;
import vendor.qti.hardware.radio.uim.V1_0.UimRemoteSimlockVersion;

/**
 * Bridge to the modem's UIM HAL of one slot: sends remote simlock requests
 * and passes the HAL's answers on to a UimServiceCallback.
 */
public class UimService {
    private static final int SERVICE_DOWN = 0;
    private static final int SERVICE_UP = 1;
    private static final int UIM_SUCCESS = 0;
    private static final int UIM_ERROR = 1;
    private final String LOG_TAG = "UimService";

    private final int mSlotId;
    private IUim mUim = null;

    /** The HAL's response callback; its answers go to whoever extends it. */
    public static class UimServiceCallback implements IUimResponse {
        public void uimRemoteSimlockResponse(int token, int response, int simlockOp,
                ArrayList<Byte> data, UimRemoteSimlockVersion verInfo,
                UimRemoteSimlockStatus simlockStatus) {
        }

        public void uimRemoteSimlockUnlockTimerResponse(int token, int response,
                int timerValue) {
        }
    }

    /**
     * Does nothing by default; override onServiceStateChanged to learn whether registerCallback
     * found a HAL.
     */
    public static class UimServiceIndication {
        public void onServiceStateChanged(int slotId, int state) {
        }
    }

    public UimService(int slotId) {
        mSlotId = slotId;
    }

    public void registerCallback(UimServiceCallback cb, UimServiceIndication ind) {
        // Slot 0 maps to instance "slot1". Each call does a new lookup and replaces any earlier
        // HAL.
        mUim = IUim.getService("slot" + (mSlotId + 1));
        if (mUim != null) {
            mUim.setResponseFunctions(cb);
        }
        // The indication is always told, with SERVICE_DOWN (0) when no HAL was found, so ind must
        // not be null.
        ind.onServiceStateChanged(mSlotId, mUim == null ? SERVICE_DOWN : SERVICE_UP);
    }

    public int uimRemoteSimlockRequest(int token, int simlockOp, ArrayList<Byte> data) {
        if (mUim == null) {
            Log.e(LOG_TAG, "uimRemoteSimlockRequest: no HAL for slot " + mSlotId);
            return UIM_ERROR;
        }
        mUim.uimRemoteSimlockRequest(token, simlockOp, data);
        // UIM_SUCCESS only means the request reached the HAL; the modem's answer comes through the
        // callback passed to registerCallback.
        return UIM_SUCCESS;
    }

    public void dispose() {
        // Later requests return UIM_ERROR. The callback already set on the HAL is left in place.
        mUim = null;
    }
}

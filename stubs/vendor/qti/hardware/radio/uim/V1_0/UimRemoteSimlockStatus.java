// Stand-in for the modem's UIM HAL type, which can't be had here: the simlock status.
package vendor.qti.hardware.radio.uim.V1_0;

public final class UimRemoteSimlockStatus {
    public int status;
    public int unlockTime;
}

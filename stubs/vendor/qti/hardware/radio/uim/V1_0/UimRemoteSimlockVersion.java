// Stand-in for the modem's UIM HAL type, which can't be had here: the remote simlock version.
package vendor.qti.hardware.radio.uim.V1_0;

public final class UimRemoteSimlockVersion {
    public int majorVersion;
    public int minorVersion;
}

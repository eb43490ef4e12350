package com.qualcomm.qti.remoteSimlock;

/** The answers to IUimRemoteSimlockService's requests, with the request's token. */
interface IUimRemoteSimlockServiceCallback {
    void uimRemoteSimlockProcessSimlockDataResponse(int token, int response, in byte[] data);

    void uimRemoteSimlockGetSharedKeyResponse(int token, int response, in byte[] data);

    void uimRemoteSimlockGenerateHMACResponse(int token, int response, in byte[] data);

    void uimRemoteSimlockGetVersionResponse(int token, int response, int majorVersion,
            int minorVersion);

    void uimRemoteSimlockGetSimlockStatusResponse(int token, int response, int status,
            int unlockTime);

    void uimRemoteSimlockGenerateRequestResponse(int token, int response, in byte[] data);

    void uimRemoteSimlockUnlockTimerResponse(int token, int response, int timerValue);
}

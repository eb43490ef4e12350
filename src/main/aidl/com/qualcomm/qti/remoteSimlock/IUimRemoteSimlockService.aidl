package com.qualcomm.qti.remoteSimlock;

import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockServiceCallback;

/** Remote SIM lock requests; each returns 0 on success, 1 on error. Answers come on the callback. */
interface IUimRemoteSimlockService {
    int registerCallback(IUimRemoteSimlockServiceCallback cb);

    int deregisterCallback(IUimRemoteSimlockServiceCallback cb);

    int uimRemoteSimlockProcessSimlockData(int token, in byte[] data);

    int uimRemoteSimlockGetSharedKey(int token);

    int uimRemoteSimlockGenerateHMAC(int token, in byte[] data);

    int uimRemoteSimlockGetVersion(int token);

    int uimRemoteSimlockGetSimlockStatus(int token);

    int uimRemoteSimlockGenerateRequest(int token, int requestType);

    int uimRemoteSimlockUnlockTimer(int token, int option);
}

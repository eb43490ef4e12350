package com.qualcomm.qti.uim;

import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric hosts RemoteSimLockService, and this plays a whitelisted
 * client app that calls every operation and prints each return code and answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSimLockClientExample {
    private final SimlockHost.Answers mAnswers = new SimlockHost.Answers();

    @Test
    public void run() throws Exception {
        SimlockHost.installWhitelist();
        SimlockHost.installPackage(SimlockHost.CLIENT_PACKAGE, SimlockHost.CLIENT_UID,
                SimlockHost.clientCertificate());
        IUimRemoteSimlockService service =
                SimlockHost.bind(Robolectric.buildService(RemoteSimLockService.class));
        // The same four bytes go to both processSimlockData and generateHMAC, so their printed
        // answers can be compared.
        byte[] data = {0x01, 0x02, 0x03, 0x04};

        show("registerCallback", service.registerCallback(mAnswers));
        show("processSimlockData(1, 01020304)", service.uimRemoteSimlockProcessSimlockData(1, data));
        show("getSharedKey(2)", service.uimRemoteSimlockGetSharedKey(2));
        show("generateHMAC(3, 01020304)", service.uimRemoteSimlockGenerateHMAC(3, data));
        show("getVersion(4)", service.uimRemoteSimlockGetVersion(4));
        show("getSimlockStatus(5)", service.uimRemoteSimlockGetSimlockStatus(5));
        show("generateRequest(6, type 1)", service.uimRemoteSimlockGenerateRequest(6, 1));
        // Op 1 starts the unlock timer and op 2 stops it, as RemoteSimLockServiceTest checks.
        show("unlockTimer(7, start)", service.uimRemoteSimlockUnlockTimer(7, 1));
        show("unlockTimer(8, stop)", service.uimRemoteSimlockUnlockTimer(8, 2));

        // Installing another package moves the calling uid to CLIENT_UID + 1, so the next call
        // comes from a package off the whitelist; the service test expects 1 and no answer for
        // such a caller.
        SimlockHost.installPackage("com.example.notlisted", SimlockHost.CLIENT_UID + 1,
                SimlockHost.clientCertificate());
        show("getVersion(9) from a caller not on the whitelist",
                service.uimRemoteSimlockGetVersion(9));
    }

    /**
     * take() clears the stored answer, so each printout shows only the answer to its own call, or
     * "none".
     */
    private void show(String call, int result) {
        System.out.println(call + " returned " + result);
        String answer = mAnswers.take();
        System.out.println("    answer: " + (answer == null ? "none" : answer));
    }
}

package com.qualcomm.qti.uim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.qualcomm.qti.remoteSimlock.IUimRemoteSimlockService;

import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteSimLockServiceTest {
    /**
     * Three bytes, so answers that echo them print as the hex "0a0b0c".
     */
    private static final byte[] DATA = {0x0a, 0x0b, 0x0c};
    private final SimlockHost.Answers mAnswers = new SimlockHost.Answers();
    private ServiceController<RemoteSimLockService> mController;
    private IUimRemoteSimlockService mService;

    @Before
    public void bindWhitelistedClient() throws Exception {
        SimlockHost.installWhitelist();
        SimlockHost.installPackage(SimlockHost.CLIENT_PACKAGE, SimlockHost.CLIENT_UID,
                SimlockHost.clientCertificate());
        mController = Robolectric.buildService(RemoteSimLockService.class);
        mService = SimlockHost.bind(mController);
        // Every test relies on mAnswers being the registered callback from the start.
        assertEquals(0, mService.registerCallback(mAnswers));
    }

    /**
     * Gives the nine return codes in a fixed order, so a refused caller compares equal to a list
     * of nine 1s.
     */
    private List<Integer> callEveryOperation(IUimRemoteSimlockService service) throws Exception {
        return List.of(service.registerCallback(mAnswers), service.deregisterCallback(mAnswers),
                service.uimRemoteSimlockProcessSimlockData(1, DATA),
                service.uimRemoteSimlockGetSharedKey(2), service.uimRemoteSimlockGenerateHMAC(3, DATA),
                service.uimRemoteSimlockGetVersion(4), service.uimRemoteSimlockGetSimlockStatus(5),
                service.uimRemoteSimlockGenerateRequest(6, 1), service.uimRemoteSimlockUnlockTimer(7, 1));
    }

    @Test
    public void startsWithTheHalUpAndRefusesRequestsOnceDestroyed() throws Exception {
        // The service logs the UimService state on create; 1 is SERVICE_UP, which the stub's
        // getService always gives.
        assertTrue(ShadowLog.getLogsForTag("RemoteSimLockService").stream()
                .anyMatch(log -> log.msg.endsWith("UimService state: 1")));
        // After destroy a request returns 1, and no answer is delivered.
        mController.destroy();
        assertEquals(1, mService.uimRemoteSimlockGetVersion(1));
        assertNull(mAnswers.take());
    }

    @Test
    public void answersReachOnlyARegisteredCallback() throws Exception {
        // Registering null returns 1 yet leaves no callback: the next request is accepted with 0,
        // but its answer reaches nobody.
        assertEquals(1, mService.registerCallback(null));
        assertEquals(0, mService.uimRemoteSimlockGetVersion(1));
        assertNull(mAnswers.take());
        assertEquals(0, mService.registerCallback(mAnswers));
        // Deregistering has the same effect: requests are still accepted, and no answer arrives.
        assertEquals(0, mService.deregisterCallback(mAnswers));
        assertEquals(0, mService.uimRemoteSimlockGetVersion(2));
        assertNull(mAnswers.take());
    }

    @Test
    public void refusesCallersTheWhitelistDoesNotLetIn() throws Exception {
        List<Integer> refused = List.of(1, 1, 1, 1, 1, 1, 1, 1, 1);
        // Flipping the last bit of the DER gives a certificate the whitelist does not list, while
        // the package name stays CLIENT_PACKAGE.
        byte[] otherCertificate = SimlockHost.clientCertificate();
        otherCertificate[otherCertificate.length - 1] ^= 1;
        SimlockHost.installPackage(SimlockHost.CLIENT_PACKAGE, SimlockHost.CLIENT_UID + 1,
                otherCertificate);
        assertEquals(refused, callEveryOperation(mService));

        // Here the certificate is right but the package name is not on the whitelist.
        SimlockHost.installPackage("com.example.notlisted", SimlockHost.CLIENT_UID + 2,
                SimlockHost.clientCertificate());
        assertEquals(refused, callEveryOperation(mService));

        // With the whitelist package gone, even the listed client on CLIENT_UID is refused by a
        // newly created and bound service.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage(SimlockHost.AUTH_PACKAGE);
        SimlockHost.installPackage(SimlockHost.CLIENT_PACKAGE, SimlockHost.CLIENT_UID,
                SimlockHost.clientCertificate());
        assertEquals(refused,
                callEveryOperation(SimlockHost.bind(Robolectric.buildService(RemoteSimLockService.class))));
        // None of the refused calls delivered an answer.
        assertNull(mAnswers.take());
    }

    @Test
    public void processSimlockDataRelaysTheModemsAnswer() throws Exception {
        assertEquals(0, mService.uimRemoteSimlockProcessSimlockData(1, DATA));
        assertEquals("ProcessSimlockData token 1 response 0: 0a0b0c", mAnswers.take());
        // An empty input is accepted, but its answer reaches the callback as null rather than as
        // an empty array.
        assertEquals(0, mService.uimRemoteSimlockProcessSimlockData(2, new byte[0]));
        assertEquals("ProcessSimlockData token 2 response 0: null", mAnswers.take());
    }

    @Test
    public void getSharedKeyRelaysTheKey() throws Exception {
        assertEquals(0, mService.uimRemoteSimlockGetSharedKey(2));
        assertTrue(mAnswers.take().startsWith("GetSharedKey token 2 response 0: "));
        assertEquals(32, mAnswers.data.length);
    }

    @Test
    public void generateHmacSignsTheDataUnderTheSharedKey() throws Exception {
        // The key from GetSharedKey lets the test compute HMAC-SHA256 of DATA itself; equal bytes
        // show that GenerateHMAC signs under that same key.
        mService.uimRemoteSimlockGetSharedKey(2);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mAnswers.data, "HmacSHA256"));
        assertEquals(0, mService.uimRemoteSimlockGenerateHMAC(3, DATA));
        assertTrue(mAnswers.take().startsWith("GenerateHMAC token 3 response 0: "));
        assertArrayEquals(mac.doFinal(DATA), mAnswers.data);
    }

    @Test
    public void getVersionRelaysMajorAndMinor() throws Exception {
        assertEquals(0, mService.uimRemoteSimlockGetVersion(4));
        assertEquals("GetVersion token 4 response 0: 1.0", mAnswers.take());
    }

    @Test
    public void getSimlockStatusRelaysStatusAndUnlockTime() throws Exception {
        assertEquals(0, mService.uimRemoteSimlockGetSimlockStatus(5));
        assertEquals("GetSimlockStatus token 5 response 0: status 1, unlock time 0", mAnswers.take());
    }

    @Test
    public void generateRequestTakesOnlyTheBlobType() throws Exception {
        assertEquals(0, mService.uimRemoteSimlockGenerateRequest(6, 1));
        assertTrue(mAnswers.take().startsWith("GenerateRequest token 6 response 0: "));
        assertEquals(16, mAnswers.data.length);
        // Only blob type 1 is accepted; type 2 returns 1 and gives no answer.
        assertEquals(1, mService.uimRemoteSimlockGenerateRequest(7, 2));
        assertNull(mAnswers.take());
    }

    @Test
    public void unlockTimerStartsAndStopsTheTimer() throws Exception {
        // Op 1 starts the timer at 300, and the status then shows that unlock time; op 2 resets it
        // to 0; op 3 is refused with 1 and no answer.
        assertEquals(0, mService.uimRemoteSimlockUnlockTimer(7, 1));
        assertEquals("UnlockTimer token 7 response 0: timer 300", mAnswers.take());
        mService.uimRemoteSimlockGetSimlockStatus(8);
        assertEquals("GetSimlockStatus token 8 response 0: status 1, unlock time 300", mAnswers.take());
        assertEquals(0, mService.uimRemoteSimlockUnlockTimer(9, 2));
        assertEquals("UnlockTimer token 9 response 0: timer 0", mAnswers.take());
        assertEquals(1, mService.uimRemoteSimlockUnlockTimer(10, 3));
        assertNull(mAnswers.take());
    }
}

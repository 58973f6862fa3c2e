/*
 * Drives MyService through the path Android uses: each phone state broadcast reaches the
 * manifest's receiver, the service intent that receiver starts is captured, and that intent builds
 * and starts the service. The tests then poll the service's cam field, which another thread opens
 * and closes. They check that ringing blinks the torch, and that a missing flash, a missing call
 * state, answering, hanging up or destroying the service leaves it closed. Exceptions from any
 * thread are collected so that each test can fail on them.
 */
package apps.rwx.ringflash;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as Android does: a phone state broadcast reaches the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final List<Throwable> thrown = new ArrayList<>();
    private Application application;
    private ServiceController<MyService> controller;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Blink threads run outside JUnit, so their exceptions are gathered here, checked with
        // thrown.isEmpty() and printed as the failure message.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    }

    /** Sends a phone state broadcast and returns the intent that its receiver started. */
    private Intent broadcast(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // A null state leaves the extra out, so the receiver hands a null state on to the service.
        if (state != null) {
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        }
        application.sendBroadcast(intent);
        // Delivers the queued broadcast on the main looper; without this the receiver has not yet
        // started any service when the next line asks for one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    private MyService ring(boolean flash) {
        // Set before the service is created, so its flash check sees the wanted value.
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        controller = Robolectric.buildService(MyService.class, broadcast(EXTRA_STATE_RINGING));
        // Start id 1 belongs to this first command; later commands in a test use 2 and 3, like
        // successive startService calls.
        return controller.create().startCommand(0, 1).get();
    }

    /** Waits up to two seconds for the service's camera to be open or closed, and returns it. */
    private static Camera await(MyService service, boolean open) throws InterruptedException {
        Camera cam = service.cam;
        // The loop goes on while the camera's state differs from the wanted one, and 400 waits of
        // 5 ms make the two seconds. The field is reread each time because another thread sets it.
        for (int i = 0; i < 400 && (cam != null) != open; i++) {
            Thread.sleep(5);
            cam = service.cam;
        }
        // When waiting for closed, the returned camera is null.
        assertEquals(open, cam != null);
        return cam;
    }

    /** Checks for some 200 ms, longer than a blink, that the service's camera stays closed. */
    private static void assertStaysClosed(MyService service) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            assertNull(service.cam);
            Thread.sleep(5);
        }
    }

    @Test
    public void ringingBlinksTheTorch() throws Exception {
        MyService service = ring(true);
        Camera first = await(service, true);
        await(service, false);
        Camera second = await(service, true);
        // Open, closed, then open again is one full blink; a different object, with the first one
        // released, shows that each blink reopens the camera.
        assertNotSame(first, second);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, second.getParameters().getFlashMode());
        assertTrue(shadowOf(first).isReleased());
        // A repeated ring starts no second blink thread.
        controller.withIntent(broadcast(EXTRA_STATE_RINGING)).startCommand(0, 2);
        Thread.sleep(300);
        assertTrue(thrown.toString(), thrown.isEmpty());
        // Ends the call so the blinking stops before the test returns.
        controller.withIntent(broadcast(EXTRA_STATE_IDLE)).startCommand(0, 3);
    }

    @Test
    public void nothingOpensWithoutAFlashOrACallState() throws Exception {
        MyService service = ring(false);
        assertStaysClosed(service);
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With the flash now present, only the missing state is left to keep the camera closed.
        controller.withIntent(broadcast(null)).startCommand(0, 2);
        // A null intent, as Android passes when it restarts a sticky service.
        service.onStartCommand(null, 0, 3);
        assertStaysClosed(service);
    }

    @Test
    public void answeringOrEndingTheCallStopsTheBlinking() throws Exception {
        for (String state : new String[] {EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE}) {
            // Each state gets a fresh service and controller from ring.
            MyService service = ring(true);
            Camera last = await(service, true);
            controller.withIntent(broadcast(state)).startCommand(0, 2);
            assertStaysClosed(service);
            assertTrue(shadowOf(last).isReleased());
        }
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    @Test
    public void destroyingTheServiceReleasesTheCamera() throws Exception {
        MyService service = ring(true);
        Camera last = await(service, true);
        // Runs onDestroy while blinking, with no idle broadcast sent first.
        controller.destroy();
        assertStaysClosed(service);
        assertTrue(shadowOf(last).isReleased());
        assertTrue(thrown.toString(), thrown.isEmpty());
    }
}

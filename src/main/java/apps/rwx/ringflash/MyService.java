/*
 * Flashes the camera torch while the phone rings. Each start request carries a call state in its
 * "state" extra. A ringing state starts a worker thread that opens the camera in torch mode and
 * releases it in turn, one step every 50 ms. An idle or offhook state sets a stop flag, releases
 * the camera and interrupts the worker. The worker and the service's main thread share the camera
 * handle and coordinate through the service's monitor, and onDestroy repeats the stop so the torch
 * is released when the service ends.
 */
package apps.rwx.ringflash;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyService extends Service {

    /**
     * Shared by the worker and the main thread; it is non-null while an opened camera is held, and
     * is set back to null after each release.
     */
    Camera cam = null;
    boolean offhook = false;
    /**
     * Volatile so that a stop written on the main thread is seen by the worker.
     */
    volatile boolean stopRequested = false;
    /**
     * The last worker started; a ringing request that arrives while it is still alive starts no
     * second one.
     */
    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; a null state matches no
        // branch, so that request only reaches the default return.
        String state = intent != null ? intent.getStringExtra("state") : null;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                    && (thread == null || !thread.isAlive())) {
                // Cleared before starting so that a stop left over from the previous call doesn't
                // end the new blinking at once.
                stopRequested = false;
                thread = new Thread() {
                    @Override
                    public void run() {
                        // '0' opens the camera with the torch on, '1' releases it
                        String pattern = "010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101";
                        for (int j = 0; j < pattern.length(); j++) {
                            // Same lock as the main thread uses.
                            synchronized (MyService.this) {
                                if(stopRequested)
                                    break;
                                char c = pattern.charAt(j);
                                if (c == '0') {
                                    cam = Camera.open();
                                    Camera.Parameters p = cam.getParameters();
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    cam.setParameters(p);
                                } else {
                                    cam.stopPreview();
                                    cam.release();
                                    cam = null;
                                }
                            }

                            // Sleeping outside the lock gives the main thread a window at each
                            // step to take the lock and release the camera.
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag, so any later sleep throws at once
                                // and the loop ends quickly at its next stopRequested check.
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                                if (cam != null) {
                                    cam.stopPreview();
                                    cam.release();
                                    cam = null;
                                }
                            }
                        }
                        // If the loop breaks right after a '0' step, the camera is still open;
                        // releasing it here keeps the torch from staying on.
                        synchronized (MyService.this) {
                            if (cam != null) {
                                cam.stopPreview();
                                cam.release();
                                cam = null;
                            }
                        }
                    }
                };
                thread.start(); //Execute program
            }

        }
        // Both idle and offhook stop the blinking and release the camera, then the interrupt wakes
        // the thread from its sleep.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Set before taking the lock so that the worker, once it gets the lock, breaks instead
            // of reopening the camera.
            stopRequested = true;
            Log.v("Ex", "Call State" + state);
            synchronized (this) {
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                    // Only reached when the camera is held; if the worker is between steps with
                    // the camera released, it stops at its next check instead.
                    thread.interrupt();
                }
            }

        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            Log.v("Ex", "Call State" + state);
            stopRequested = true;
            synchronized (this) {
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                    thread.interrupt();
                }
            }

        }
        // Keeps the Service default for how the system treats this start request.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Ends the blinking and releases the camera so the torch doesn't stay on after the
        // service stops.
        stopRequested = true;
        synchronized (this) {
            if (cam != null) {
                cam.stopPreview();
                cam.release();
                cam = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through start
        // requests.
        return null;
    }

}

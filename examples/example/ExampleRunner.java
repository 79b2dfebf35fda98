package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the example: a device with a front and a back camera and the permissions
 * granted, on which GameActivity is started and closed. Prints what the Activity and the camera
 * logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * ShadowCamera reports each id added here to Camera.getNumberOfCameras and getCameraInfo, so
     * the enumerator names these cameras "0" and "1".
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void runGameActivity() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Granted before setup, so checkSelfPermission finds every one of them granted when the
        // Activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs the tasks posted to the main looper during startup, so their logs are in before
        // teardown begins.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Runs what the teardown posted.
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two tags are printed; the Activity and the capturer log under these
            // names.
            if (item.tag.equals("GameActivity") || item.tag.equals("Camera1Capturer")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}

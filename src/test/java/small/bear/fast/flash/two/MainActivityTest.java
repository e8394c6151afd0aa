/*
 * Runs MainActivity under Robolectric with the copying camera shadow and checks its UI and
 * behaviour through shadows: clock, permission flow, slide switch, interval wheel, battery icon,
 * time tick, worker threads and the rate dialog. Threads of the app are observed in two ways:
 * polling MainActivity's static mParams for flash mode, and counting live threads whose class is
 * nested in MainActivity. Each test starts with launch(), which waits for workers to settle. end()
 * tears down and waits for zero workers, so one activity's worker cannot release the camera the
 * next one uses. Preferences and granted permissions last across relaunches within one test, and
 * the rate-dialog tests depend on that.
 */
package small.bear.fast.flash.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // setup() drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The workers share one static camera with the UI thread: let the worker of onCreate
        // release it and the worker of onResume open it anew first. That one alone then reads
        // new parameters at each turn.
        waitFor("the worker of onCreate ends", () -> workers() == 1);
        // Compared by identity below: only a different Parameters object proves the onResume
        // worker opened the camera.
        Camera.Parameters seen = MainActivity.mParams;
        waitFor("the worker of onResume opens the camera",
                () -> MainActivity.mParams != null && MainActivity.mParams != seen);
        return controller.get();
    }

    @After
    public void end() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            // A worker still ending would release the camera that the next activity uses.
            waitFor("workers end", () -> workers() == 0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms and fails with the given message once 5 s pass. A condition that is
        // already true returns without waiting.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            LockSupport.parkNanos(5_000_000);
        }
    }

    private static boolean flashMode(String mode) {
        // Read once into a local, so the null check and the read use the same object while workers
        // reassign the field.
        Camera.Parameters params = MainActivity.mParams;
        return params != null && mode.equals(params.getFlashMode());
    }

    private static int workers() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads whose own class is nested in MainActivity count; a plain Thread running
            // a nested Runnable would not.
            if (t.isAlive() && t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
                count++;
            }
        }
        return count;
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are downTime, eventTime, action, x, y and metaState. recycle returns the
        // event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(View wheel, float dx) {
        // A horizontal drag at y = 10. The tests expect one +100 swipe from launch to show level
        // 2, and repeated swipes to stop at 8 and at 0.
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 10);
        touch(wheel, MotionEvent.ACTION_MOVE, 100 + dx, 10);
        touch(wheel, MotionEvent.ACTION_UP, 100 + dx, 10);
    }

    private static void slideSwitchUp(MainActivity activity) {
        View background = activity.findViewById(R.id.relativeLayout_switchBackGround);
        // No ACTION_UP is sent: the tests then wait for torch mode, so the move alone switches the
        // torch on.
        touch(background, MotionEvent.ACTION_DOWN, 50, background.getHeight() - 5);
        touch(background, MotionEvent.ACTION_MOVE, 50, 5);
    }

    /** Launches the app once more and returns the rate dialog that it shows, or null. */
    private AlertDialog relaunchForRateDialog() {
        // Tears down first, so the previous launch's dialog is captured as before and its workers
        // have ended.
        end();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // By identity: a dialog left from an earlier launch, none at all, or one already dismissed
        // each give null.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static int shownResource(MainActivity activity, int id) {
        // The resource id the ImageView's current drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithClockAndThumbAtTheBottom() {
        MainActivity activity = launch();
        String clock = ((TextView) activity.findViewById(R.id.textViewTimer)).getText().toString();
        // A 24-hour HH:mm clock with leading zeros.
        assertTrue(clock, clock.matches("([01][0-9]|2[0-3]):[0-5][0-9]"));
        RelativeLayout background = activity.findViewById(R.id.relativeLayout_switchBackGround);
        // At launch the thumb (child 0) sits flush with the bottom of the track.
        assertEquals(background.getHeight(), background.getChildAt(0).getBottom());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void asksForTheCameraAndShowsTheAnswer() {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The result handler is called directly, once granted and once denied, and each answer
        // shows its own toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted!", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
        end();

        // With a rationale due, launch shows the Permission Needed dialog instead of requesting;
        // its positive button then requests with the same code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Needed", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        end();

        // Once granted, launch requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void draggingTheThumbTurnsTheTorchOnAndOff() {
        MainActivity activity = launch();
        RelativeLayout background = activity.findViewById(R.id.relativeLayout_switchBackGround);
        View thumb = background.getChildAt(0);
        int height = background.getHeight();
        // The thumb's resting topMargin at the bottom of the track.
        int bottomMargin = ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).topMargin;

        // Between the thirds the thumb follows the finger; released above the half line it settles on.
        touch(background, MotionEvent.ACTION_DOWN, 50, height - 5);
        touch(background, MotionEvent.ACTION_MOVE, 50, height * 0.45f);
        // The thumb moves by the finger's delta, so topMargin = y - (downY - bottomMargin). For
        // example, height 300 and bottomMargin 200 give 135 - (295 - 200) = 40.
        assertEquals((int) (height * 0.45f) - (height - 5 - bottomMargin),
                ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).topMargin);
        assertEquals(R.mipmap.off, shownResource(activity, R.id.imageViewOnOff));
        touch(background, MotionEvent.ACTION_UP, 50, height * 0.45f);
        // Released above the half line, it snaps to topMargin 1 and shows the on image.
        assertEquals(1, ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).topMargin);
        assertEquals(R.mipmap.on, shownResource(activity, R.id.imageViewOnOff));
        waitFor("torch on", () -> flashMode(Camera.Parameters.FLASH_MODE_TORCH));

        touch(background, MotionEvent.ACTION_DOWN, 50, 5);
        // Moving from the top to below the bottom third snaps the thumb back and turns the torch
        // off without any ACTION_UP.
        touch(background, MotionEvent.ACTION_MOVE, 50, height - 5);
        assertEquals(bottomMargin, ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).topMargin);
        assertEquals(R.mipmap.off, shownResource(activity, R.id.imageViewOnOff));
        waitFor("torch off", () -> flashMode(Camera.Parameters.FLASH_MODE_OFF));
    }

    @Test
    public void swipingTheWheelSetsTheLevelWithinZeroAndEight() {
        MainActivity activity = launch();
        View wheel = activity.findViewById(R.id.imageView_interval_wheel);
        TextView level = activity.findViewById(R.id.textView);

        swipe(wheel, 100);
        assertEquals("2", level.getText().toString());
        // The level text changes at once, but the wheel image appears only after the main looper's
        // clock moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(R.mipmap.wheel2, shownResource(activity, R.id.imageView_interval_wheel));
        // Eight more swipes would pass 8; the level is clamped there.
        for (int i = 0; i < 8; i++) {
            swipe(wheel, 100);
        }
        assertEquals("8", level.getText().toString());

        // At level 8 the worker blinks the torch while the switch is on.
        slideSwitchUp(activity);
        waitFor("torch on", () -> flashMode(Camera.Parameters.FLASH_MODE_TORCH));
        // Three waits in turn catch a full off-on cycle, which proves blinking and not just the
        // first switch-on.
        waitFor("torch blinks off", () -> flashMode(Camera.Parameters.FLASH_MODE_OFF));
        waitFor("torch blinks on", () -> flashMode(Camera.Parameters.FLASH_MODE_TORCH));

        // Ten swipes down from 8 are clamped at 0.
        for (int i = 0; i < 10; i++) {
            swipe(wheel, -100);
        }
        assertEquals("0", level.getText().toString());
    }

    @Test
    public void batteryBroadcastShowsLevelAndIconOfItsBand() {
        MainActivity activity = launch();
        TextView text = activity.findViewById(R.id.textView_battery_level);
        // Pairs of {level, expected icon} on both sides of each edge: 100 full, 61 up, 60 to 16
        // plain, 15 down.
        int[][] bands = {{100, R.mipmap.battery_full}, {61, R.mipmap.battery_up},
                {60, R.mipmap.battery}, {16, R.mipmap.battery}, {15, R.mipmap.battery_down}};
        for (int[] band : bands) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, band[0]));
            idle();
            assertEquals(band[0] + "%", text.getText().toString());
            // The text stays white in every band.
            assertEquals(Color.WHITE, text.getCurrentTextColor());
            assertEquals(band[1], shownResource(activity, R.id.imageView_battery));
        }
    }

    @Test
    public void timeTickUpdatesTheClock() {
        MainActivity activity = launch();
        TextView clock = activity.findViewById(R.id.textViewTimer);
        // Cleared, so the assertion proves the tick rewrote the clock.
        clock.setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(clock.getText().toString().matches("[0-9]{2}:[0-9]{2}"));
    }

    @Test
    public void leavingEndsTheWorkersAndResumingStartsOne() {
        MainActivity activity = launch();
        swipe(activity.findViewById(R.id.imageView_interval_wheel), 100);
        LockSupport.parkNanos(500_000_000); // lets the JIT compile the worker's now empty loop
        controller.pause();
        // Pause ends the worker and resume starts exactly one.
        waitFor("the worker ends on pause", () -> workers() == 0);
        controller.resume();
        waitFor("a new worker runs", () -> workers() == 1);

        // Switched on at level 2 the worker sleeps 600 ms between toggles: resumed within them,
        // the old worker ends when it wakes.
        slideSwitchUp(activity);
        waitFor("torch on", () -> flashMode(Camera.Parameters.FLASH_MODE_TORCH));
        controller.pause().resume();
        waitFor("one worker runs", () -> workers() == 1);
        end();
        // Destroy has unregistered every receiver the activity registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void rateDialogAfterSetLaunchesOpensTheStoreAndStopsAsking() {
        // Granting the camera keeps a permission dialog from becoming the latest dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With a threshold of 5, four launches pass with no dialog and the fifth shows it.
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            assertNull(relaunchForRateDialog());
        }
        AlertDialog dialog = relaunchForRateDialog();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=small.bear.fast.flash.two", store.getDataString());
        // Rate set the opt-out flag, so no later launch prompts.
        assertNull(relaunchForRateDialog());
    }

    @Test
    public void laterAsksAgainAndNoThanksStopsAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            relaunchForRateDialog();
        }
        AlertDialog dialog = relaunchForRateDialog();
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Later dismisses the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // The sixth launch prompts again after Later; No-thanks then starts nothing.
        click(relaunchForRateDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // No-thanks set the flag, so prompting stops.
        assertNull(relaunchForRateDialog());
    }
}

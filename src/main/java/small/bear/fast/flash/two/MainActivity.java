/*
 * Runs a flashlight screen: a vertical drag switch turns the camera torch on or off, a horizontal
 * drag on a wheel image picks a blink level from 0 to 8, and broadcast receivers keep a clock and
 * a battery readout current. A background worker thread, started from onCreate and again from
 * onResume, opens the shared static Camera. It then either holds the torch steady or toggles it
 * every mDelay milliseconds, reading volatile flags that the UI thread writes. The touch handlers
 * set mONKeyPressed and also call turnOn and turnOff directly. The pause, stop and destroy
 * callbacks clear the flags so the worker loop ends and releases the camera. The switch thumb's
 * size and resting position are computed once, on the first global layout pass.
 */
package small.bear.fast.flash.two;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class MainActivity extends Activity {

    /**
     * Holds the last parameters read from the camera; turnOn and turnOff reread it on every call
     * before changing the flash mode.
     */
    static Camera.Parameters mParams;
    /**
     * Static, so a worker started by a later activity instance sees the same camera; the worker's
     * finally block sets it back to null after release, so the next opener gets a fresh camera.
     */
    private static Camera mCamera = null;
    /**
     * The worker compares itself with this field on every loop pass, so assigning a newer thread
     * here makes the older loop end at its next check.
     */
    private static volatile Thread mWorker;
    /**
     * Shared clock filter, filled once per class load by the static block with minute ticks, clock
     * changes and time zone changes.
     */
    private static final IntentFilter s_intentFilter = new IntentFilter();

    static {
        s_intentFilter.addAction(Intent.ACTION_TIME_TICK);
        s_intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        s_intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }
    private ImageView mBatteryIV;
    private ImageView mModifyInterval;
    private ImageView mOnOffImageView;
    private ImageView mSwitchImageView;
    private TextView mBatteryLevelTV;
    private TextView mLevelTV;
    private TextView mTimerTextView;
    private int mScreenHeight;
    private int mScreenWidth;
    /**
     * Horizontal drag threshold for the interval wheel, set in setupParameters to one sixth of the
     * screen width.
     */
    private int mMinDistance;
    private int mSwitchBackgroundWidth;
    private int mSwitchBackgroundHeight;
    private int mSwitchWidth;
    private int mSwitchHeight;
    /**
     * Top margin of the thumb in its bottom, off position; a top margin of 1 is the on position.
     */
    private int mSwitchTopMargin;
    private int mSwitchLeftMargin;
    /**
     * Distance between the finger and the thumb's top at ACTION_DOWN, so a drag moves the thumb by
     * the finger's motion instead of snapping its top to the finger.
     */
    private int mYDelta;
    /**
     * True after turnOn succeeded and false after turnOff; toggleFlashLight alternates on it.
     */
    private Boolean on = false;
    /**
     * Loop condition of the worker thread; written on the UI thread by the lifecycle callbacks and
     * the switch.
     */
    private volatile Boolean mAppIsRunning = true;
    /**
     * UI-side record of the switch state, so repeated MOVE events past a threshold call turnOn or
     * turnOff only once per change.
     */
    private Boolean running = false;
    private boolean mScrollAnimationRunning = false;
    /**
     * Starts at 1, but mLevelONE starts true and mDelay at 10000, so until the first swipe runs
     * delayForLevel the worker keeps the torch steady rather than blinking.
     */
    private int mLevel = 1;
    private volatile int mDelay = 10000;
    private volatile Boolean mLevelONE = true;
    /**
     * In steady mode the worker reapplies on or off from this flag on every pass; in blink mode it
     * toggles only while the flag is true.
     */
    private volatile boolean mONKeyPressed = false;
    Drawable mIntervalDrawable1;
    Drawable mIntervalDrawable2;
    Drawable mIntervalDrawable3;
    private RelativeLayout mSwitchBackgroundRelativeLayout;
    private final int REQUEST_PERMISSION_CAMERA = 1;
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // A missing extra reads as 0, which shows "0%" and the battery_down icon.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryLevelTV.setText(String.valueOf(level) + "%");
            mBatteryLevelTV.setTextColor(getResources().getColor(R.color.colorWhite));
            mBatteryIV.setImageResource(BatteryLevelSelector(level));
        }
    };
    private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_TIME_TICK arrives once a minute, so the HH:mm text lags the real time by at
            // most a minute; clock and time zone changes refresh it at once.
            if (action.equals(Intent.ACTION_TIME_TICK)
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                setTimer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy, so each activity instance has exactly one
        // registration.
        registerReceiver(timeChangedReceiver, s_intentFilter);
        // Only shows a dialog or the system request; the worker started two lines later does not
        // wait for the answer.
        showCameraPermission();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The worker touches no views, so it can start before initializeUI looks them up.
        onStartCommand();
        // Must come before setupParameters and the layout listener, which both use views found
        // here.
        initializeUI();
        setupParameters();
        AppRater.app_launched(this);

        final ViewTreeObserver vto = mSwitchBackgroundRelativeLayout.getViewTreeObserver();
        // Views have zero size until the first layout pass, so the thumb geometry waits for this
        // callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setTimer();
                mSwitchBackgroundWidth = mSwitchBackgroundRelativeLayout.getWidth();
                mSwitchBackgroundHeight = mSwitchBackgroundRelativeLayout.getHeight();
                // For a 500 px wide background: thumb width 300 px, left margin 250 − 160 = 90 px.
                mSwitchWidth = (int) (mSwitchBackgroundWidth * .60);
                mSwitchHeight = (RelativeLayout.LayoutParams.WRAP_CONTENT);
                mSwitchLeftMargin = (int) ((mSwitchBackgroundWidth / 2) - (mSwitchBackgroundWidth * 0.32));
                // Places the thumb's bottom on the background's bottom: a 400 px background and a
                // 100 px thumb give a top margin of 300.
                mSwitchTopMargin = (mSwitchBackgroundHeight) - mSwitchImageView.getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mSwitchWidth, mSwitchHeight);
                layoutParams.leftMargin = mSwitchLeftMargin;
                layoutParams.topMargin = mSwitchTopMargin;
                mSwitchImageView.setLayoutParams(layoutParams);
                // setLayoutParams above requests another layout, which would call this listener
                // again and reset the thumb; removing it makes the setup run once. The version
                // check picks the method name the running platform has.
                ViewTreeObserver obs = mSwitchBackgroundRelativeLayout.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void setTimer() {
        // The "00" pattern pads to two digits, so 9:05 in 24-hour time shows as "09:05".
        NumberFormat f = new DecimalFormat("00");
        Calendar c = Calendar.getInstance();
        mTimerTextView.setText(f.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + f.format(c.get(Calendar.MINUTE)));
    }

    private void initializeUI() {
        mLevelTV = findViewById(R.id.textView);
        mModifyInterval = findViewById(R.id.imageView_interval_wheel);
        mBatteryLevelTV = findViewById(R.id.textView_battery_level);
        mBatteryIV = findViewById(R.id.imageView_battery);
        mTimerTextView = findViewById(R.id.textViewTimer);
        mOnOffImageView = findViewById(R.id.imageViewOnOff);
        mSwitchBackgroundRelativeLayout = findViewById(R.id.relativeLayout_switchBackGround);
        // addView gives the thumb default RelativeLayout.LayoutParams, which the touch handler and
        // setThumbInInitialState cast to.
        mSwitchImageView = new ImageView(getApplicationContext());
        mSwitchImageView.setImageResource(R.mipmap.handle);
        mSwitchBackgroundRelativeLayout.addView(mSwitchImageView);

        mSwitchBackgroundRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Y is relative to the background layout, which owns this listener, so it compares
                // directly with the thumb's top margin.
                final int Y = (int) motionEvent.getY();
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mSwitchImageView.getLayoutParams();
                // Release snaps by halves; MOVE snaps only in the outer thirds and drags in the
                // middle. With height 300, MOVE above y = 100 snaps on, below y = 200 snaps off,
                // and release at y = 140 turns on because 140 < 150.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mYDelta = Y - layoutParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (motionEvent.getY() < (mSwitchBackgroundHeight / 2)) {
                            layoutParams.topMargin = 1;
                            mOnOffImageView.setImageResource(R.mipmap.on);
                            if (!running) {
                                mAppIsRunning = true;
                                mONKeyPressed = true;
                                running = true;
                                // Camera failures surface as RuntimeException; catching keeps the
                                // handler alive, while running and mONKeyPressed stay true for the
                                // worker.
                                try {
                                    turnOn();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            layoutParams.topMargin = mSwitchTopMargin;
                            mOnOffImageView.setImageResource(R.mipmap.off);
                            if (running) {
                                turnOff();
                                mONKeyPressed = false;
                                running = false;
                            }
                        }
                        mSwitchImageView.setLayoutParams(layoutParams);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (motionEvent.getY() < (mSwitchBackgroundHeight / 3)) {
                            layoutParams.topMargin = 1;
                            mOnOffImageView.setImageResource(R.mipmap.on);
                            if (!running) {
                                mAppIsRunning = true;
                                mONKeyPressed = true;
                                running = true;
                                try {
                                    turnOn();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (motionEvent.getY() > (mSwitchBackgroundHeight * 2 / 3)) {
                            layoutParams.topMargin = mSwitchTopMargin;
                            mOnOffImageView.setImageResource(R.mipmap.off);
                            if (running) {
                                turnOff();
                                mONKeyPressed = false;
                                running = false;
                            }
                        } else if ((Y - mYDelta) > 0 && (Y - mYDelta) <= mSwitchTopMargin) {
                            layoutParams.topMargin = Y - mYDelta;
                        }
                        mSwitchImageView.setLayoutParams(layoutParams);
                        break;
                }
                mSwitchImageView.invalidate();
                // Returning true keeps MOVE and UP events for this gesture coming to this
                // listener.
                return true;
            }
        });
    }

    /**
     * Puts the thumb back at the off position; onPause, onStop and onDestroy call it together with
     * clearing the flags.
     */
    private void setThumbInInitialState() {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mSwitchImageView.getLayoutParams();
        layoutParams.topMargin = mSwitchTopMargin;
        mSwitchImageView.setLayoutParams(layoutParams);

    }

    @Override
    protected void onPause() {
        // Clearing mAppIsRunning ends the worker loop, whose finally block stops and releases the
        // camera.
        setThumbInInitialState();
        mONKeyPressed = false;
        mAppIsRunning = false;
        running = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        setThumbInInitialState();
        mONKeyPressed = false;
        mAppIsRunning = false;
        running = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        setThumbInInitialState();
        mONKeyPressed = false;
        mAppIsRunning = false;
        running = false;
        super.onDestroy();
        // Undoes both registrations, the clock one from onCreate and the battery one from
        // setupParameters.
        unregisterReceiver(timeChangedReceiver);
        unregisterReceiver(mBatInfoReceiver);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so a second worker starts then. The first sees
        // mWorker changed and exits, releasing the camera, and the second joins it before
        // reopening. mONKeyPressed false means the new worker starts with the torch off.
        mAppIsRunning = true;
        mONKeyPressed = false;
        onStartCommand();
        super.onResume();
    }

    private void setupParameters() {
        mIntervalDrawable1 = ResourcesCompat.getDrawable(getResources(), R.mipmap.wheel1, null);
        mIntervalDrawable2 = ResourcesCompat.getDrawable(getResources(), R.mipmap.wheel2, null);
        mIntervalDrawable3 = ResourcesCompat.getDrawable(getResources(), R.mipmap.wheel3, null);
        mModifyInterval.setOnTouchListener(new RelativeLayoutTouchListener(this));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered.
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mScreenHeight = displaymetrics.heightPixels;
        mScreenWidth = displaymetrics.widthPixels;
        // For example, a 1080 px wide screen gives a 180 px threshold.
        mMinDistance = mScreenWidth / 6;
    }

    /**
     * 100 gives full, 61 to 99 up, 16 to 60 the middle icon, and 0 to 15 down; 60 gives battery
     * and 15 battery_down.
     */
    private int BatteryLevelSelector(int level) {
        return (level == 100 ? R.mipmap.battery_full : level > 60 ? R.mipmap.battery_up : level > 15 ? R.mipmap.battery : R.mipmap.battery_down);
    }

    /**
     * Starts a worker thread that owns the shared static camera. It runs until mAppIsRunning turns
     * false, which onPause, onStop and onDestroy do, or until a newer worker takes its place. Then
     * the loop exits at its next check and stops and releases the camera. onResume calls this
     * again to start a fresh thread, which waits for the previous one to end before it opens the
     * camera.
     */
    public void onStartCommand() {
        // Captured before mWorker is replaced, so the new thread can wait for the old one.
        final Thread previous = mWorker;
        Thread t = new Thread() {
            public void run() {
                try {
                    if (previous != null) {
                        // Waits until the old worker's finally block has released the camera, so
                        // two workers never hold it at once; InterruptedException lands in the
                        // catch below.
                        previous.join();
                    }
                    // The camera may already be open if a touch called turnOn in between, in which
                    // case it is reused.
                    if (mCamera == null) {
                        mCamera = Camera.open();
                        try {
                            // Preview runs without a surface; the torch is then driven through the
                            // flash mode parameter.
                            mCamera.setPreviewDisplay(null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mCamera.startPreview();

                    }

                    // Keeps the torch steady at level 0, otherwise blinks it with mDelay between toggles
                    while (mAppIsRunning && mWorker == this) {
                        // Steady mode reapplies the torch state on every pass without pausing, so
                        // a switch change takes effect on the next pass.
                        if (mLevelONE) {
                            if (mONKeyPressed) {
                                turnOn();
                            } else {
                                turnOff();
                            }
                        } else {
                            if (mONKeyPressed) {
                                toggleFlashLight();
                                // mDelay is read after each toggle, so level 1 gives 1000 ms lit
                                // and 1000 ms dark, and a level change applies after the current
                                // sleep.
                                sleep(mDelay);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs however the loop ended; setting mCamera to null lets the next worker or
                    // turnOn open it again.
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                }

            }
        };
        // Assigned before start, so the older worker's next check already sees its replacement.
        mWorker = t;
        t.start();
    }

    public void onStopCommand() {
        // Clears only the UI flag; the worker and the torch are left as they are.
        running = false;
    }

    public void turnOn() {
        // Opens the camera on the caller's thread when no worker holds it, for example from the
        // switch handler.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        if (mCamera != null) {
            mParams = mCamera.getParameters();
            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParams);
            // Set only when a camera was available, so toggleFlashLight retries turnOn after a
            // failed open.
            on = true;
        }
    }

    public void turnOff() {
        if (mCamera != null) {
            mParams = mCamera.getParameters();
            // Writes parameters only when the torch is lit, so steady mode's repeated turnOff
            // calls do not reset the camera on every pass.
            if (mParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(mParams);
            }
        }
        // Cleared even without a camera, so the next toggle tries turnOn.
        on = false;
    }

    public void toggleFlashLight() {
        if (!on) {
            turnOn();
        } else {
            turnOff();
        }
    }

    private void showCameraPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        // A rationale dialog is shown when the system reports the user declined before; otherwise
        // the system request appears directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                showExplanation("Permission Needed", "Rationale",
                        Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA);

            } else {
                requestPermission(Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA: {

                // An empty grantResults array, as on an interrupted request, counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, "Permission Granted!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        // Only the OK button sends the real permission request; dismissing the dialog sends none.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Attached to the wheel image; turns horizontal drags into level steps and plays a three-frame
     * wheel animation for each step.
     */
    public class RelativeLayoutTouchListener implements View.OnTouchListener {
        private float downX;
        private float upX;
        private Activity activity;

        public RelativeLayoutTouchListener(MainActivity mainActivity) {
            activity = mainActivity;
        }

        public void delayForLevel(int level) {
            // Cleared first so every level except 0 turns on blink mode. Levels 1 to 8 set delays
            // from 1000 down to 20 ms; level 3, for example, gives 400 ms. Level 0 leaves mDelay
            // unchanged.
            mLevelONE = false;
            switch (level) {
                case 0:
                    mLevelONE = true;
                    break;
                case 1:
                    mDelay = 1000;
                    break;
                case 2:
                    mDelay = 600;
                    break;
                case 3:
                    mDelay = 400;
                    break;
                case 4:
                    mDelay = 300;
                    break;
                case 5:
                    mDelay = 200;
                    break;
                case 6:
                    mDelay = 100;
                    break;
                case 7:
                    mDelay = 50;
                    break;
                case 8:
                    mDelay = 20;
                    break;
            }
            Log.d("LEVEL", level + " : " + mDelay);
            mLevelTV.setText(level + "");
        }

        /**
         * Shows frames 1, 2, 3 twice at 150 ms steps over 750 ms; the busy flag clears at 300 ms,
         * so a new step can start another sequence while this one is still posting.
         */
        private void leftToRightAnimation() {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable1);
                }
            }, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable2);
                }
            }, 150);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable3);
                    mScrollAnimationRunning = false;
                }
            }, 300);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable1);
                }
            }, 450);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable2);
                }
            }, 600);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable3);
                    mScrollAnimationRunning = false;
                }
            }, 750);
        }

        /**
         * Same timing as leftToRightAnimation with frames in reverse order, 3, 2, 1.
         */
        private void rightToLeftAnimation() {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable3);
                }
            }, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable2);
                }
            }, 150);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable1);
                    mScrollAnimationRunning = false;
                }
            }, 300);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable3);
                }
            }, 450);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable2);
                }
            }, 600);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mModifyInterval.setImageDrawable(mIntervalDrawable1);
                    mScrollAnimationRunning = false;
                }
            }, 750);
        }

        public void onRightToLeftSwipe() {
            // Stops at level 0; the call after the if still refreshes the label and mode at the
            // limit.
            if (mLevel > 0) {
                mLevel--;
                delayForLevel(mLevel);
                if (!mScrollAnimationRunning) {
                    mScrollAnimationRunning = true;
                    rightToLeftAnimation();
                }
            }
            delayForLevel(mLevel);
        }

        public void onLeftToRightSwipe() {
            // Stops at level 8, the highest level delayForLevel maps.
            if (mLevel < 8) {
                mLevel++;
                delayForLevel(mLevel);
                if (!mScrollAnimationRunning) {
                    mScrollAnimationRunning = true;
                    leftToRightAnimation();
                }
            }
            delayForLevel(mLevel);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retVal = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Returning true here is needed to receive the MOVE events that follow.
                    downX = event.getX();
                    retVal = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    retVal = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    upX = event.getX();
                    float deltaX = downX - upX;
                    // Once the threshold is passed, downX resets to the current position, so the
                    // next step is measured from here.
                    if (Math.abs(deltaX) > mMinDistance) {
                        downX = event.getX();
                        if (deltaX < 0) {
                            // deltaX < 0 means the finger moved right. The loop bound is a float,
                            // so any qualifying move gives at least one step: 200 px gives 0.2,
                            // one step; 1200 px gives 1.2, two steps.
                            for (int i = 0; i < Math.abs(deltaX) / 1000; i++) {
                                onLeftToRightSwipe();
                            }
                            retVal = true;
                        } else if (deltaX > 0) {
                            // A leftward drag lowers the level by the same step count.
                            for (int i = 0; i < Math.abs(deltaX) / 1000; i++) {
                                onRightToLeftSwipe();
                            }
                            retVal = true;
                        }
                    } else {
                        // Moves shorter than the threshold only log and change nothing.
                        Log.d("", "Swipe was only " + Math.abs(deltaX) + " long horizontally, need at least " + mMinDistance);
                        retVal = true;
                    }
                    break;
                }
                default: {
                    retVal = false;
                }
            }
            return retVal;
        }
    }

}

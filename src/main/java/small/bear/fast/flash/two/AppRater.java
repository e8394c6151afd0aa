/*
 * Keeps a launch counter and an opt-out flag in private shared preferences. Each app_launched call
 * stops at once if the flag is set; otherwise it stores the counter plus one and, at or past the
 * threshold, shows a three-button dialog. Rate and No-thanks set the flag, which ends all later
 * prompts. Later writes nothing, so the next launch prompts again.
 */
package small.bear.fast.flash.two;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    /**
     * Package-private because the test reads it. With 5, launches 1 to 4 store 1 to 4 silently,
     * and launch 5 and every later one prompts.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final String PREFS_NAME = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    /**
     * Counts one launch. From the LAUNCHES_UNTIL_PROMPT-th launch on, each launch asks the user to
     * rate the app, until the user rates it or declines for good.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Once the flag is set, the counter stops growing as well.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putInt(LAUNCH_COUNT, launchCount).apply();
        // Uses >= rather than ==, so every launch after the threshold prompts until the flag is
        // set.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate this app")
                .setMessage("If you enjoy this torch, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is stored before startActivity runs, so it stays set even if no
                        // app can handle the market URI.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is written, so the counter stays at or above the threshold.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The platform dismisses the dialog after this listener returns, so only
                        // the flag needs writing.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                });
        // The context must be able to host a window, such as an activity.
        builder.create().show();
    }
}

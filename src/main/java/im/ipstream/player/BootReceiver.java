/*
 * On a boot broadcast, either the standard completed action or the quickboot power-on action,
 * reads a private preference flag and starts MainActivity only when that flag is true. A launch
 * failure is logged and swallowed, so the receiver always returns normally.
 */
package im.ipstream.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receives BOOT_COMPLETED and optionally launches the app.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static final String PREFS_NAME = "ipstream_prefs";
    private static final String KEY_AUTO_START = "auto_start_on_boot";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action)) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The flag defaults to false, so auto-start stays off until something stores true
            // under this key in the same preferences file.
            boolean autoStart = prefs.getBoolean(KEY_AUTO_START, false);

            Log.d(TAG, "Boot completed. autoStartOnBoot=" + autoStart);

            if (autoStart) {
                try {
                    Intent launch = new Intent(context, MainActivity.class);
                    // A receiver's context is not an activity, so starting an activity from it
                    // requires the new-task flag.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    Log.d(TAG, "Launched MainActivity on boot");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch on boot", e);
                }
            }
        }
    }
}

/*
 * Keeps an activity and an intent, and starts that intent from that activity when run, so the
 * start can be handed to code that fires it later.
 */
package cloud.torviria.tunaijitahfid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen once the interstitial step has ended.
 */
public class ActivityLauncher implements Runnable {
  private final Activity activity;
  private final Intent intent;

  public ActivityLauncher(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}

/*
 * Shows the forced-close layout and starts a thread that sleeps two seconds and then posts the
 * application provider's shutdown to the activity's Handler. The activity is finished right after
 * scheduling, and the shutdown still runs later on the handler's thread.
 */
package com.eldato.android.activity;

import android.os.Bundle;
import android.os.Handler;

import com.eldato.android.v2.R;
import com.eldato.android.activity.ForcedCloseActivity;

public class ForcedCloseActivity extends CvBaseActivity {
  public static Class<?> getForcedCloseClass() {
    return ForcedCloseActivity.class;
  }

  @Override
  public void handleSessionNotFound() {
    getUtil().finishActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forced_closed);
    scheduleRestart();
    getUtil().finishActivity();
  }

  protected void scheduleRestart() {
    final Runnable r = new Runnable() {
      public void run() {
        getAndroidApplicationProvider().shutdown();
      }
    };

    Thread runThread = new Thread() {

      public void run() {
        try {
          // An interrupted sleep only prints the trace, and the finally block still posts the
          // shutdown.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          // Run the shutdown on the main thread through the activity's handler
          handler.post(r);
        }
      }
    };
    runThread.start();
  }

  /**
   * The handler is created during construction, so it is bound to the main thread's looper.
   */
  final Handler handler = new Handler();
}

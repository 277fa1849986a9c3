/*
 * Adds an inactivity timeout to the screens that extend it. onCreate starts a CountDownTimer when
 * the intent's "timeoutColetaMilis" extra is non-zero, and every user interaction restarts it.
 * When it runs out, the activity finishes with RESULT_TIMEDOUT; onDestroy cancels it.
 */
package br.com.jaldazo.msitef;

import android.os.Bundle;
import android.os.CountDownTimer;

public class MyActivityColeta extends MyActivity {

    private CountDownTimer timer;

    private int activityTimeout = 0;

    public void setActivityTimeout(int millis) {
        activityTimeout = millis;
    }

    private int getCurrentActivityTimeout() {
        int timeoutInMillis =
                getIntent() != null && getIntent().getExtras() != null ?
                getIntent().getExtras().getInt("timeoutColetaMilis") : 0;
        // A zero or missing extra turns the timer off regardless of setActivityTimeout. Otherwise
        // the larger value wins: an extra of 3000 with 5000 set gives 5000. The value is read once
        // in onCreate, so setActivityTimeout counts only if called before that.
        if (timeoutInMillis == 0) {
            return 0;
        } else {
            return Math.max(activityTimeout, timeoutInMillis);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int activityTimeout = getCurrentActivityTimeout();
        if (activityTimeout <= 0) return;
        timer = new CountDownTimer(activityTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                MyLog.d("MyActivityColeta", "Inactivity Timeout, finishing activity");
                MyActivityColeta.this.setResult(RESULT_TIMEDOUT);
                MyActivityColeta.this.finish();
            }
        }.start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (timer != null) {
            // Cancel then start restarts the countdown from its full length.
            timer.cancel();
            timer.start();
        }
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

}

/*
 * A singleton clock that adds up milliseconds between ticks instead of reading wall time. Each
 * tick counts the gap since the previous tick only if that gap is non-negative and below the
 * larger of 45000 and interval, so clock jumps and long pauses are skipped. lastTick starts at 0,
 * so the first tick only records its time and elapsed stays -1 until a later tick. ClockReceiver
 * drives ticks from alarm broadcasts, and cancel2 stops both the alarm and the timer.
 */
package ralrarex.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

import ralrarex.android.ui.IApplication;

public final class ClockTime {

    private static ClockTime instance;
    
    private boolean updating;
    private long elapsed = -1;
    private long lastTick;
    int remaining;
    
    private boolean scheduled;
    private Timer t;
    
    private long interval;
    
    protected ClockTime() {
    }
    
    protected static ClockTime getInstance() {
        if (instance == null) {
            instance = new ClockTime();
        }
        return instance;
    }
    
    /**
     * @return the time counted so far in ms, or -1 before time is counted
     */
    public static long getTime() {
        return getInstance().elapsed;
    }

    public static void cancel2() {
        ClockTime ct = getInstance();
        // The PendingIntent is rebuilt with the same receiver class and request code 0, so it
        // matches an alarm set with an equal intent. If any step throws, the error is ignored and
        // scheduled stays true.
        if (ct.scheduled) {
            try {
                IApplication app = IApplication.getInstance();
                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(app, ClockReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(app, 0, i, 0);
                am.cancel(pi);
                ct.t.cancel();
                ct.scheduled = false;
            } catch (Exception e) {
            }
        }
    }
    
    
   final synchronized void tick() {
        if (this.updating) {
            return;
        }
        this.updating = true;

        long n = System.currentTimeMillis();
        long c = n - this.lastTick;
        // With interval 60000, the limit rises to 60000 and a 50 s gap counts. With interval
        // 30000, the limit stays 45000 and a 50 s gap is dropped.
        long minElapsed = 45000L;
        
        if (minElapsed < this.interval) {
            minElapsed = this.interval;
        }
        if (0L <= c && c < minElapsed) { 
            this.elapsed += c;
            // remaining only counts down while it is positive, and the last gap can take it below
            // zero.
            if (this.remaining > 0 ) {
                this.remaining -= c;
            }
        }
        this.lastTick = n;
        this.updating = false;
    }

    public static class ClockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ClockTime clockTime = ClockTime.getInstance();
            // An alarm ends any countdown by zeroing remaining, then folds the gap since the last
            // tick into elapsed.
            clockTime.remaining = 0;
            clockTime.tick();
        }

    }

}

/*
 * Runs a callback once, a fixed number of seconds after the last restart, unless stopped first.
 * restart cancels any pending timer and starts a fresh one, so each call pushes the deadline a
 * full period later.
 */
package nl.galretro.newgameserver.game;

import java.util.Timer;
import java.util.TimerTask;

import nl.galretro.newgameserver.helpers.Delegate;

public class GameTimer {
    private Timer timer;
    private final Delegate.Callback callback;
    private final int seconds;

    public GameTimer(int seconds, Delegate.Callback callback) {
        this.seconds = seconds;
        this.callback = callback;
    }

    public void restart() {
        stop();
        // The daemon flag keeps this timer thread from holding the JVM open.
        timer = new Timer(true);
        // The delay is in milliseconds: for example, 30 seconds becomes 30000.
        timer.schedule(makeTimerTask(), seconds*1000);
    }

    public void stop() {
        if (timer != null)
           timer.cancel();
    }

    private TimerTask makeTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                callback.callback();
                cancel();
            }
        };
    }
}

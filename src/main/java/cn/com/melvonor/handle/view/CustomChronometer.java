/*
 * Chronometer that can also end a timed section: after start, it stops itself and notifies a
 * listener once the section length in milliseconds has passed. It registers itself as the
 * superclass tick listener, checks the section on each tick, and forwards each tick to any outside
 * listener. Pausing and resuming shift the base, so the shown time leaves out the pause.
 */
package cn.com.melvonor.handle.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class CustomChronometer extends Chronometer implements Chronometer.OnChronometerTickListener {
    private OnChronometerTickListener outerTickListener;
    private CustomChronometer.SectionCompleteListener sectionCompleteListener;

    private long sectionTotal = 0;
    private long sectionBeginTime = 0;
    private long pauseTime;

    public CustomChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super because the override below only stores an outside listener;
        // calling it here would not hook this class into ticks.
        super.setOnChronometerTickListener(this);
    }

    public void pauseSection() {
        this.pauseTime = SystemClock.elapsedRealtime();
        // Zero turns off the section check in onChronometerTick until start sets a new begin time.
        this.sectionBeginTime = 0;
        this.stop();
    }

    public void resumeSection() {
        // Moves the base forward by the paused span. Example: paused at 50 s and resumed at 58 s
        // adds 8000 ms, so the display goes on from where it stopped.
        setBase(getBase() + (SystemClock.elapsedRealtime() - pauseTime));
        start();
    }

    public long getTimeAtSectionStart() {
        return sectionBeginTime;
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        if (outerTickListener != null) {
            outerTickListener.onChronometerTick(chronometer);
        }
        // A section total of 0 or less turns off the check, and a zero begin time means paused.
        // Because start resets the begin time, each resume times a full section again.
        if (sectionTotal > 0 && sectionBeginTime != 0) {
            long current = SystemClock.elapsedRealtime();
            if ((current - sectionBeginTime) >= sectionTotal) {
                pauseSection();
                if (sectionCompleteListener != null) {
                    sectionCompleteListener.onSectionComplete();
                }
            }
        }
    }

    @Override
    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        this.outerTickListener = listener;
    }

    public void setOnSectionTimeCompleteListener(CustomChronometer.SectionCompleteListener listener) {
        this.sectionCompleteListener = listener;
    }

    public void setSectionTotal(long total) {
        this.sectionTotal = total;
    }

    @Override
    public void start() {
        // Recorded before starting so the first tick already measures from this moment.
        sectionBeginTime = SystemClock.elapsedRealtime();
        super.start();
    }

    public interface SectionCompleteListener {
        void onSectionComplete();
    }
}

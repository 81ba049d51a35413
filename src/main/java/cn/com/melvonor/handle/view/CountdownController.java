/*
 * Counts down a set time and shows the time left on an optional TextView while it reports percent
 * progress and completion to a listener. Configure it with the setters, calling
 * setTotalTimeInSeconds before setElapsedSeconds because the former resets elapsed time, then call
 * start. Ticks run as Handler messages carrying the current tag; each tick works out the time left
 * from a fixed end time on the elapsedRealtime clock and schedules the next. pause, start and
 * message handling all lock the controller, so a pause cannot interleave with a tick in progress.
 */
package cn.com.melvonor.handle.view;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

public class CountdownController {
    private TextView textView;
    private long totalTimeMillis;
    private long endTimeMillis;
    /**
     * Time already used when start is called; start subtracts it from the total to place the end
     * time.
     */
    private long elapsedMillis = 0;
    /**
     * Time between display updates; default one second.
     */
    private long intervalMillis = 1000;
    /**
     * Copied into each message; a message whose tag no longer matches is ignored, so ticks from an
     * older run do nothing.
     */
    private int tag;
    private ProgressListener progressListener;
    private boolean showHours = false;
    private boolean paused = false;

    public final synchronized void pause() {
        // The flag also stops any tick that is already being delivered, and removing the messages
        // cancels those still waiting.
        paused = true;
        handler.removeMessages(1);
    }

    public void setTotalTimeInSeconds(long totalTimeInSeconds) {
        Log.d("DownTimer", "setTotalTimeInSecond=" + totalTimeInSeconds);
        this.totalTimeMillis = totalTimeInSeconds * 1000;
        // Resets elapsed time, so any setElapsedSeconds call must come after this one.
        setElapsedSeconds(0);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setShowHours(boolean showHours) {
        this.showHours = showHours;
    }


    /**
     * Created with the no-argument constructor, so ticks run on the thread whose Looper was
     * current when the controller was built.
     */
    private Handler handler = new Handler() {
        private void updateDisplay(long millisLeft) {
            if (textView != null) {
                long h = millisLeft / 3600000;
                long m = (millisLeft % 3600000) / 60000;
                // Example: 3725400 ms left gives h=1, m=2, s=5, shown as 01:02:05, or 02:05 when
                // hours are hidden.
                long s = (long) Math.floor((millisLeft % 60000) / 1000.0);
                if (showHours) {
                    textView.setText(String.format("%02d:%02d:%02d", h, m, s));
                } else {
                    textView.setText(String.format("%02d:%02d", m, s));
                }
                Log.d("DownTimer", CountdownController.this.toString() + ",millisLeft" + millisLeft + ",mTotalTimeInMillis" + totalTimeMillis + ",second:" + s);
            }
            if (progressListener != null) {
                int progress;
                if (millisLeft == 0) {
                    progress = 100;
                    progressListener.onProgress(tag, progress);
                } else {
                    // Time left is rounded down to whole seconds first; with a 10000 ms total and
                    // 7400 ms left: (10000 - 7000) * 100 / 10000 = 30.
                    progress = (int) (((totalTimeMillis - (1000 * (millisLeft / 1000))) * 100) / totalTimeMillis);
                    progressListener.onProgress(tag, progress);
                }
            }
        }

        public Message createTaggedMessage(int what) {
            Message msg = obtainMessage(what);
            msg.getData().putInt("TAG_KEY", tag);
            return msg;
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (CountdownController.this) {
                // The tag was stored in the message when it was created; a different current tag
                // means the message belongs to an earlier run.
                int tag = msg.getData().getInt("TAG_KEY");
                if (tag != CountdownController.this.tag) {
                    Log.d("DownTimer", "tag:" + tag + ",mTag:" + CountdownController.this.tag);
                    return;
                }
                if (!paused) {
                    // Derived from the fixed end time rather than by counting ticks, so late
                    // messages do not make the countdown drift.
                    final long millisLeft = endTimeMillis - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        // Without a progressListener, only onFinish is skipped.
                        updateDisplay(0);
                        if (progressListener != null) {
                            progressListener.onFinish(CountdownController.this.tag);
                        }
                    } else if (millisLeft < intervalMillis) {
                        // Less than one interval is left, so the display is not updated; one more
                        // message lands at the end time and takes the finish branch.
                        sendMessageDelayed(createTaggedMessage(1), millisLeft);
                    } else {
                        // Taken before the display update, so the next delay can subtract the time
                        // the update used.
                        long lastTickStart = SystemClock.elapsedRealtime();
                        updateDisplay(millisLeft);

                        // account for the time spent updating the display
                        long delay = lastTickStart + intervalMillis - SystemClock.elapsedRealtime();

                        // if the update took longer than one interval, skip to the next one
                        while (delay < 0) delay += intervalMillis;

                        // Example with a 1000 ms interval: an update taking 30 ms gives a 970 ms
                        // delay, and one taking 2300 ms gives -1300, raised to 700.
                        sendMessageDelayed(createTaggedMessage(1), delay);
                    }
                }
            }
        }
    };

    public final synchronized CountdownController start() {
        paused = false;

        // With no time set, start only reports finish; no ticks are scheduled and the display is
        // not touched.
        if (totalTimeMillis <= 0) {
            if (progressListener != null) {
                progressListener.onFinish(tag);
            }
        } else if (elapsedMillis > totalTimeMillis) {
            throw new IllegalArgumentException("已消耗时间不能大于总时间");
        } else {
            // Example: a 60 s total with 20 s already used puts the end 40 s from now.
            this.endTimeMillis = SystemClock.elapsedRealtime() + totalTimeMillis - elapsedMillis;
            Message msg = handler.obtainMessage(1);
            msg.getData().putInt("TAG_KEY", tag);
            // The first tick is sent at once, so the display updates right away rather than after
            // one interval.
            handler.sendMessage(msg);
        }
        return this;
    }

    public void setElapsedSeconds(long elapsedSecond) {
        this.elapsedMillis = 1000 * elapsedSecond;
    }

    public void setIntervalSeconds(long intervalSecond) {
        this.intervalMillis = 1000 * intervalSecond;
    }

    public interface ProgressListener {
        void onProgress(int tag, int progress);

        void onFinish(int tag);
    }
}

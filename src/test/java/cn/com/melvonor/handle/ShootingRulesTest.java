/*
 * Checks the timing rules behind the shooting jobs, away from any screen. DelayPhotoParam turns
 * its fields into seconds. PhotoParamManager treats the job it holds as running only inside that
 * job's window, and drops both the job and its SharedPrefs entries once the window has passed.
 * CountdownController reports progress and finishes once, and CustomChronometer completes a
 * section and resumes without counting the stopped gap.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.param.AutoPhotoParam;
import cn.com.melvonor.handle.param.DelayPhotoParam;
import cn.com.melvonor.handle.param.PhotoParam;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.param.ProPhotoParam;
import cn.com.melvonor.handle.view.CountdownController;
import cn.com.melvonor.handle.view.CustomChronometer;

/** DelayPhotoParam's durations, PhotoParamManager's window, CountdownController, CustomChronometer. */
public class ShootingRulesTest extends HandleTestBase {

    @Test
    public void delayDurations() {
        DelayPhotoParam param = new DelayPhotoParam();
        // With no interval set, the interval already counts 10 seconds.
        assertEquals(10, param.getIntervalDuration());
        param.setExposureHour(1);
        param.setExposureMinute(2);
        param.setExposureSecond(30);
        // 1 h 2 min 30 s is 3600 + 120 + 30 = 3750 seconds.
        assertEquals(3750, param.getExposureDuration());
        param.setExposureHour(0);
        param.setExposureMinute(0);
        param.setIntervalMinute(1);
        param.setIntervalSecond(5);
        param.setPicNum(3);
        // The seconds field still holds 30 after hours and minutes are zeroed, so each of the 3
        // shots exposes 30 s. The 65 s interval comes only between shots, which gives 2 gaps and
        // 90 + 130 = 220.
        assertEquals(3 * 30 + 2 * 65, param.getTotalDuration());
    }

    /** Sets the job, then moves its start back by the given seconds. */
    private static boolean runningAfter(PhotoParam param, long seconds) {
        // The start time is changed after the job is handed over. This only works because the
        // manager keeps the same object, as the assertSame below confirms.
        PhotoParamManager.setParam(param);
        param.setStartTime(new Date(System.currentTimeMillis() - seconds * 1000));
        return PhotoParamManager.isPhotoing();
    }

    @Test
    public void eachJobRunsForItsOwnWindowThenIsForgotten() {
        DelayPhotoParam delay = new DelayPhotoParam();
        delay.setExposureSecond(30);
        delay.setPicNum(3);
        // The window is 3 × 30 + 2 × 10 = 110 s, using the default interval, so 105 s in is still
        // running.
        assertTrue(runningAfter(delay, 105));
        assertSame(delay, PhotoParamManager.getParam());
        // A start 60 s in the future still counts as running.
        assertTrue(runningAfter(delay, -60));
        // At 111 s the job is over, and this call also clears it, which the null and blank-pref
        // checks at the end rely on.
        assertFalse(runningAfter(delay, 111));
        AutoPhotoParam auto = new AutoPhotoParam();
        auto.setMinute(1);
        // One minute gives a 60 s window.
        assertTrue(runningAfter(auto, 59));
        assertFalse(runningAfter(auto, 61));
        // A pro job's window is one day, 86400 s.
        assertTrue(runningAfter(new ProPhotoParam(), 86399));
        assertFalse(runningAfter(new ProPhotoParam(), 86401));
        assertNull(PhotoParamManager.getParam());
        assertEquals("", SharedPrefs.getString("PHOTO_PARAM_PHOTO_TYPE_KEY"));
        assertEquals("", SharedPrefs.getString("PHOTO_PARAM_VALUE_KEY"));
    }

    @Test
    public void settingAJobStoresItAndClearingForgetsIt() {
        PhotoParamManager.setParam(new ProPhotoParam());
        assertEquals("B_PRO_PHOTO", SharedPrefs.getString("PHOTO_PARAM_PHOTO_TYPE_KEY"));
        assertFalse(SharedPrefs.getString("PHOTO_PARAM_VALUE_KEY").isEmpty());
        // Passing null clears the held job and its stored type.
        PhotoParamManager.setParam(null);
        assertNull(PhotoParamManager.getParam());
        assertFalse(PhotoParamManager.isPhotoing());
        assertEquals("", SharedPrefs.getString("PHOTO_PARAM_PHOTO_TYPE_KEY"));
    }

    /**
     * Counts each finish and keeps every progress value in arrival order. The tag is ignored.
     */
    private static class Recorder implements CountdownController.ProgressListener {
        final List<Integer> progress = new ArrayList<>();
        int finished;

        @Override
        public void onProgress(int tag, int value) {
            progress.add(value);
        }

        @Override
        public void onFinish(int tag) {
            finished++;
        }
    }

    @Test
    public void countdownReportsProgressAndFinishesOnce() {
        Recorder recorder = new Recorder();
        TextView text = new TextView(app);
        CountdownController controller = new CountdownController();
        controller.setTextView(text);
        controller.setProgressListener(recorder);
        controller.setShowHours(true);
        controller.setTotalTimeInSeconds(10);
        controller.start();
        idle(0);
        // With hours shown, 10 s reads as 00:00:10.
        assertEquals("00:00:10", text.getText().toString());
        idle(3000);
        // Progress is a percentage, so 3 s of 10 gives 30.
        assertEquals(Integer.valueOf(30), recorder.progress.get(recorder.progress.size() - 1));
        idle(7000);
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        assertEquals(1, recorder.finished);
        // Extra time after finishing must not report a second finish.
        idle(5000);
        assertEquals(1, recorder.finished);
    }

    @Test
    public void countdownResumesFromElapsedPausesAndRejectsTooMuchElapsed() {
        Recorder recorder = new Recorder();
        CountdownController controller = new CountdownController();
        controller.setProgressListener(recorder);
        controller.setTotalTimeInSeconds(10);
        // Starting with 8 of 10 s spent leaves 2 s to run.
        controller.setElapsedSeconds(8);
        controller.start();
        idle(1000);
        controller.pause();
        // Time spent paused does not count. The 1 s left is used up only after the restart below.
        idle(5000);
        assertEquals(0, recorder.finished);
        controller.start();
        idle(2000);
        assertEquals(1, recorder.finished);
        controller.setTotalTimeInSeconds(0);
        controller.start();
        // A zero total finishes inside start() itself, with no clock advance needed.
        assertEquals(2, recorder.finished);
        controller.setTotalTimeInSeconds(5);
        // 6 s spent of a 5 s total is refused with IllegalArgumentException.
        controller.setElapsedSeconds(6);
        try {
            controller.start();
            fail("started with more time spent than in total");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void chronometerSectionsCompleteStopAndResumeWithoutThePause() {
        CustomChronometer chronometer = new CustomChronometer(app, null);
        final int[] completed = {0};
        chronometer.setOnSectionTimeCompleteListener(new CustomChronometer.SectionCompleteListener() {
            @Override
            public void onSectionComplete() {
                completed[0]++;
            }
        });
        chronometer.setSectionTotal(5000);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        idle(4000);
        // The tick is called by hand, so the section check runs at exactly these clock points.
        chronometer.onChronometerTick(chronometer);
        assertEquals(0, completed[0]);
        idle(1000);
        chronometer.onChronometerTick(chronometer);
        assertEquals(1, completed[0]);
        // Completing a section resets the section start to 0.
        assertEquals(0, chronometer.getTimeAtSectionStart());
        long base = chronometer.getBase();
        idle(3000);
        chronometer.resumeSection();
        // resumeSection moves the base forward by the 3 s stopped gap, so the gap is not counted
        // as elapsed time.
        assertEquals(base + 3000, chronometer.getBase());
        assertEquals(SystemClock.elapsedRealtime(), chronometer.getTimeAtSectionStart());
        // A section total of 0 never completes, even after 10 s.
        chronometer.setSectionTotal(0);
        idle(10_000);
        chronometer.onChronometerTick(chronometer);
        assertEquals(1, completed[0]);
    }
}

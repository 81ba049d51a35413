/*
 * Drives the real shooting screens under Robolectric with a connected handle, and checks both the
 * packets written to it and the screen state. Each test opens an activity, clicks its controls,
 * advances the main looper's clock and reads the last packet or a dialog found by its fragment
 * tag. One helper swaps a fragment's Timer for looper-posted runs, so a delayed job's countdown
 * follows the same clock. The tests cover single, batch, B auto, B pro and time-lapse shooting,
 * stopping on a phone call, reopening a running job and leaving while shooting.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.json.JsonUtils;
import cn.com.melvonor.handle.param.AutoPhotoParam;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.ui.MainActivity;
import cn.com.melvonor.handle.ui.photo.activity.BPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.BatchPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.DelayPhotoActivity;
import cn.com.melvonor.handle.ui.photo.activity.SinglePhotoActivity;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoAutoFragment;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoProFragment;
import kankan.wheel.widget.WheelView;

/** Single, batch, B auto, B pro, time-lapse, running job, leaving while shooting. */
public class ShootingTest extends HandleTestBase {
    /**
     * These are the fragment tags under which the screens show their confirm dialog and their
     * action sheet. dialog() finds them by these tags.
     */
    private static final String CONFIRM = "cn.com.melvonor.tag_confirm_dialog";
    private static final String SHEET = "cn.com.melvonor.tag_sheet_dialog";

    private <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume. The idle(0) then runs the
        // work those steps posted.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle(0);
        return activity;
    }

    /** Opens B pro. Robolectric never tells a window it is visible, and a chronometer ticks only then. */
    private BPhotoActivity openPro() {
        BPhotoActivity activity = open(BPhotoActivity.class);
        click(activity, R.id.bt_pro);
        // The chronometer exists only once the pro content is shown, so this must come after the
        // click.
        activity.findViewById(R.id.chronometer).dispatchWindowVisibilityChanged(View.VISIBLE);
        return activity;
    }

    private static WheelView wheel(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog fragment shown under the tag, or null. */
    private static View dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when the fragment is missing, has no dialog, or its dialog has been
        // dismissed. This lets tests assert that a dialog has closed.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : fragment.getDialog().getWindow().getDecorView();
    }

    private static void press(View root, int id) {
        root.findViewById(id).performClick();
        // Runs work posted by the click, such as a dismiss, before the caller checks anything.
        idle(0);
    }

    private static Fragment content(Activity activity) {
        // The fragment currently in the content container, which tells auto mode from pro mode.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.llayout_content);
    }

    @Test
    public void singleShotWithoutDelaySendsAtOnce() {
        connectHandle();
        SinglePhotoActivity activity = open(SinglePhotoActivity.class);
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("C,1,0,0,2", body(lastPacket()));
    }

    @Test
    public void singleShotWithDelayCountsDownLockedThenSends() {
        connectHandle();
        SinglePhotoActivity activity = open(SinglePhotoActivity.class);
        WheelView delay = wheel(activity, R.id.wv_delay);
        // Item 3 gives a 3 s delay, shown as 00:03.
        delay.setCurrentItem(3);
        click(activity, R.id.btn_shutter);
        assertEquals("00:03", text(activity.getWindow().getDecorView(), R.id.txt_down_timer));
        assertFalse(delay.isEnabled());
        assertFalse(activity.findViewById(R.id.btn_shutter).isClickable());
        // 2.5 s into the 3 s delay nothing has been sent yet. By 3.5 s the shot is sent and the
        // controls unlock.
        idle(2500);
        assertTrue(written.isEmpty());
        idle(1000);
        assertEquals("C,1,0,0,2", body(lastPacket()));
        assertTrue(delay.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_shutter).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_down_timer).getVisibility());
    }

    @Test
    public void batchStartsCountingAndStopsOnASecondPress() {
        connectHandle();
        BatchPhotoActivity activity = open(BatchPhotoActivity.class);
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("C,4,0,0,2", body(lastPacket()));
        idle(1700);
        // 2 s after the start, the timer reads 00:08.
        assertEquals("00:08", text(activity.getWindow().getDecorView(), R.id.txt_down_timer));
        // A second press on the running batch sends the stop packet I,2 and hides the timer.
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("I,2", body(lastPacket()));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_down_timer).getVisibility());
    }

    @Test
    public void batchScreenClosedBeforeItShowsClosesCleanly() {
        // Destroys the screen right after create, without start or resume. The test passes if
        // nothing throws.
        Robolectric.buildActivity(BatchPhotoActivity.class).create().destroy();
    }

    private void ring() {
        // Sends the system broadcast that a phone is ringing. It then waits 300 ms so any stop
        // packet can go out.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(300);
    }

    @Test
    public void ringingPhoneStopsBatchOnlyWhenTicked() {
        connectHandle();
        BatchPhotoActivity activity = open(BatchPhotoActivity.class);
        // Ticks stop-on-call before starting.
        click(activity, R.id.llayout_stop_on_call);
        click(activity, R.id.btn_shutter);
        idle(300);
        // Clears the start packet, so lastPacket() can only be the stop.
        written.clear();
        ring();
        assertEquals("I,2", body(lastPacket()));
        assertTrue(showsText(activity.findViewById(R.id.cdlayout_snack), str(R.string.stop_on_phone)));
        // Unticks it. The earlier stop left the shutter off, so this press starts a new batch.
        click(activity, R.id.llayout_stop_on_call);
        click(activity, R.id.btn_shutter);
        idle(300);
        written.clear();
        ring();
        assertTrue(written.isEmpty());
        // With the box unticked, the ring sends nothing and the batch keeps running.
        assertTrue(activity.findViewById(R.id.btn_shutter).isSelected());
    }

    @Test
    public void bAutoSendsItsDurationCountsDownLockedAndForgetsTheJob() {
        connectHandle();
        BPhotoActivity activity = open(BPhotoActivity.class);
        assertEquals(0, wheel(activity, R.id.wv_hour).getCurrentItem());
        assertEquals(0, wheel(activity, R.id.wv_minute).getCurrentItem());
        // The default wheel positions are 0 h, 0 min and item 31.
        assertEquals(31, wheel(activity, R.id.wv_second).getCurrentItem());
        wheel(activity, R.id.wv_second).setCurrentItem(3);
        click(activity, R.id.btn_shutter);
        idle(300);
        // Second item 3 is sent as a 3 s duration, and the controls lock while it runs.
        assertEquals("C,3,3,0,2", body(lastPacket()));
        assertFalse(wheel(activity, R.id.wv_second).isEnabled());
        assertFalse(activity.findViewById(R.id.bt_pro).isClickable());
        assertTrue(PhotoParamManager.getParam() instanceof AutoPhotoParam);
        idle(700);
        assertEquals("00:00:02", text(activity.getWindow().getDecorView(), R.id.txt_down_timer));
        // After 1 s of 3 s the timer shows 2 s left and the progress shows 33 percent.
        assertEquals(33, ((com.daimajia.numberprogressbar.NumberProgressBar) activity.findViewById(R.id.npb_spend_time_percent)).getProgress());
        idle(2500);
        assertTrue(wheel(activity, R.id.wv_second).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_shutter).isClickable());
        // Once the 3 s are over, the controls unlock and the held job is cleared.
        assertNull(PhotoParamManager.getParam());
    }

    @Test
    public void bAutoOfFiveHoursStartsOnlyOnConfirm() {
        connectHandle();
        BPhotoActivity activity = open(BPhotoActivity.class);
        // Hour item 5 with the default second item 31 gives 5 × 3600 + 31 = 18031 s. That long a
        // run asks for confirmation first.
        wheel(activity, R.id.wv_hour).setCurrentItem(5);
        click(activity, R.id.btn_shutter);
        View ask = dialog(activity, CONFIRM);
        assertEquals(str(R.string.b_auto_danger_tip), text(ask, R.id.txt_msg));
        // Cancel starts nothing.
        press(ask, R.id.btn_cancel);
        idle(300);
        assertTrue(written.isEmpty());
        click(activity, R.id.btn_shutter);
        press(dialog(activity, CONFIRM), R.id.btn_ok);
        idle(300);
        assertEquals("C,3,18031,0,2", body(lastPacket()));
    }

    @Test
    public void autoAndProButtonsSwitchModes() {
        BPhotoActivity activity = open(BPhotoActivity.class);
        assertTrue(content(activity) instanceof PhotoAutoFragment);
        click(activity, R.id.bt_pro);
        assertTrue(content(activity) instanceof PhotoProFragment);
        click(activity, R.id.bt_auto);
        assertTrue(content(activity) instanceof PhotoAutoFragment);
    }

    @Test
    public void bProAsksEveryFiveMinutesAndStopsOnTimeout() {
        connectHandle();
        BPhotoActivity activity = openPro();
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("C,2,0,0,2", body(lastPacket()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
        // Just past 300 s, five minutes into the run, the pro job asks whether to go on, and the
        // dialog shows a countdown.
        idle(300_700);
        View ask = dialog(activity, CONFIRM);
        assertEquals(str(R.string.b_pro_danger_tip), text(ask, R.id.txt_msg));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.llayout_anticlockwise).getVisibility());
        // OK closes the dialog with no stop packet, so the last packet is still the start.
        press(ask, R.id.btn_ok);
        idle(60_000);
        assertEquals("C,2,0,0,2", body(lastPacket()));
        assertNull(dialog(activity, CONFIRM));
        // About 301 s after that OK, the question comes back.
        idle(241_000);
        assertTrue(dialog(activity, CONFIRM) != null);
        // Left unanswered for about 10 s, the dialog closes itself, stops the job, deselects the
        // shutter and clears the held job.
        idle(10_300);
        assertEquals("I,2", body(lastPacket()));
        assertNull(dialog(activity, CONFIRM));
        assertFalse(activity.findViewById(R.id.btn_shutter).isSelected());
        assertNull(PhotoParamManager.getParam());
    }

    @Test
    public void bProStopsOnCancelAndOnTheShutter() {
        connectHandle();
        BPhotoActivity activity = openPro();
        click(activity, R.id.btn_shutter);
        idle(301_000);
        // Cancel on the five-minute question stops the job.
        press(dialog(activity, CONFIRM), R.id.btn_cancel);
        idle(300);
        assertEquals("I,2", body(lastPacket()));
        // After that stop, the shutter starts a fresh pro job, and a second press stops it.
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("C,2,0,0,2", body(lastPacket()));
        click(activity, R.id.btn_shutter);
        idle(300);
        assertEquals("I,2", body(lastPacket()));
        assertNull(PhotoParamManager.getParam());
    }

    @Test
    public void delayRefusesWithoutCountOrInterval() {
        connectHandle();
        DelayPhotoActivity activity = open(DelayPhotoActivity.class);
        click(activity, R.id.btn_shutter);
        // A job with no photo count is refused with a snackbar.
        assertTrue(showsText(activity.findViewById(R.id.cdlayout_snack), str(R.string.photo_num_must_greater_than_zero)));
        click(activity, R.id.llayout_delay_setting);
        View settings = dialog(activity, "cn.com.melvonor.tag_delay_setting_dialog");
        ListView counts = settings.findViewById(R.id.list_photo_number);
        // Position 1 in the count list sets the count to 3, as the summary below shows.
        counts.performItemClick(null, 1, 1);
        press(settings, R.id.btn_ok);
        assertEquals(str(R.string.photo_setting_format, 0, 0, 0, 3), text(activity.getWindow().getDecorView(), R.id.txt_delay_setting));
        click(activity, R.id.btn_shutter);
        // With a count but a zero interval, the job is still refused, and nothing is ever written.
        assertTrue(showsText(activity.findViewById(R.id.cdlayout_snack), str(R.string.interval_time_must_greater_than_zero)));
        idle(300);
        assertTrue(written.isEmpty());
    }

    /** Runs the fragment's countdown task on Robolectric's clock instead of a timer thread. */
    private static void timerOnLooperClock(final Fragment fragment) throws Exception {
        // The fragment fields countdownTask and timer are reached by reflection.
        final Field task = fragment.getClass().getDeclaredField("countdownTask");
        task.setAccessible(true);
        Field timer = fragment.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        // Only the repeating three-argument schedule is replaced. It reposts itself on the main
        // looper every period.
        timer.set(fragment, new Timer(true) {
            @Override
            public void schedule(final TimerTask scheduled, long delay, final long period) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A run, and its repeat, happen only while this task is still the
                            // fragment's current countdownTask. Once the fragment replaces or
                            // clears the task, the old one stops.
                            if (task.get(fragment) == scheduled) {
                                scheduled.run();
                                handler.postDelayed(this, period);
                            }
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }, delay);
            }
        });
    }

    @Test
    public void delayFromThePastStartsInFiveSecondsAndCountsToTheEnd() throws Exception {
        connectHandle();
        DelayPhotoActivity activity = open(DelayPhotoActivity.class);
        // The timer must be swapped before the shutter is pressed, so the countdown is scheduled
        // through the replacement.
        timerOnLooperClock(content(activity));
        click(activity, R.id.llayout_exposure_time);
        View exposure = dialog(activity, "cn.com.melvonor.tag_hour_and_minute_dialog");
        ((WheelView) exposure.findViewById(R.id.wv_second)).setCurrentItem(2);
        press(exposure, R.id.btn_ok);
        // Second item 2 gives a 2 s exposure.
        assertEquals(str(R.string.expose_time_format, 0, 0, 2), text(activity.getWindow().getDecorView(), R.id.txt_exposure_time));
        click(activity, R.id.llayout_delay_setting);
        View settings = dialog(activity, "cn.com.melvonor.tag_delay_setting_dialog");
        ((ListView) settings.findViewById(R.id.list_interval_time)).performItemClick(null, 4, 4);
        idle(0);
        View interval = dialog(activity, "cn.com.melvonor.tag_hour_and_minute_dialog");
        ((WheelView) interval.findViewById(R.id.wv_second)).setCurrentItem(3);
        // Position 4 in the interval list opens a custom hour/minute dialog, here set to 3 s.
        // Position 2 in the count list opens a text input, here set to 2 photos.
        press(interval, R.id.btn_ok);
        ((ListView) settings.findViewById(R.id.list_photo_number)).performItemClick(null, 2, 2);
        idle(0);
        View number = dialog(activity, "cn.com.melvonor.tag_input_dialog");
        ((EditText) number.findViewById(R.id.edt_content)).setText("2");
        press(number, R.id.btn_ok);
        press(settings, R.id.btn_ok);
        assertEquals(str(R.string.photo_setting_format, 0, 0, 3, 2), text(activity.getWindow().getDecorView(), R.id.txt_delay_setting));

        wheel(activity, R.id.wv_day).setCurrentItem(0);
        wheel(activity, R.id.wv_hour).setCurrentItem(0);
        wheel(activity, R.id.wv_minute).setCurrentItem(0);
        // All-zero start wheels put the start in the past. The press moves it to the current time
        // and says so in a snackbar.
        wheel(activity, R.id.wv_second).setCurrentItem(0);
        click(activity, R.id.btn_shutter);
        assertTrue(showsText(activity.findViewById(R.id.cdlayout_snack), str(R.string.start_time_change_2_current_time)));
        View screen = activity.getWindow().getDecorView();
        String s = str(R.string.second_short);
        assertEquals(str(R.string.when_to_start) + ": 4 " + s, text(screen, R.id.txt_job_desc));
        assertFalse(activity.findViewById(R.id.btn_shutter).isClickable());
        assertFalse(wheel(activity, R.id.wv_hour).isEnabled());
        idle(300);
        // 300 ms after the press the job packet goes out, while the shutter and wheels stay
        // locked.
        assertEquals("D,2,2,3,5,2", body(lastPacket()));
        idle(4700);
        // At 5 s the first 2 s exposure is 1 s in. At 7 s the job is in the 3 s interval with 2 s
        // left. At 12 s, made of 5 + 2 + 3 + 2, both shots are done and the controls unlock.
        assertEquals(str(R.string.in_expose) + ": 1 " + s + ", " + str(R.string.progress) + ": 1/2", text(screen, R.id.txt_job_desc));
        idle(2000);
        assertEquals(str(R.string.in_interval) + ": 2 " + s + ", " + str(R.string.progress) + ": 1/2", text(screen, R.id.txt_job_desc));
        assertFalse(activity.findViewById(R.id.btn_shutter).isClickable());
        idle(5000);
        assertEquals(str(R.string.finish_photo), text(screen, R.id.txt_job_desc));
        assertTrue(activity.findViewById(R.id.btn_shutter).isClickable());
        assertTrue(wheel(activity, R.id.wv_hour).isEnabled());
    }

    @Test
    public void runningJobOffersItsScreenOrANewOne() {
        connectHandle();
        BPhotoActivity shooting = open(BPhotoActivity.class);
        click(shooting, R.id.btn_shutter);
        MainActivity home = open(MainActivity.class);
        // While a job runs, the home screen shows a snackbar.
        assertTrue(showsText(home.findViewById(R.id.cdlayout_snack), str(R.string.has_working_task_tip)));
        click(home, R.id.btn_photo_home_delay);
        // Choosing a shooting mode opens a sheet. Child 0 offers the running job's screen and
        // child 1 offers a new job.
        ViewGroup actions = dialog(home, SHEET).findViewById(R.id.llayout_buttons);
        assertEquals(str(R.string.open_exists_task), ((TextView) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BPhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Building the screen from that intent restores auto mode with the shutter selected and
        // the wheels locked.
        BPhotoActivity restored = Robolectric.buildActivity(BPhotoActivity.class, intent).setup().get();
        idle(0);
        assertTrue(content(restored) instanceof PhotoAutoFragment);
        assertTrue(restored.findViewById(R.id.btn_shutter).isSelected());
        assertFalse(wheel(restored, R.id.wv_second).isEnabled());
        click(home, R.id.btn_photo_home_delay);
        actions = dialog(home, SHEET).findViewById(R.id.llayout_buttons);
        assertEquals(str(R.string.create_new_task), ((TextView) actions.getChildAt(1)).getText().toString());
        actions.getChildAt(1).performClick();
        assertEquals(DelayPhotoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** A sandbox of its own loads the app's classes anew, as a restarted process does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void runningJobOutlivesARestart() {
        AutoPhotoParam job = new AutoPhotoParam();
        job.setSecond(31);
        job.setStartTime(new Date());
        // Stores the job in the two SharedPrefs keys the manager uses, as JSON plus its type name.
        // The home screen, which sees a fresh process, must then find the job still running.
        SharedPrefs.putString("PHOTO_PARAM_VALUE_KEY", JsonUtils.toJson(job));
        SharedPrefs.putString("PHOTO_PARAM_PHOTO_TYPE_KEY", "B_AUTO_PHOTO");
        MainActivity home = open(MainActivity.class);
        assertTrue(showsText(home.findViewById(R.id.cdlayout_snack), str(R.string.has_working_task_tip)));
    }

    @Test
    public void leavingWhileShootingAsksAndOnlyConfirmLeaves() {
        connectHandle();
        BPhotoActivity activity = open(BPhotoActivity.class);
        click(activity, R.id.btn_shutter);
        toolbarBack(activity);
        // A second back press while the question is showing must not stack a second confirm
        // dialog. Hence the count over all fragments carrying the tag.
        toolbarBack(activity);
        int asked = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            asked += CONFIRM.equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, asked);
        View ask = dialog(activity, CONFIRM);
        assertEquals(str(R.string.exist_b_auto_photoing_tip), text(ask, R.id.txt_msg));
        press(ask, R.id.btn_cancel);
        // Cancel keeps the screen open, and only OK finishes it.
        assertFalse(activity.isFinishing());
        toolbarBack(activity);
        press(dialog(activity, CONFIRM), R.id.btn_ok);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Timed automatic shooting screen. Three cyclic wheels pick hours, minutes and seconds, and the
 * shutter sends the total duration to the device. A CountdownController then drives the progress
 * bar and countdown text until onFinish unlocks the screen. While a run is active, photoState is
 * stored in PhotoParamManager, so a recreated view can find a running session of this type and
 * continue the countdown from the time elapsed since its start. startAutoShoot and stopAutoShoot
 * lock and unlock the shutter, mode buttons and wheels together, and both report the change
 * through shootingListener.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.param.AutoPhotoParam;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.ui.dialog.ConfirmDialog;
import cn.com.melvonor.handle.view.CountdownController;

/**
 * 手持B拍张自动拍照
 */
public class PhotoAutoFragment extends BPhotoBaseFragment implements View.OnClickListener, ConfirmDialog.ConfirmListener, CountdownController.ProgressListener {

    /**
     * The change listeners below write into photoState, which is assigned only later in onCreateView;
     * setCurrentItem runs after that assignment, so the listeners find it non-null.
     */
    private WheelView hourWheel, minuteWheel, secondWheel;
    private NumberProgressBar progressBar;
    private TextView timerText;
    private CountdownController countDownTimer;
    private Button shutterButton;
    /**
     * Snapshot of the wheel total taken on a shutter click. startAutoShoot reads it, including
     * when the start comes later from the confirm dialog.
     */
    private long totalSeconds;
    private Button proButton, autoButton;
    /**
     * Either a fresh param holding the defaults, or the object returned by
     * PhotoParamManager.getParam() when resuming. The wheel listeners write the chosen time into
     * it.
     */
    private AutoPhotoParam photoState;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.B_AUTO_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_b_photo_auto, container, false);
        // Reports idle first. The resume branch below reports shooting again if a matching session
        // is still running.
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
        autoButton = (Button) v.findViewById(R.id.bt_auto);
        autoButton.setOnClickListener(clickListener);
        autoButton.setSelected(true);
        proButton = (Button) v.findViewById(R.id.bt_pro);
        proButton.setOnClickListener(clickListener);
        hourWheel = (WheelView) v.findViewById(R.id.wv_hour);
        // The range is 0-23 here and 0-59 for minutes and seconds, starting at 0, so a wheel's
        // item index equals its value. getTotalSeconds relies on this.
        hourWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
        hourWheel.setCyclic(true);
        hourWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                photoState.setHour(newValue);
            }
        });

        minuteWheel = (WheelView) v.findViewById(R.id.wv_minute);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        minuteWheel.setCyclic(true);
        minuteWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                photoState.setMinute(newValue);
            }
        });

        secondWheel = (WheelView) v.findViewById(R.id.wv_second);
        secondWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        secondWheel.setCyclic(true);
        secondWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                photoState.setSecond(newValue);
            }
        });

        progressBar = (NumberProgressBar) v.findViewById(R.id.npb_spend_time_percent);
        progressBar.setProgress(0);

        timerText = (TextView) v.findViewById(R.id.txt_down_timer);

        countDownTimer = new CountdownController();
        countDownTimer.setProgressListener(this);
        countDownTimer.setIntervalSeconds(1);
        countDownTimer.setTextView(timerText);
        countDownTimer.setShowHours(true);


        shutterButton = (Button) v.findViewById(R.id.btn_shutter);
        shutterButton.setOnClickListener(this);

        photoState = new AutoPhotoParam();
        // Resume only when a run is flagged and the stored param is of this screen's type.
        // Short-circuiting means getParam() is not read when the flag is false.
        if (PhotoParamManager.photoing && PhotoParamManager.isPhotoing() && PhotoParamManager.getParam().getPhotoType().equals(PhotoType.B_AUTO_PHOTO)) {
            photoState = (AutoPhotoParam) PhotoParamManager.getParam();
            // Whole seconds since the stored start time, truncated. For example, a start 90 500 ms
            // ago gives 90, so the countdown continues at 90 s elapsed instead of restarting.
            long pastTime = (new Date().getTime() - photoState.getStartTime().getTime()) / 1000;
            shutterButton.setClickable(false);
            shutterButton.setSelected(true);
            autoButton.setClickable(false);
            proButton.setClickable(false);
            hourWheel.setEnabled(false);
            minuteWheel.setEnabled(false);
            secondWheel.setEnabled(false);
            timerText.setVisibility(View.VISIBLE);
            // On resume the total comes from the stored param, not from the wheels or
            // totalSeconds.
            countDownTimer.setTotalTimeInSeconds(photoState.getDuration());
            countDownTimer.setElapsedSeconds(pastTime);
            countDownTimer.start();
            if (shootingListener != null) {
                shootingListener.onShootingChanged(true);
            }
        } else {
            // Default time 0:00:31, that is, 31 seconds in total.
            photoState.setHour(0);
            photoState.setMinute(0);
            photoState.setSecond(31);
        }
        // The wheels show the resumed time or the default, and that time becomes the source for
        // the next shutter click.
        hourWheel.setCurrentItem(photoState.getHour());
        minuteWheel.setCurrentItem(photoState.getMinute());
        secondWheel.setCurrentItem(photoState.getSecond());
        return v;
    }

    @Override
    public void onConfirm() {
        // Reached only after the user accepts the long-duration warning. totalSeconds was already
        // captured by the click.
        startAutoShoot();
    }

    /**
     * Declining the warning sends nothing and leaves the screen unlocked.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onProgress(int tag, int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onFinish(int tag) {
        // The end of the countdown unlocks the controls and clears the stored param, so a
        // recreated view starts idle.
        stopAutoShoot();
    }

    @Override
    public void onClick(View v) {
        Log.d("BPhotoAutoFragment", "-onClick-");
        switch (v.getId()) {
            case R.id.btn_shutter:
                // Nothing happens without a device connection. A selected shutter marks a running
                // session, so further clicks are ignored.
                if (bleManager.ensureConnected()) {
                    totalSeconds = getTotalSeconds();
                    if (!shutterButton.isSelected()) {
                        // Runs of 5 hours (18 000 s) or more need confirmation. For example,
                        // 5:00:00 gives 18 000 and asks first, while 4:59:59 gives 17 999 and
                        // starts at once.
                        if (totalSeconds >= 5 * 3600) {
                            dialog.showConfirmDialog(getString(R.string.b_auto_danger_title), getString(R.string.b_auto_danger_tip), false, 0, this);
                        } else {
                            startAutoShoot();
                        }
                    }
                }
                break;
        }
    }

    private void startAutoShoot() {
        Log.d("BPhotoAutoFragment", "-startShutter-");
        shutterButton.setClickable(false);
        shutterButton.setSelected(true);
        autoButton.setClickable(false);
        proButton.setClickable(false);
        hourWheel.setEnabled(false);
        minuteWheel.setEnabled(false);
        secondWheel.setEnabled(false);
        timerText.setVisibility(View.VISIBLE);
        // Interval, text view and hour display are set again so the controller matches its
        // onCreateView setup before each run.
        countDownTimer.setTotalTimeInSeconds(totalSeconds);
        countDownTimer.setIntervalSeconds(1);
        countDownTimer.setTextView(timerText);
        countDownTimer.setShowHours(true);
        countDownTimer.start();
        // Command C with "3", the duration in seconds, "0", and "1" if autofocus is enabled or "2"
        // otherwise.
        CommandSender.sendNext(CommandType.C, "3", String.valueOf(totalSeconds), "0", isAutoFocusEnabled() ? "1" : "2");

        // Storing photoState lets onCreateView detect this running session later and resume it.
        PhotoParamManager.setParam(photoState);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(true);
        }
    }

    private void stopAutoShoot() {
        shutterButton.setClickable(true);
        shutterButton.setSelected(false);
        autoButton.setClickable(true);
        proButton.setClickable(true);
        hourWheel.setEnabled(true);
        minuteWheel.setEnabled(true);
        secondWheel.setEnabled(true);

        // Clearing the param stops a recreated view from resuming a finished run.
        PhotoParamManager.setParam(null);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    private long getTotalSeconds() {
        // For example, 1 h 2 m 3 s gives (1*60+2)*60+3 = 3723. The product is computed in int,
        // with a maximum of 23:59:59 = 86 399, then widened to long.
        return (hourWheel.getCurrentItem()*60+minuteWheel.getCurrentItem())*60+secondWheel.getCurrentItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Only the countdown is paused. No stop command is sent and PhotoParamManager keeps
            // its state.
            countDownTimer.pause();
        }
    }
}

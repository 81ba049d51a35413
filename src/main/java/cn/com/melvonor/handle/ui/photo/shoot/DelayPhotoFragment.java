/*
 * Interval shooting screen. Four wheels set the start day, hour, minute and second, and two
 * dialogs set the exposure time, the interval and the shot count, all held in one DelayPhotoParam.
 * The shutter checks these values and sends a single D command. It then stores the param in
 * PhotoParamManager and starts a one-second Timer countdown. Each tick runs on the UI thread,
 * moves elapsedSeconds forward and shows the time to start, the exposure or interval time left,
 * and the progress. When a running delay job is stored and the photoing flag is set, onCreateView
 * restores that param and resumes the countdown from its saved start time.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.param.DelayPhotoParam;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.ui.dialog.DelaySettingDialog;
import cn.com.melvonor.handle.ui.dialog.HourMinuteDialog;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 延时摄影
 */
public class DelayPhotoFragment extends BasePhotoFragment {

    /**
     * The job being edited or run. onCreateView sets it, either restored or fresh, and the wheel
     * listeners and dialog confirmations then change it in place.
     */
    private DelayPhotoParam config;

    /**
     * Created in onCreateView, cancelled and cleared in onDestroy(); startCountdown makes a new one if it
     * is null.
     */
    private Timer             timer;
    // 倒计时任务
    private CountdownTask     countdownTask;
    // 显示倒计时的文字TextView
    private TextView          countdownText;
    // 已过去的秒数（负值表示距离开始时间还有x秒）
    private long              elapsedSeconds;
    // 开始日期
    private WheelView         dayWheel;
    // 开始日期
    private Integer[]         dayOptions  = new Integer[2];
    /**
     * The hour, minute and second wheels use NumericWheelAdapter starting at 0, so an item index
     * equals the value it shows. Both getCurrentItem and setCurrentItem therefore work directly in
     * hours, minutes or seconds.
     */
    private WheelView         hourWheel;
    private WheelView         minuteWheel;
    private WheelView         secondWheel;
    /**
     * These two rows are turned off, together with the shutter and the wheels, by disableControls
     * while a countdown runs.
     */
    private View              llayoutDelaySetting;
    private View              llayoutExposureTime;
    private Button            btnShutter;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.DELAY_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delay_photo, container, false);
        // The screen starts in the idle state. The restore branch below may switch it to shooting.
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }

        // 初始化拍摄开始时间为当前时间加1分钟
        Calendar oneMinuteLater = Calendar.getInstance();
        oneMinuteLater.add(Calendar.MINUTE, 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        dayWheel = (WheelView) view.findViewById(R.id.wv_day);
        hourWheel = (WheelView) view.findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) view.findViewById(R.id.wv_minute);
        secondWheel = (WheelView) view.findViewById(R.id.wv_second);

        // 初始化第一个开始日期为当前日期
        dayOptions[0] = oneMinuteLater.get(Calendar.DATE);
        // Index 1 is tomorrow's day of month. Near midnight both options can hold the same day: at
        // 23:59:30 on 31 January, one minute later and tomorrow both fall on day 1.
        dayOptions[1] = tomorrow.get(Calendar.DATE);

        countdownText = (TextView) view.findViewById(R.id.txt_job_desc);
        final TextView txtExpTime = (TextView) view.findViewById(R.id.txt_exposure_time);
        llayoutExposureTime = view.findViewById(R.id.llayout_exposure_time);

        llayoutExposureTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming writes hours, minutes and seconds into config and refreshes the
                // label. Cancelling leaves config as it was.
                dialog.showHourMinuteDialog(getString(R.string.title_set_expose_time), config.getExposureHour(), config.getExposureMinute(),
                        config.getExposureSecond(), true, new HourMinuteDialog.HourMinuteListener() {
                            @Override
                            public void onConfirm(int h, int m, int s) {
                                config.setExposureHour(h);
                                config.setExposureMinute(m);
                                config.setExposureSecond(s);
                                txtExpTime.setText(String.format(getString(R.string.expose_time_format), h, m, s));
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
        final TextView txtDelaySetting = (TextView) view.findViewById(R.id.txt_delay_setting);
        llayoutDelaySetting = view.findViewById(R.id.llayout_delay_setting);
        llayoutDelaySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same pattern as the exposure row, except that this dialog also returns the
                // shot count.
                dialog.showDelaySettingDialog(getString(R.string.title_photo_setting), config.getIntervalHour(), config.getIntervalMinute(),
                        config.getIntervalSecond(), config.getPicNum(), true, new DelaySettingDialog.DelaySettingListener() {
                            @Override
                            public void onConfirm(int h, int m, int s, int num) {
                                config.setIntervalHour(h);
                                config.setIntervalMinute(m);
                                config.setIntervalSecond(s);
                                config.setPicNum(num);
                                txtDelaySetting.setText(String.format(getString(R.string.photo_setting_format), h, m, s, num));
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });

        btnShutter = (Button) view.findViewById(R.id.btn_shutter);
        btnShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a shot count of zero, then an all-zero interval, then the
                // BLE connection. Nothing is sent unless all three pass.
                if (config.getPicNum() == 0) {
                    showSnackbar(getString(R.string.photo_num_must_greater_than_zero), Snackbar.LENGTH_LONG).show();
                } else {
                    if (config.getIntervalHour() == 0 && config.getIntervalMinute() == 0 && config.getIntervalSecond() == 0) {
                        showSnackbar(getString(R.string.interval_time_must_greater_than_zero), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (bleManager.ensureConnected()) {
                            long secondsToStart = secondsUntilStart();
                            // A negative value means the chosen start has already passed. The
                            // wheels jump to now and the job is sent to begin 5 seconds later.
                            // Adding 5 to the stored start second keeps the saved start in line
                            // with that delay, so a later restore computes the same start.
                            if (secondsToStart < 0) {
                                // 如果开始时间早于当前时间，则开始时间被修改为当前时间5秒后
                                showSnackbar(getString(R.string.start_time_change_2_current_time), Snackbar.LENGTH_SHORT).show();
                                syncWheelsToNow();
                                secondsToStart = 5;
                                config.setStartSecond(config.getStartSecond() + 5);
                            }

                            // Arguments go in this order: exposure duration, shot count, interval
                            // duration, seconds to start, and the autofocus flag.
                            CommandSender.sendNext(CommandType.D,
                                    String.valueOf(config.getExposureDuration()),
                                    String.valueOf(config.getPicNum()),
                                    String.valueOf(config.getIntervalDuration()),
                                    String.valueOf(secondsToStart),
                                    isAutoFocusEnabled() ? "1" : "2");
                            // The counter starts negative and reaches zero at the start time. For
                            // example, secondsToStart 5 gives -5, and the first tick shows 4.
                            elapsedSeconds = -secondsToStart;
                            startCountdown();
                            // Storing config here is what lets a recreated fragment find the job
                            // in the restore branch below.
                            PhotoParamManager.setParam(config);
                            if (shootingListener != null) {
                                shootingListener.onShootingChanged(true);
                            }
                        }
                    }
                }
            }
        });

        // Resumes only when the photoing flag is set, the manager reports a job in progress, and
        // that job is a delay job. Any other case builds a fresh config whose start is one minute
        // from now.
        if (PhotoParamManager.photoing && PhotoParamManager.isPhotoing() &&
                PhotoParamManager.getParam().getPhotoType().equals(PhotoType.DELAY_PHOTO)) {
            // 如果存在正在运行中的作业，则恢复之前的拍摄配置
            config = (DelayPhotoParam) PhotoParamManager.getParam();
            Log.d("DelayPhotoFragment", config.toString());
            // Rebuilds the start on the current month and year from the stored day, hour, minute
            // and second; tomorrow's day in the next month is rebuilt in that month.
            Calendar startCal = Calendar.getInstance();
            if (config.getStartDay() == tomorrow.get(Calendar.DATE) && tomorrow.get(Calendar.MONTH) != startCal.get(Calendar.MONTH)) {
                startCal.add(Calendar.MONTH, 1);
            }
            startCal.set(Calendar.DATE, config.getStartDay());
            startCal.set(Calendar.HOUR_OF_DAY, config.getStartHour());
            startCal.set(Calendar.MINUTE, config.getStartMinute());
            startCal.set(Calendar.SECOND, config.getStartSecond());
            Log.d("DelayPhotoFragment", "startTime:" + startCal.getTime().toLocaleString());
            // The result is seconds from now until the start. It becomes negative once the start
            // has passed, so negating it gives the seconds already into the job. For example, a
            // start 30 s ago gives elapsed -30 and elapsedSeconds 30, and the countdown picks up
            // mid-cycle.
            long elapsed = (startCal.getTime().getTime() - new Date().getTime()) / 1000;
            Log.d("DelayPhotoFragment", "nowTime:" + new Date().toLocaleString());
            Log.d("DelayPhotoFragment", String.format("(%d - %d)/1000 = %d ", startCal.getTime().getTime(), new Date().getTime(), elapsed));
            elapsedSeconds = -elapsed;
            startCountdown();
            if (shootingListener != null) {
                shootingListener.onShootingChanged(true);
            }
        } else {
            // 新建拍摄配置
            config = new DelayPhotoParam();
            config.setStartDay(dayOptions[0]);
            config.setStartHour(oneMinuteLater.get(Calendar.HOUR_OF_DAY));
            config.setStartMinute(oneMinuteLater.get(Calendar.MINUTE));
            config.setStartSecond(oneMinuteLater.get(Calendar.SECOND));

            config.setExposureHour(0);
            config.setExposureMinute(0);
            config.setExposureSecond(0);

            config.setIntervalHour(0);
            config.setIntervalMinute(0);
            config.setIntervalSecond(0);

            config.setPicNum(0);
        }

        ArrayWheelAdapter<Integer> dayWheelAdapter = new ArrayWheelAdapter<Integer>(getActivity(), dayOptions);
        dayWheel.setViewAdapter(dayWheelAdapter);
        dayWheel.setCyclic(false);
        // A restored start day may match neither option. In that case one option is replaced: a
        // day later than option 0 goes into slot 1, otherwise it goes into slot 0. For example, a
        // stored day 15 with options {16, 17} gives options {15, 17}, and index 0 is selected.
        if (config.getStartDay() == dayOptions[0]) {
            dayWheel.setCurrentItem(0);
        } else {
            if (config.getStartDay() == dayOptions[1]) {
                dayWheel.setCurrentItem(1);
            } else {
                if (config.getStartDay() > dayOptions[0]) {
                    dayOptions[1] = config.getStartDay();
                    dayWheel.setCurrentItem(1);
                } else {
                    dayOptions[0] = config.getStartDay();
                    dayWheel.setCurrentItem(0);
                }
            }
        }
        dayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                // The day wheel maps its index through dayOptions. The other wheels store their
                // index directly, because index equals value.
                config.setStartDay(dayOptions[newIndex]);
            }
        });

        hourWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(config.getStartHour());
        hourWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                config.setStartHour(newIndex);
            }
        });

        minuteWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(config.getStartMinute());
        minuteWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                config.setStartMinute(newIndex);
            }
        });

        secondWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        secondWheel.setCyclic(true);
        secondWheel.setCurrentItem(config.getStartSecond());
        secondWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheelView, int oldIndex, int newIndex) {
                config.setStartSecond(newIndex);
            }
        });

        txtExpTime.setText(String.format(getString(R.string.expose_time_format), config.getExposureHour(), config.getExposureMinute(), config.getExposureSecond()));

        txtDelaySetting.setText(String.format(getString(R.string.photo_setting_format), config.getIntervalHour(),
                config.getIntervalMinute(), config.getIntervalSecond(), config.getPicNum()));

        // onDestroy cancels the timer and sets it to null. startCountdown also creates one when
        // needed.
        if (timer == null) {
            timer = new Timer();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DelayPhotoFragment", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DelayPhotoFragment", "onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DelayPhotoFragment", "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DelayPhotoFragment", "onPause");
    }

    /**
     * A cancelled Timer cannot take new tasks, so both references are cleared. A later
     * startCountdown can then create a new Timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 距离开始时间的秒数
    private long secondsUntilStart() {
        // Built from the wheel positions on the current month and year, or on the next month when
        // the day is before today's (tomorrow in the next month). Integer division truncates
        // toward zero. A start at 10:00:05 with now at 10:00:00.400 gives 4600 / 1000 = 4. The
        // result is negative when the start has passed.
        Calendar startTime = Calendar.getInstance();
        if (dayOptions[dayWheel.getCurrentItem()] < startTime.get(Calendar.DAY_OF_MONTH)) {
            startTime.add(Calendar.MONTH, 1);
        }
        startTime.set(Calendar.DAY_OF_MONTH, dayOptions[dayWheel.getCurrentItem()]);
        startTime.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        startTime.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
        startTime.set(Calendar.SECOND, secondWheel.getCurrentItem());
        Calendar nowTime = Calendar.getInstance();
        return (startTime.getTimeInMillis() - nowTime.getTimeInMillis()) / 1000;
    }

    /**
     * Moves the wheels and config to the current moment. Day index 0 is selected when today
     * matches option 0, otherwise index 1 whatever day it holds. The config day is always set to
     * today's date.
     */
    private void syncWheelsToNow() {
        Calendar nowTime = Calendar.getInstance();
        int h = nowTime.get(Calendar.HOUR_OF_DAY);
        int m = nowTime.get(Calendar.MINUTE);
        int dom = nowTime.get(Calendar.DAY_OF_MONTH);
        int s = nowTime.get(Calendar.SECOND);
        if (dom == dayOptions[0]) {
            dayWheel.setCurrentItem(0);
        } else {
            dayWheel.setCurrentItem(1);
        }
        hourWheel.setCurrentItem(h);
        minuteWheel.setCurrentItem(m);
        secondWheel.setCurrentItem(s);

        // 以当前时间作为开始拍摄的时间
        config.setStartDay(dom);
        config.setStartHour(h);
        config.setStartMinute(m);
        config.setStartSecond(s);
    }

    // 开始倒计时
    private void startCountdown() {
        // 拍照任务开始
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownText.setVisibility(View.VISIBLE);
        disableControls();
        if (timer == null) {
            timer = new Timer();
        }
        countdownTask = new CountdownTask();
        // The first tick runs at once and then once per 1000 ms. Timer.schedule uses fixed-delay
        // timing, so elapsedSeconds counts ticks rather than reading the clock, and it can drift
        // after delays.
        timer.schedule(countdownTask, 0, 1000);
    }

    // 停止倒计时
    private void stopCountdown() {
        // The Timer itself is kept so a new job can schedule on it. Listeners hear that shooting
        // stopped.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownText.setVisibility(View.GONE);
        enableControls();
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    // 倒计时任务执行时，禁用所有按钮和Wheel
    private void disableControls() {
        // Marking the shutter selected and unclickable blocks a second start. Wheels and rows are
        // locked too, so the running config cannot change mid-job.
        btnShutter.setSelected(true);
        btnShutter.setClickable(false);
        dayWheel.setEnabled(false);
        hourWheel.setEnabled(false);
        minuteWheel.setEnabled(false);
        secondWheel.setEnabled(false);
        llayoutExposureTime.setClickable(false);
        llayoutDelaySetting.setClickable(false);
    }

    // 倒计时任务执行完毕后，启用所有按钮和Wheel
    private void enableControls() {
        btnShutter.setSelected(false);
        btnShutter.setClickable(true);
        dayWheel.setEnabled(true);
        hourWheel.setEnabled(true);
        minuteWheel.setEnabled(true);
        secondWheel.setEnabled(true);
        llayoutExposureTime.setClickable(true);
        llayoutDelaySetting.setClickable(true);
    }

    /**
     * Each tick is posted to the UI thread, because Timer runs tasks on its own thread while this
     * code changes views and elapsedSeconds.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedSeconds++;
                    Log.d("DelayPhotoFragment", "hasConsumeSecond:" + elapsedSeconds);
                    // While the value is zero or below, the start has not come yet, and the text
                    // shows how many seconds remain.
                    if (elapsedSeconds <= 0) {
                        countdownText.setText(String.format("%s: %d %s", getString(R.string.when_to_start), -elapsedSeconds, getString(R.string.second_short)));
                    } else {
                        // One cycle is one exposure followed by one interval, and the code treats
                        // both durations as seconds. For example, exposure 3, interval 7 and 2
                        // shots give cycles of 10. Ticks 1 to 3 show exposing with 2, 1, 0 s left
                        // for shot 1/2. Ticks 4 to 9 show the interval counting 6 down to 1. Tick
                        // 10 shows interval 0 with 1/2. Tick 11 starts exposing 2/2. At tick 14,
                        // the interval after the last shot, the job finishes.
                        long duration = config.getExposureDuration() + config.getIntervalDuration();
                        // The number of whole cycles done so far, which is also the number of
                        // finished shots.
                        long finishPhotoNum = elapsedSeconds / duration;
                        if (finishPhotoNum >= config.getPicNum()) {
                            // 拍摄完成
                            countdownText.setText(getString(R.string.finish_photo));
                            stopCountdown();
                        } else {
                            // 计算当前秒所在的循环单元的经过时间
                            long mod = elapsedSeconds % duration;
                            // A remainder of zero falls on a cycle boundary: the interval has just
                            // run out and the next exposure has not started.
                            if (mod == 0) {
                                // 间隔时间剩余0秒
                                countdownText.setText(String.format("%s: 0 %s, %s: %d/%d", getString(R.string.in_interval),
                                        getString(R.string.second_short), getString(R.string.progress),
                                        finishPhotoNum, config.getPicNum()));
                            } else {
                                if (mod <= config.getExposureDuration()) {
                                    // 曝光倒计时
                                    countdownText.setText(String.format("%s: %d %s, %s: %d/%d", getString(R.string.in_expose),
                                            config.getExposureDuration() - mod, getString(R.string.second_short), getString(R.string.progress),
                                            finishPhotoNum + 1, config.getPicNum()));
                                } else {
                                    // An interval after the last exposure counts as finished, so
                                    // the final trailing interval is never counted down.
                                    if (mod > config.getExposureDuration()) {
                                        // 间隔倒计时
                                        if (finishPhotoNum + 1 >= config.getPicNum()) {
                                            // 拍摄完成
                                            countdownText.setText(getString(R.string.finish_photo));
                                            stopCountdown();
                                        } else {
                                            countdownText.setText(String.format("%s: %d %s, %s: %d/%d",
                                                    getString(R.string.in_interval), config.getIntervalDuration() - (mod - config.getExposureDuration()),
                                                    getString(R.string.second_short), getString(R.string.progress), finishPhotoNum + 1, config.getPicNum()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

}

/*
 * Burst-shooting screen with a start/stop shutter and an option to stop when a call comes in.
 * Starting sends the burst command, shows a 10-second countdown and clears PhotoParamManager. The
 * countdown's onFinish only restores the idle UI. stopBatch also sends a stop command, and it runs
 * both on a second shutter click and from the incoming-call receiver. The receiver is registered
 * in onCreateView and unregistered in onDestroy.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.view.CountdownController;

/**
 * 手持B拍连拍/手持B定时连拍
 */
public class PhotoBatchFragment extends BasePhotoFragment implements View.OnClickListener, CountdownController.ProgressListener {

    private Button shutterButton;
    private CountdownController countDownTimer;
    private CheckBox stopOnCallCheckBox;
    /**
     * The whole row toggles the check box. Both are made unclickable during a run so the choice
     * stays fixed until it ends.
     */
    private LinearLayout stopOnCallLayout;
    private TextView timerText;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.BATCH_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_batch_photo, container, false);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
        shutterButton = (Button) v.findViewById(R.id.btn_shutter);
        shutterButton.setOnClickListener(this);
        stopOnCallCheckBox = (CheckBox) v.findViewById(R.id.cb_stop_on_call);
        stopOnCallLayout = (LinearLayout) v.findViewById(R.id.llayout_stop_on_call);
        stopOnCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stopOnCallCheckBox.isChecked()) {
                    stopOnCallCheckBox.setChecked(false);
                } else {
                    stopOnCallCheckBox.setChecked(true);
                }
            }
        });
        timerText = (TextView) v.findViewById(R.id.txt_down_timer);
        countDownTimer = new CountdownController();
        countDownTimer.setTextView(timerText);
        countDownTimer.setProgressListener(this);

        // Incoming-call broadcast from this app; it is registered here and unregistered in onDestroy().
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.melvonor.handle.PHONE_INCOMING");
        // Registered on the host activity, so onDestroy unregisters through getActivity() as well.
        getActivity().registerReceiver(phoneReceiver, filter);

        return v;
    }

    @Override
    public void onProgress(int tag, int progress) {
    }

    @Override
    public void onFinish(int tag) {
        // When the 10-second countdown ends, the UI returns to idle without the stop command that
        // stopBatch sends.
        shutterButton.setSelected(false);
        stopOnCallLayout.setClickable(true);
        stopOnCallCheckBox.setClickable(true);
        timerText.setVisibility(View.GONE);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shutter:
                if (bleManager.ensureConnected()) {
                    // The selected state doubles as the running flag: a click on a selected
                    // shutter stops, otherwise it starts.
                    if (shutterButton.isSelected()) {
                        stopBatch();
                    } else {
                        shutterButton.setSelected(true);
                        stopOnCallLayout.setClickable(false);
                        stopOnCallCheckBox.setClickable(false);
                        // Command C with "4", "0", "0", and "1" if autofocus is enabled or "2"
                        // otherwise.
                        CommandSender.sendNext(CommandType.C, "4", "0", "0", isAutoFocusEnabled() ? "1" : "2");
                        timerText.setVisibility(View.VISIBLE);
                        countDownTimer.setTotalTimeInSeconds(10);
                        countDownTimer.setIntervalSeconds(1);
                        countDownTimer.start();
                        // No param is stored, so a recreated view always starts idle instead of
                        // resuming a burst.
                        PhotoParamManager.setParam(null);
                        if (shootingListener != null) {
                            shootingListener.onShootingChanged(true);
                        }
                    }
                }
                break;
        }
    }

    private void stopBatch() {
        shutterButton.setSelected(false);
        stopOnCallLayout.setClickable(true);
        stopOnCallCheckBox.setClickable(true);
        CommandSender.sendNext(CommandType.I, "2");
        countDownTimer.pause();
        timerText.setVisibility(View.GONE);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.com.melvonor.handle.PHONE_INCOMING".equals(intent.getAction())) {
                // Acts only when the option is checked. If no run is active, stopBatch still sends
                // the stop command and resets the idle UI.
                if (stopOnCallCheckBox.isChecked()) {
                    showSnackbar(getString(R.string.stop_on_phone), Snackbar.LENGTH_LONG).show();
                    stopBatch();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the view was never created, and then the receiver was never registered.
        if (countDownTimer != null) {
            countDownTimer.pause();
            getActivity().unregisterReceiver(phoneReceiver);
        }
    }
}

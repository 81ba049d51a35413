/*
 * Single-shot screen with an optional self-timer. A wheel picks a delay of 0, 1, 2, 3, 5 or 10
 * seconds. A zero delay sends one C command at once. Any other delay locks the controls and runs a
 * CountdownController, and its onFinish callback sends the same command, unlocks the controls and
 * clears the stored job param.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.view.CountdownController;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 单次拍摄
 */
public class SinglePhotoFragment extends BasePhotoFragment implements View.OnClickListener, CountdownController.ProgressListener {

    private WheelView         delayWheel;
    /**
     * Wheel items index into this array. The seconds come from the value, not the index: index 4
     * is 5 seconds.
     */
    private Integer[]         delayOptions   = {0, 1, 2, 3, 5, 10};
    private Button            shutterButton;
    private TextView          downTimerText;
    /**
     * Used only to take the shutter out of its selected state 300 ms after a shot.
     */
    private Handler           handler        = new Handler();
    private CountdownController downTimer;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.SINGLE_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_photo, container, false);
        // 倒计时时间候选Wheel
        delayWheel = (WheelView) view.findViewById(R.id.wv_delay);
        ArrayWheelAdapter<Integer> delayAdapter = new ArrayWheelAdapter<Integer>(getActivity(), delayOptions);
        delayWheel.setViewAdapter(delayAdapter);
        delayWheel.setCurrentItem(0); // 默认选择倒计时时间0
        delayWheel.setCyclic(false);
        // 快门按钮
        shutterButton = (Button) view.findViewById(R.id.btn_shutter);
        shutterButton.setOnClickListener(this);
        downTimerText = (TextView) view.findViewById(R.id.txt_down_timer);
        // This fragment is the progress listener, so the controller calls onFinish when the delay
        // runs out.
        downTimer = new CountdownController();
        downTimer.setTextView(downTimerText);
        downTimer.setProgressListener(this);
        return view;
    }

    @Override
    public void onFinish(int tag) {
        // The shutter shows as selected for 300 ms as visual feedback for the shot, then returns
        // to normal.
        shutterButton.setSelected(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shutterButton.setSelected(false);
            }
        }, 300);
        // The arguments are the same as the immediate shot in onClick, so a delayed shot sends an
        // identical command.
        CommandSender.sendNext(CommandType.C, "1", "0", "0", isAutoFocusEnabled() ? "1" : "2");
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
        downTimerText.setVisibility(View.GONE);
        delayWheel.setEnabled(true);
        shutterButton.setClickable(true);
        // Clears the stored job param once the shot is sent, just as the immediate path does.
        PhotoParamManager.setParam(null);
    }

    @Override
    public void onProgress(int tag, int progress) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shutter:
                if (bleManager.ensureConnected()) {
                    // Reads the chosen delay from the wheel. Shooting goes ahead only when the BLE
                    // connection check passes.
                    int delay = delayOptions[delayWheel.getCurrentItem()];
                    if (delay > 0) {
                        downTimerText.setVisibility(View.VISIBLE);
                        delayWheel.setEnabled(false);
                        shutterButton.setClickable(false);
                        // Counts the delay down in one-second steps. The wheel and shutter stay
                        // locked until onFinish unlocks them.
                        downTimer.setTotalTimeInSeconds(delay);
                        downTimer.setIntervalSeconds(1L);
                        downTimer.start();
                        if (shootingListener != null) {
                            shootingListener.onShootingChanged(true);
                        }
                    } else {
                        CommandSender.sendNext(CommandType.C, "1", "0", "0", isAutoFocusEnabled() ? "1" : "2");
                        PhotoParamManager.setParam(null);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downTimer != null) {
            // Pauses the controller when the fragment is destroyed.
            downTimer.pause();
        }
    }

}

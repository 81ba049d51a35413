/*
 * Open-ended pro shooting screen, timed by a CustomChronometer split into 5-minute sections. Each
 * tick sets the progress bar to the share of the current section that has elapsed. When a section
 * completes, a confirm dialog asks whether to continue: confirming resumes the next section, while
 * cancelling or letting it time out stops the run. The shutter toggles between startProShoot,
 * which only changes the UI and starts the chronometer, and stopProShoot, which also sends the
 * stop command and clears PhotoParamManager. onClick adds the start command and stores a
 * ProPhotoParam.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;

import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.param.ProPhotoParam;
import cn.com.melvonor.handle.ui.dialog.ConfirmDialog;
import cn.com.melvonor.handle.view.CustomChronometer;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class PhotoProFragment extends BPhotoBaseFragment implements View.OnClickListener, CustomChronometer.OnChronometerTickListener, ConfirmDialog.ConfirmListener, CustomChronometer.SectionCompleteListener {

    private Button shutterButton;
    private CustomChronometer chronometer;
    private NumberProgressBar progressBar;
    private Button proButton, autoButton;

    @Override
    public PhotoType getPhotoType() {
        return PhotoType.B_PRO_PHOTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_b_photo_pro, container, false);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
        autoButton = (Button) v.findViewById(R.id.bt_auto);
        autoButton.setOnClickListener(clickListener);
        proButton = (Button) v.findViewById(R.id.bt_pro);
        proButton.setOnClickListener(clickListener);
        proButton.setSelected(true);

        progressBar = (NumberProgressBar) v.findViewById(R.id.npb_spend_time_percent);
        progressBar.setProgress(0);

        chronometer = (CustomChronometer) v.findViewById(R.id.chronometer);
        chronometer.setOnChronometerTickListener(this);
        chronometer.setOnSectionTimeCompleteListener(this);
        // Section length of 300 000 ms, the same figure onChronometerTick divides by.
        chronometer.setSectionTotal(5 * 60 * 1000);

        shutterButton = (Button) v.findViewById(R.id.btn_shutter);
        shutterButton.setOnClickListener(this);

        // When recreated during a running pro session, only the UI and chronometer restart and no
        // command is resent. Because startProShoot sets the base to now, the displayed time starts
        // again from zero.
        if (PhotoParamManager.photoing && PhotoParamManager.isPhotoing() && PhotoType.B_PRO_PHOTO.equals(PhotoParamManager.getParam().getPhotoType())) {
            startProShoot();
        }
        return v;
    }

    @Override
    public void onConfirm() {
        // Confirming the prompt continues into the next 5-minute section.
        chronometer.resumeSection();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCancel() {
        // Declining the prompt ends the run, including the stop command sent to the device.
        stopProShoot();
        PhotoParamManager.setParam(null);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    @Override
    public void onTimeout() {
        // A prompt left unanswered ends the run the same way as declining.
        onCancel();
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Time since the current section began. For example, 150 000 ms gives 150 000*100/300 000
        // = 50.
        long time = SystemClock.elapsedRealtime() - ((CustomChronometer) chronometer).getTimeAtSectionStart();
        // percentage of the current 5-minute section
        int progress = (int) (time * 100 / 300000L);
        progressBar.setProgress(progress);
    }

    @Override
    public void onSectionComplete() {
        // This fragment is the listener, so the answer returns through onConfirm, onCancel or
        // onTimeout.
        dialog.showConfirmDialog(getString(R.string.b_pro_danger_title), getString(R.string.b_pro_danger_tip), false, 10, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_shutter:
                if (bleManager.ensureConnected()) {
                    if (shutterButton.isSelected()) {
                        stopProShoot();
                    } else {
                        // The UI starts first, then the start command is sent and the param that
                        // lets a recreated view resume is stored.
                        startProShoot();

                        // Command C with "2", "0", "0", and "1" if autofocus is enabled or "2"
                        // otherwise.
                        CommandSender.sendNext(CommandType.C, "2", "0", "0", isAutoFocusEnabled() ? "1" : "2");
                        PhotoParamManager.setParam(new ProPhotoParam());
                    }
                }
                break;
        }
    }

    private void startProShoot() {
        shutterButton.setSelected(true);
        autoButton.setClickable(false);
        proButton.setClickable(false);
        chronometer.setVisibility(View.VISIBLE);
        // The base is set to now so the display counts from zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        if (shootingListener != null) {
            shootingListener.onShootingChanged(true);
        }
    }

    private void stopProShoot() {
        shutterButton.setSelected(false);
        autoButton.setClickable(true);
        proButton.setClickable(true);
        chronometer.stop();
        CommandSender.sendNext(CommandType.I, "2");
        PhotoParamManager.setParam(null);
        if (shootingListener != null) {
            shootingListener.onShootingChanged(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chronometer != null) {
            // Pauses section timing on destroy without sending a stop command or clearing the
            // stored param.
            chronometer.pauseSection();
        }
    }
}

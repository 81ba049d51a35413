/*
 * Hosts the B photo flow and shows either an auto or a pro shooting fragment in the base
 * activity's content area. It picks the fragment from the saved photo state when the activity is
 * created, and again each time a mode is chosen. Each fragment gets this activity as its shooting
 * listener, so the recording flag that back navigation checks stays current.
 */
package cn.com.melvonor.handle.ui.photo.activity;

import android.os.Bundle;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.param.PhotoParamManager;
import cn.com.melvonor.handle.ui.photo.listener.ModeSelectListener;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoAutoFragment;
import cn.com.melvonor.handle.ui.photo.shoot.BasePhotoFragment;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoProFragment;

public class BPhotoActivity extends BasePhotoActivity implements BasePhotoFragment.ShootingListener, ModeSelectListener {
    @Override
    public void onShootingChanged(boolean recording) {
        // Copies the fragment's shooting state into the inherited flag, which decides whether
        // leaving the screen first asks for confirmation.
        this.recording = recording;
    }

    @Override
    public void onModeSelected(int mode) {
        // Mode 1 shows the auto fragment and mode 2 the pro fragment, each as a new instance that
        // replaces the current one; any other value leaves the screen unchanged.
        if (mode == 1) {
            PhotoAutoFragment autoFragment = new PhotoAutoFragment();
            autoFragment.setShootingListener(this);
            showFragment(autoFragment);
        } else if (mode == 2) {
            PhotoProFragment proFragment = new PhotoProFragment();
            proFragment.setShootingListener(this);
            showFragment(proFragment);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_activity_b_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a photo session is already running, the fragment matching the saved photo type is
        // restored, so returning to the screen shows the mode that is shooting.
        if (PhotoParamManager.isPhotoing()) {
            switch (PhotoParamManager.getParam().getPhotoType()) {
                case B_AUTO_PHOTO:
                    PhotoAutoFragment autoFragment = new PhotoAutoFragment();
                    autoFragment.setShootingListener(this);
                    showFragment(autoFragment);
                    break;
                case B_PRO_PHOTO:
                    PhotoProFragment proFragment = new PhotoProFragment();
                    proFragment.setShootingListener(this);
                    showFragment(proFragment);
                    break;
                // Any other saved type falls back to the auto fragment, the same as when no
                // session is running.
                default:
                    PhotoAutoFragment auto = new PhotoAutoFragment();
                    auto.setShootingListener(this);
                    showFragment(auto);
                    break;
            }
        } else {
            PhotoAutoFragment autoFragment = new PhotoAutoFragment();
            autoFragment.setShootingListener(this);
            showFragment(autoFragment);
        }
    }
}

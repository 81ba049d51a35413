/*
 * Screen for single shooting: it shows a single-photo fragment after the base layout is built. It
 * copies that fragment's shooting state into the inherited recording flag, which the base back
 * arrow checks.
 */
package cn.com.melvonor.handle.ui.photo.activity;

import android.os.Bundle;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.ui.photo.shoot.BasePhotoFragment;
import cn.com.melvonor.handle.ui.photo.shoot.SinglePhotoFragment;

public class SinglePhotoActivity extends BasePhotoActivity implements BasePhotoFragment.ShootingListener {
    @Override
    public void onShootingChanged(boolean recording) {
        this.recording = recording;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_activity_single_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed only after super.onCreate has inflated the layout that holds the content
        // container.
        SinglePhotoFragment singleFragment = new SinglePhotoFragment();
        singleFragment.setShootingListener(this);
        showFragment(singleFragment);
    }
}

/*
 * Screen for delayed shooting: it shows a delay fragment once the base layout exists. It records
 * that fragment's shooting state, so the base back arrow can ask for confirmation during a shoot.
 */
package cn.com.melvonor.handle.ui.photo.activity;

import android.os.Bundle;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.ui.photo.shoot.DelayPhotoFragment;
import cn.com.melvonor.handle.ui.photo.shoot.BasePhotoFragment;

public class DelayPhotoActivity extends BasePhotoActivity implements BasePhotoFragment.ShootingListener {
    @Override
    public void onShootingChanged(boolean recording) {
        this.recording = recording;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_activity_delay_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because showFragment needs the container from the base
        // layout.
        DelayPhotoFragment delayFragment = new DelayPhotoFragment();
        delayFragment.setShootingListener(this);
        showFragment(delayFragment);
    }
}

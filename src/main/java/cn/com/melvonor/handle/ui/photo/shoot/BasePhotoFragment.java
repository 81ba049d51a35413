/*
 * Base for the shooting screens. Each subclass reports its PhotoType, which onAttach hands to the
 * host, and it may tell a ShootingListener when a shot or job starts and ends. The host must be a
 * BasePhotoActivity, because onAttach and showSnackbar both cast getActivity() to it.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import cn.com.melvonor.base.BaseFragment;
import cn.com.melvonor.handle.model.PhotoType;
import cn.com.melvonor.handle.ui.photo.activity.BasePhotoActivity;

public abstract class BasePhotoFragment extends BaseFragment {

	protected ShootingListener shootingListener;

	// 返回拍摄类型
	public abstract PhotoType getPhotoType();

	protected boolean isAutoFocusEnabled() {
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reads the auto focus switch from the default shared preferences and gives false when it
        // was never set. The subclasses turn it into the flag "1" for on and "2" for off in their
        // commands.
        return sp.getBoolean("auto_focus_switch", false);
    }

    public Snackbar showSnackbar(CharSequence text, int duration) {
        return ((BasePhotoActivity) getActivity()).showSnackbar(text, duration);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BasePhotoActivity)getActivity()).setPhotoType(getPhotoType());
    }

    public void setShootingListener(ShootingListener listener) {
		this.shootingListener = listener;
	}

	/**
	 * 拍摄任务开始和拍摄完成时通知的回调接口
	 */
	public interface ShootingListener {
		void onShootingChanged(boolean isShooting);
	}

}

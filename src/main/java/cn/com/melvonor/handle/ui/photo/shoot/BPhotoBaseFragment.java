/*
 * Abstract base for the two B-mode photo screens, letting each switch between shooting modes. The
 * shared click listener sends mode 1 for the auto button and mode 2 for the pro button to the host
 * activity. onAttach requires that host to implement ModeSelectListener.
 */
package cn.com.melvonor.handle.ui.photo.shoot;

import android.content.Context;
import android.view.View;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.ui.photo.listener.ModeSelectListener;

public abstract class BPhotoBaseFragment extends BasePhotoFragment {
    private ModeSelectListener typeListener;

    /**
     * Subclasses attach this to their own bt_auto and bt_pro buttons. Any other view id falls
     * through with no effect.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_auto:
                    if (typeListener != null) {
                        typeListener.onModeSelected(1);
                    }
                    break;
                case R.id.bt_pro:
                    if (typeListener != null) {
                        typeListener.onModeSelected(2);
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ModeSelectListener) {
            typeListener = (ModeSelectListener) context;
        } else {
            // Attaching to a host without the interface fails at once, instead of clicks later
            // doing nothing.
            throw new RuntimeException(context.toString() + " must implement ModeSelectListener");
        }
    }
}

/*
 * Callback that tells a host which mode index the user chose.
 */
package cn.com.melvonor.handle.ui.photo.listener;

public interface ModeSelectListener {
    void onModeSelected(int modeIndex);
}

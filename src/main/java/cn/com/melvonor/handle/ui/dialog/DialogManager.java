/*
 * Shows each kind of bottom-sheet dialog through one FragmentManager, under a fixed tag for each
 * kind. Every show method works in the same order. It first commits a transaction that removes any
 * fragment found under its tag. It then builds the dialog through that class's newInstance factory
 * and shows it under the same tag. Because tags differ by kind, dialogs of different kinds can be
 * open together, as when the delay dialog opens its time picker.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogManager {

    /**
     * Supplied by the caller. Both the tag lookup and show() go through it, so only fragments in
     * this manager are found and replaced.
     */
    private FragmentManager fragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Removes a fragment already registered under tag. It is called before every show that uses
     * the same tag.
     */
    private void removeExistingDialog(String tag) {
        // The transaction is committed even when no fragment was found, in which case it is empty.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (null != fragment) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
    }

    public void showDelaySettingDialog(String title, int hour, int minute, int second,
                                       int photoNumber, boolean cancelable, DelaySettingDialog.DelaySettingListener listener) {
        // A separate tag for each kind means replacing one kind leaves other kinds in place, such
        // as the delay dialog staying open while its time picker is shown.
        String tag = "cn.com.melvonor.tag_delay_setting_dialog";
        removeExistingDialog(tag);
        DelaySettingDialog delaySettingDialog = DelaySettingDialog.newInstance(title, hour, minute, second,
                photoNumber, cancelable, listener);
        delaySettingDialog.show(fragmentManager, tag);
    }

    public void showHourMinuteDialog(String title, int hour, int minute, int second, boolean cancelable, HourMinuteDialog.HourMinuteListener listener) {
        String tag = "cn.com.melvonor.tag_hour_and_minute_dialog";
        removeExistingDialog(tag);
        HourMinuteDialog hourMinuteDialog = HourMinuteDialog.newInstance(title, hour, minute, second, cancelable, listener);
        hourMinuteDialog.show(fragmentManager, tag);
    }

    public void showInputDialog(String title, String content, String hint, int inputType, boolean cancelable, InputDialog.InputListener listener) {
        String tag = "cn.com.melvonor.tag_input_dialog";
        removeExistingDialog(tag);
        InputDialog inputDialog = InputDialog.newInstance(title, content, hint, inputType, cancelable, listener);
        inputDialog.show(fragmentManager, tag);
    }

    public void showConfirmDialog(String title, String message, boolean cancelable, int timeoutSeconds, ConfirmDialog.ConfirmListener listener) {
        String tag = "cn.com.melvonor.tag_confirm_dialog";
        removeExistingDialog(tag);
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, message, cancelable, timeoutSeconds, listener);
        confirmDialog.show(fragmentManager, tag);
    }

    /**
     * The actions are passed on unchanged. A null or empty array gives a sheet with no action
     * buttons added.
     */
    public void showSheetDialog(String title, String message, boolean cancelable, SheetDialog.SheetAction... actions) {
        String tag = "cn.com.melvonor.tag_sheet_dialog";
        removeExistingDialog(tag);
        SheetDialog dialog = SheetDialog.newInstance(title, message, cancelable, actions);
        dialog.show(fragmentManager, tag);
    }

    public void showSingleChoiceDialog(String title, String[] codes, String[] names, String selectedCode,
                                       boolean cancelable, SingleChoiceDialog.OnChoiceSelectedListener listener) {
        String tag = "cn.com.melvonor.tag_single_choice_dialog";
        removeExistingDialog(tag);
        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(title, codes,
                names, selectedCode, cancelable, listener);
        singleChoiceDialog.show(fragmentManager, tag);
    }
}

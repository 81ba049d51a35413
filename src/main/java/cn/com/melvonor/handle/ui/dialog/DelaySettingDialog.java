/*
 * A bottom-sheet dialog for choosing a delay and a photo count, which hands both back through
 * DelaySettingListener when OK is pressed. Two single-choice lists offer presets of 1, 3, 5 or 10
 * minutes and 1 or 3 photos, plus an "other" row in each. An "other" row opens a nested dialog
 * through a DialogManager for a custom time or count. Row taps and confirmed nested dialogs
 * overwrite the hour, minute, second and photoNumber fields, and OK sends their current values.
 * The rows checked on opening are derived from the values given to the factory.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.melvonor.handle.R;

/**
 * 设置延时和相关参数的对话框
 */
public class DelaySettingDialog extends BaseSheetDialogFragment {

    private String title;
    private DelaySettingListener listener;
    private int photoNumber;
    private int hour;
    private int minute;
    private int second;
    /**
     * Created lazily in onCreateView with the fragment manager this dialog is attached to. Both
     * "other" rows use it to show their nested dialogs.
     */
    private DialogManager dialogManager;

    public static DelaySettingDialog newInstance(String title, int hour, int minute, int second,
                                                 int photoNumber, boolean cancelable, DelaySettingListener listener) {
        DelaySettingDialog dialog = new DelaySettingDialog();
        dialog.title = title;
        dialog.hour = hour;
        dialog.minute = minute;
        dialog.second = second;
        dialog.photoNumber = photoNumber;
        dialog.cancelable = cancelable;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept when the view is recreated, so later nested dialogs go through the same manager.
        if (null == dialogManager) {
            dialogManager = new DialogManager(getFragmentManager());
        }
        View view = inflater.inflate(R.layout.dialog_delay_setting, container);

        ListView listView = (ListView) view.findViewById(R.id.list_interval_time);

        // The localized minute unit is appended to each number to label the preset rows.
        final String minuteStr = getString(R.string.minute);
        final String[] timeStrs = new String[]{
                "1" + minuteStr,
                "3" + minuteStr,
                "5" + minuteStr,
                "10" + minuteStr,
                getString(R.string.interval_time_other)
        };

        // The order of timeStrs must match the positions used by setItemChecked and by the click
        // handler below, with the custom row last at 4.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, timeStrs);
        listView.setAdapter(adapter);

        // A preset row is checked only when hour and second are 0 and minute is 1, 3, 5 or 10. Any
        // other value, e.g. 2 min 30 s, checks the custom row.
        if (0 == hour && 0 == second && (1 == minute || 3 == minute || 5 == minute || 10 == minute)) {
            if (1 == minute) {
                listView.setItemChecked(0, true);
            } else if (3 == minute) {
                listView.setItemChecked(1, true);
            } else if (5 == minute) {
                listView.setItemChecked(2, true);
            } else if (10 == minute) {
                listView.setItemChecked(3, true);
            }
        } else {
            listView.setItemChecked(4, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 to 3 set their preset minutes and zero the hour and second; tapping row 2
                // gives 0 h 5 min 0 s.
                if (0 == position) {
                    hour = 0;
                    minute = 1;
                    second = 0;
                } else if (1 == position) {
                    hour = 0;
                    minute = 3;
                    second = 0;
                } else if (2 == position) {
                    hour = 0;
                    minute = 5;
                    second = 0;
                } else if (3 == position) {
                    hour = 0;
                    minute = 10;
                    second = 0;
                } else if (4 == position) {
                    // Opens the time picker seeded with the current values. The fields change only
                    // if that picker is confirmed, so cancelling it keeps the previous time even
                    // though the custom row stays checked.
                    dialogManager.showHourMinuteDialog(getString(R.string.title_set_interval_time), hour,
                            minute, second, false, new HourMinuteDialog.HourMinuteListener() {

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm(int hour, int minute, int second) {
                                    // Qualified with the outer class because the callback's
                                    // parameters have the same names as the fields.
                                    DelaySettingDialog.this.hour = hour;
                                    DelaySettingDialog.this.minute = minute;
                                    DelaySettingDialog.this.second = second;
                                }
                            });
                }
            }
        });

        // 添加取消按钮的监听
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener)
                    listener.onCancel();
                dismiss();
            }
        });

        // 添加确定按钮的监听
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the fields as they are at this moment: the factory values, changed only by
                // later row taps or confirmed nested dialogs.
                if (null != listener)
                    listener.onConfirm(hour, minute, second, photoNumber);
                dismiss();
            }
        });

        ListView photoListView = (ListView) view.findViewById(R.id.list_photo_number);
        String[] photoNumberStrs = new String[]{
                "1" + getString(R.string.photo_unit),
                "3" + getString(R.string.photo_unit),
                getString(R.string.photo_number_other),
        };

        final ArrayAdapter<String> adapterPhoto = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, photoNumberStrs);
        photoListView.setAdapter(adapterPhoto);

        // Any count other than 1 or 3, such as 5, checks the custom row at position 2.
        if (1 == photoNumber)
            photoListView.setItemChecked(0, true);
        else if (3 == photoNumber)
            photoListView.setItemChecked(1, true);
        else
            photoListView.setItemChecked(2, true);


        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 and 1 set the count directly. The custom row opens a numeric input dialog
                // with an empty field and the current count in its hint.
                if (0 == position)
                    photoNumber = 1;
                else if (1 == position)
                    photoNumber = 3;
                else if (2 == position) {
                    dialogManager.showInputDialog(getString(R.string.title_photo_number), "",
                            "当前 " + String.valueOf(photoNumber) + " 张", InputType.TYPE_CLASS_NUMBER, false, new InputDialog.InputListener() {

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm(String content) {
                                    // A count too long for an int also leaves it unchanged.
                                    if (!TextUtils.isEmpty(content))
                                        try {
                                            // Empty text is skipped before parsing, and any text
                                            // that fails to parse is dropped by the empty catch,
                                            // so the count only changes on a valid integer like
                                            // "12".
                                            photoNumber = Integer.valueOf(content);
                                        } catch (NumberFormatException e) {
                                        }
                                }
                            });
                }

            }
        });


        // Same sheet setup as the other dialogs: full width, content height, anchored at the
        // bottom.
        setCancelable(cancelable);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        return view;
    }

    /**
     * onConfirm carries the chosen delay as hour, minute and second together with the photo count.
     * onCancel carries no values.
     */
    public interface DelaySettingListener {
        void onConfirm(int hour, int minute, int second, int photoNumber);

        void onCancel();
    }
}

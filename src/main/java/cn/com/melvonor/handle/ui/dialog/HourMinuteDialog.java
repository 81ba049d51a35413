/*
 * A bottom-sheet time picker with three cyclic wheels: hours 0 to 23, minutes 0 to 59 and seconds
 * 0 to 59, seeded from the values given to the factory. OK reads the wheels' current positions and
 * passes them to HourMinuteListener, while Cancel only notifies. Each numeric adapter starts at 0,
 * so a wheel's item index equals the number it shows. That is why values go in and come out with
 * no conversion.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.melvonor.handle.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 选择时、分、秒
 */
public class HourMinuteDialog extends BaseSheetDialogFragment {

    private String title;
    private HourMinuteListener listener;
    private int hour;
    private int minute;
    private int second;

    public static HourMinuteDialog newInstance(String title, int hour, int minute, int second,
                                               boolean cancelable, HourMinuteListener listener) {
        HourMinuteDialog dialog = new HourMinuteDialog();
        dialog.title = title;
        dialog.hour = hour;
        dialog.minute = minute;
        dialog.second = second;
        dialog.cancelable = cancelable;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_hour_minute_second, container);

        final WheelView hourWheel = (WheelView) view.findViewById(R.id.wv_hour);
        // The range starts at 0, so the hour is used directly as the item index; an hour of 5
        // selects the item showing 5.
        hourWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 23));
        // Cyclic wheels wrap around, so scrolling past 23 continues at 0.
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(hour);

        final WheelView minuteWheel = (WheelView) view.findViewById(R.id.wv_minute);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(minute);

        final WheelView secondWheel = (WheelView) view.findViewById(R.id.wv_second);
        secondWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59));
        secondWheel.setCyclic(true);
        secondWheel.setCurrentItem(second);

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
                // Values are read from the wheels at click time, not from the fields, so the
                // fields only set the starting positions.
                if (null != listener)
                    listener.onConfirm(hourWheel.getCurrentItem(),
                            minuteWheel.getCurrentItem(), secondWheel.getCurrentItem());
                dismiss();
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
     * onConfirm receives wheel indexes, so hour is within 0 to 23 and minute and second within 0
     * to 59.
     */
    public interface HourMinuteListener {
        void onConfirm(int hour, int minute, int second);

        void onCancel();
    }
}

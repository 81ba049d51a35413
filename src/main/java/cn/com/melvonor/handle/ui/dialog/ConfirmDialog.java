/*
 * A bottom-sheet confirmation dialog that shows a message with OK and Cancel buttons and can close
 * itself after a countdown. The factory copies the message, cancelable flag, timeout and listener
 * into fields. onCreateView wires the buttons and, for a positive timeout, starts a
 * CountdownController that drives the timer text view. Confirm, cancel and timeout each call their
 * listener method before dismissing, and onDestroyView pauses the countdown.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.view.CountdownController;

public class ConfirmDialog extends BaseSheetDialogFragment {

    private String title;
    private String message;
    private ConfirmListener listener;
    /**
     * Zero or a negative value leaves the countdown off and its row untouched. A positive value is
     * counted down in one-second steps.
     */
    private int timeoutSeconds;
    private CountdownController controller;

    /**
     * Sets fields directly on a new instance; DialogManager.showConfirmDialog calls this just
     * before show().
     */
    public static ConfirmDialog newInstance(String title, String message, boolean cancelable, int timeoutSeconds, ConfirmListener listener) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelable = cancelable;
        dialog.timeoutSeconds = timeoutSeconds;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container);
        TextView txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        txtMsg.setText(message);
        // Each button notifies the listener first, if one is set, then calls dismiss(). A null listener
        // is allowed.
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        // Counts down from timeoutSeconds in one-second steps. When it finishes, the listener gets
        // onTimeout before dismiss() runs.
        if (timeoutSeconds > 0) {
            // The countdown row is made visible only here, so with no timeout it keeps whatever
            // visibility the layout gives it.
            view.findViewById(R.id.llayout_anticlockwise).setVisibility(View.VISIBLE);
            TextView textView = (TextView) view.findViewById(R.id.txt_down_timer);
            controller = new CountdownController();
            controller.setTextView(textView);
            controller.setTotalTimeInSeconds(timeoutSeconds);
            controller.setIntervalSeconds(1L);
            controller.setProgressListener(new CountdownController.ProgressListener() {

                @Override
                public void onProgress(int tag, int progress) {
                }

                @Override
                public void onFinish(int tag) {
                    if (null != listener) {
                        listener.onTimeout();
                    }
                    dismiss();
                }
            });
            controller.start();
        }
        // Applied on each view creation, so the factory's flag decides whether back presses and
        // outside touches close the dialog.
        setCancelable(cancelable);
        // Full width, content height and bottom gravity make the window appear as a sheet along
        // the bottom edge.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        return view;
    }

    /**
     * A dialog answered or closed stops its countdown, so it never times out.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != controller) {
            controller.pause();
        }
    }

    /**
     * One callback for each way the dialog can end. Each one is invoked just before dismiss().
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();

        void onTimeout();
    }
}

/*
 * An action sheet that shows a message with caller-supplied action buttons and a Cancel button.
 * onCreateView adds one Button per SheetAction, in array order, to a LinearLayout and labels it
 * with getLabel(). Clicking a button runs that action's perform() and then dismisses the sheet.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.melvonor.handle.R;

public class SheetDialog extends BaseSheetDialogFragment {

    private String title;
    private String message;
    /**
     * May be null or empty, in which case no action buttons are added.
     */
    private SheetAction[] actions;

    public static SheetDialog newInstance(String title, String message, boolean cancelable, SheetAction... actions) {
        SheetDialog dialog = new SheetDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelable = cancelable;
        dialog.actions = actions;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sheet_view, container);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_msg);
        txtTitle.setText(message);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        // Cancel only calls dismiss(). No action is performed.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (null != actions && actions.length > 0) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llayout_buttons);
            for (final SheetAction action : actions) {
                // The buttons are built in code, so they are created again whenever the view is.
                Button btn = new Button(getActivity());
                btn.setText(action.getLabel());
                // addView gives the button LinearLayout.LayoutParams, which the next line relies
                // on when it casts them to set 8-pixel top and bottom margins. The margins must be
                // set after this call.
                linearLayout.addView(btn);
                ((LinearLayout.LayoutParams) btn.getLayoutParams()).setMargins(0, 8, 0, 8);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action runs before dismiss(). Each click handler holds its own action from
                        // the loop.
                        action.perform();
                        dismiss();
                    }
                });
            }
        }
        setCancelable(cancelable);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        return view;
    }

    /**
     * Each action supplies one button. getLabel is read once when the view is built, and perform
     * runs on click before dismiss().
     */
    public interface SheetAction {
        /**
         * 按钮文字标签
         */
        String getLabel();

        /**
         * 执行
         */
        void perform();
    }
}

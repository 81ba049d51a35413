/*
 * A single-field text entry dialog. The factory stores the title, initial text, hint, input type
 * and listener. onCreateView applies them to the EditText and title view, then wires the buttons.
 * OK hands the field's current text to InputListener, Cancel only notifies, and both then dismiss.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.melvonor.handle.R;

public class InputDialog extends BaseSheetDialogFragment {

    private String title;
    // 当前文字内容
    private String text;
    // 提示信息
    private String hint;
    private InputListener listener;
    /**
     * An android.text.InputType value applied to the field; TYPE_CLASS_NUMBER, for example, brings
     * up a numeric keyboard.
     */
    private int inputType;

    public static InputDialog newInstance(String title, String content, String hint, int inputType,
                                          boolean cancelable, InputListener listener) {
        InputDialog dialog = new InputDialog();
        dialog.title = title;
        dialog.text = content;
        dialog.hint = hint;
        dialog.inputType = inputType;
        dialog.cancelable = cancelable;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container);

        final EditText editText = (EditText) view.findViewById(R.id.edt_content);

        editText.setText(text);
        editText.setInputType(inputType);
        // A null or empty hint clears any hint the layout set, instead of leaving it in place.
        if (TextUtils.isEmpty(hint))
            editText.setHint("");
        else
            editText.setHint(hint);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtTitle.setText(title);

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
                // The text is sent exactly as typed and may be empty. Parsing and checking it is
                // left to the listener, as the delay dialog's count handler does.
                if (null != listener) {
                    listener.onConfirm(editText.getText().toString());
                }
                dismiss();
            }
        });
        setCancelable(cancelable);
        // Only the window size is set here; the gravity is not changed.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    public interface InputListener {
        void onConfirm(String content);

        void onCancel();
    }
}

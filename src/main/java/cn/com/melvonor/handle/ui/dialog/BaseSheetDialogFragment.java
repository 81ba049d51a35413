/*
 * Base class for the bottom-sheet dialogs. It applies the untitled MaterialDialogSheet style when
 * created, and holds the cancelable flag that subclass factories set and subclass onCreateView
 * methods apply.
 */
package cn.com.melvonor.handle.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cn.com.melvonor.handle.R;

public class BaseSheetDialogFragment extends DialogFragment {
    // 点击dialog外部时是否可以关闭
    protected boolean cancelable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.MaterialDialogSheet);
    }
}

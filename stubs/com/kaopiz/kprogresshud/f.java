// Stand-in for the KProgressHUD library (ProGuard name com.kaopiz.kprogresshud.f): a small working progress HUD on android.app.Dialog, written from the app's calls.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress HUD: a dialog without title showing a spinner, a label and a details line on a
 * dark rounded panel. The setters return {@code this} so calls can be chained. {@link #a()}
 * shows it, {@link #b()} tells whether it shows and {@link #c()} dismisses it. Showing and
 * dismissing may be called any number of times; calls from another thread are posted to the
 * main thread.
 */
public class f {

    /** HUD styles; the spinning indeterminate one is the only one the app uses. */
    public enum b {
        SPIN_INDETERMINATE
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final TextView labelView;
    private final TextView detailsView;

    private float dimAmount = 0f;
    /** State asked for by the last a() or c(), read by b() off the main thread. */
    private volatile boolean wanted;

    private f(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(20);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(dp(100));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(10));
        panel.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        panel.addView(progressBar, new LinearLayout.LayoutParams(dp(48), dp(48)));

        labelView = makeText(context, 16);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(10);
        panel.addView(labelView, labelParams);

        detailsView = makeText(context, 13);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.topMargin = dp(4);
        panel.addView(detailsView, detailsParams);

        // The panel sits centred in a transparent root so the theme's minimum dialog width
        // does not stretch it.
        FrameLayout root = new FrameLayout(context);
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                wanted = false;
            }
        });
        applyDim();
    }

    /** Creates a HUD for the given context, which should be an Activity. */
    public static f a(Context context) {
        return new f(context);
    }

    /** Sets the style; the spinner is the only one there is. */
    public f a(b style) {
        return this;
    }

    /** Sets the label under the spinner; null or empty hides it. */
    public f a(String label) {
        setText(labelView, label);
        return this;
    }

    /** Sets the details line under the label; null or empty hides it. */
    public f b(String details) {
        setText(detailsView, details);
        return this;
    }

    /** Sets whether the back key cancels (dismisses) the HUD. */
    public f a(boolean cancellable) {
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(false);
        return this;
    }

    /** Sets the animation speed factor; the platform spinner keeps its own pace. */
    public f a(int animationSpeed) {
        return this;
    }

    /** Sets how much the screen behind the HUD is dimmed, from 0 (none) to 1 (black). */
    public f a(float dimAmount) {
        this.dimAmount = Math.max(0f, Math.min(1f, dimAmount));
        applyDim();
        return this;
    }

    /** Shows the HUD; does nothing if it already shows or the activity is finishing. */
    public void a() {
        wanted = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!wanted || dialog.isShowing()) {
                    return;
                }
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    wanted = false;
                    return;
                }
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    wanted = false;
                }
            }
        });
    }

    /** Tells whether the HUD shows (off the main thread: whether it was last asked to show). */
    public boolean b() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return dialog.isShowing();
        }
        return wanted;
    }

    /** Dismisses the HUD; does nothing if it does not show. */
    public void c() {
        wanted = false;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (wanted || !dialog.isShowing()) {
                    return;
                }
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The window was already detached, e.g. the activity went away.
                }
            }
        });
    }

    private void applyDim() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (dimAmount > 0f) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setDimAmount(dimAmount);
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    private static void setText(TextView view, String text) {
        if (text == null || text.length() == 0) {
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static TextView makeText(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(View.GONE);
        return view;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}

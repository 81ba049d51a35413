/*
 * TextView that swaps in the icon font bundled in the app's assets once it has been inflated from
 * a layout. The font is set in onFinishInflate, which Android calls after XML inflation.
 */
package cn.com.melvonor.handle.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconText extends TextView {

    private Context context;

    public IconText(Context context) {
        super(context, null);
        this.context = context;
    }

    public IconText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IconText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private Typeface getMyTypeFace() {
        return Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Set here rather than in the constructors, so a view built in code without inflation
        // keeps the default typeface; each call loads the font from assets again.
        this.setTypeface(getMyTypeFace());
    }
}

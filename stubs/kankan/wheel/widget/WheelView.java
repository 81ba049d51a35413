// Stand-in for the kankan wheel library's WheelView: a wheel picker on android.widget.NumberPicker, written from the app's calls.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A wheel picker whose items come from a {@link WheelViewAdapter}. The current item is the
 * index of the shown item (the picker's value, with minimum 0). Every change of the current
 * item, by {@link #setCurrentItem(int)} or by the user, tells the changing listeners; setting
 * the same item again tells nobody.
 */
public class WheelView extends NumberPicker {

    private final List<OnWheelChangedListener> changingListeners =
            new ArrayList<OnWheelChangedListener>();
    private boolean cyclic;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Blocks the picker's text field so no keyboard shows.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (oldVal != newVal) {
                    notifyChangingListeners(oldVal, newVal);
                }
            }
        });
    }

    /**
     * Sets the adapter: the items become 0..count-1 showing the adapter's texts, read now. The
     * current item is kept if still in range, else moved to the last item, without telling
     * the listeners.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // The old texts must go first: NumberPicker rejects a range larger than them.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, count - 1));
        if (count > 0) {
            String[] texts = new String[count];
            for (int i = 0; i < count; i++) {
                CharSequence text = adapter.getItemText(i);
                texts[i] = text == null ? "" : text.toString();
            }
            setDisplayedValues(texts);
        }
        setWrapSelectorWheel(cyclic);
    }

    /** Sets whether the wheel wraps from the last item to the first and back. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        setWrapSelectorWheel(cyclic);
    }

    /**
     * Moves to the item at the index, limited to the items' range. If the item changes, the
     * changing listeners are told.
     */
    public void setCurrentItem(int index) {
        int clamped = Math.max(getMinValue(), Math.min(getMaxValue(), index));
        int old = getValue();
        if (clamped == old) {
            return;
        }
        setValue(clamped);
        int now = getValue();
        if (now != old) {
            notifyChangingListeners(old, now);
        }
    }

    /** Returns the index of the current item. */
    public int getCurrentItem() {
        return getValue();
    }

    /** Adds a listener told about every change of the current item. */
    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null) {
            changingListeners.add(listener);
        }
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener
                : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }
}

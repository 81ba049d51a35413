// Stand-in for the kankan wheel library's NumericWheelAdapter: the whole numbers from a minimum to a maximum as wheel items, written from the app's calls.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** Items are the numbers minValue..maxValue, shown as plain numbers; item 0 is minValue. */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = Math.max(minValue, maxValue);
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return String.valueOf(minValue + index);
    }
}

// Stand-in for the kankan wheel library's ArrayWheelAdapter: the elements of an array as wheel items, written from the app's calls.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Items are the array's elements shown by toString (a null element shows as empty). The array
 * is kept, not copied, so its texts are read when the wheel asks for them.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        T item = items[index];
        return item == null ? "" : item.toString();
    }
}

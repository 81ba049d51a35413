// Stand-in for the kankan wheel library's WheelViewAdapter: supplies the item texts of a WheelView, written from the app's calls.
package kankan.wheel.widget.adapters;

/** Supplies the items a {@link kankan.wheel.widget.WheelView} shows. */
public interface WheelViewAdapter {

    /** Returns the number of items. */
    int getItemsCount();

    /** Returns the text shown for the item at the index, or null if the index is out of range. */
    CharSequence getItemText(int index);
}

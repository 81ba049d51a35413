// Stand-in for the kankan wheel library's OnWheelChangedListener: told when a WheelView's current item changes, written from the app's calls.
package kankan.wheel.widget;

/** Listener told when the current item of a {@link WheelView} changes. */
public interface OnWheelChangedListener {

    /**
     * Called after the current item changed.
     *
     * @param wheel the wheel whose item changed
     * @param oldValue the previous item index
     * @param newValue the new item index
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

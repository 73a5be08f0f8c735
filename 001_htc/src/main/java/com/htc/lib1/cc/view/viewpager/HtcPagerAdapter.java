package com.htc.lib1.cc.view.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.view.tabbar.TabBar;

/**
 * Base adapter supplying pages to a pager and its tab bar.
 *
 * @exthide
 */
public abstract class HtcPagerAdapter implements TabBar.TabAdapter {
    private DataSetObservable mObservable = new DataSetObservable();
    /**
     * Starts true and is only ever cleared by the base getPageTitle; nothing here sets it back.
     */
    boolean mPageTitleStrategyImplemented = true;

    /**
     * Return the number of pages available in this adapter.
     * @exthide
     */
    public abstract int getCount();

    /**
     * Instantiate a page.
     */
     public Object instantiateItem(ViewGroup container, int position) {
        return null;
    }

    /**
     * Destroy a page.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Set the state object for a currently selected page.
     * @exthide
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Tell HtcViewPager that the pages being displayed are about to change
     * @exthide
     */
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Determine whether a page view is associated with the given key object.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Called when the change in the pages being displayed has completed.
     * @exthide
     */
    public void finishUpdate(ViewGroup container) {
    }

    /**
     * Save any necessary states of the adapter.
     * @exthide
     */
    public Parcelable saveState() {
        return null;
    }

    /**
     * Restore the state of the adapter.
     * @exthide
     */
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Return the position of the current data item within the adapter.
     * @exthide
     * 
     * @return The index of the given item, or POSITION_NONE if it is not
     *         being shown.
     */
    public int getItemPosition(Object object) {
        // Returning POSITION_UNCHANGED keeps every page where it is, so a subclass must override
        // this to have pages moved or dropped.
        return POSITION_UNCHANGED;
    }
    
    /**
     * Constant value for use with {@link #getItemPosition}. This value is returned
     * at {@link #getItemPosition(Object)} as a special case to indicate that
     * the dataSet position did not change.
     */
    public static final int POSITION_UNCHANGED = -1;

    /**
     * Constant value for use with {@link #getItemPosition}, indicating that
     * the item is no longer present in the adapter.
     */
    public static final int POSITION_NONE = -2;

    /**
     * Register an observer to receive callbacks related to the adapter's data changing.
     *
     * @param observer The {@link DataSetObserver} which will receive callbacks.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable rejects a null observer and one that is already registered.
        mObservable.registerObserver(observer);
    }

    /**
     * Unregister an observer from callbacks related to the adapter's data changing.
     *
     * @param observer The {@link DataSetObserver} which will be unregistered.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Unregistering an observer that was never registered throws.
        mObservable.unregisterObserver(observer);
    }

        
    public void saveReorderData() {
        
    }
    
    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public void notifyDataSetChanged() {
        // Calls onChanged on every registered observer.
        mObservable.notifyChanged();
    }

    public float getPageWidth(int position) {
        // 1.f means a page fills the whole width; 0.5f would show two pages side by side.
        return 1.f;
    }

    /**
     * @see TabBar.TabAdapter#getPageTitle(int)
     * @exthide
     */
    public CharSequence getPageTitle(int position) {
        // Calling this base version clears the flag for good, so a subclass that overrides it
        // without calling super keeps the flag true and is treated as supplying its own titles.
        mPageTitleStrategyImplemented = false;
        return null;
    }

    /**
     * @see TabBar.TabAdapter#getPageCount(int)
     * @exthide
     */
    public int getPageCount(int position) {
        return 0;
    }

    /**
     * @see TabBar.TabAdapter#isAutomotiveMode()
     */
    public boolean isAutomotiveMode() {
        return false;
    }

    /**
     * @see TabBar.TabAdapter#isCNMode()
     */
    public boolean isCNMode() {
        return false;
    }

}

// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): only the adapter contract the in-tree HtcPagerAdapter implements.
package com.htc.lib1.cc.view.tabbar;

public final class TabBar {

    private TabBar() {
    }

    /** What a tab bar asks of the pager adapter behind it. */
    public interface TabAdapter {
        CharSequence getPageTitle(int position);

        int getPageCount(int position);

        boolean isAutomotiveMode();

        boolean isCNMode();
    }
}

// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): tells an HtcListView which divider goes below each row.
package com.htc.lib1.cc.widget;

public interface IDividerController {
    /** The divider type below the row at position; HtcListView draws type 0 as a section divider. */
    int getDividerType(int position);
}

// Stand-in for the SortableTableView library's SwipeToRefreshListener: called on a swipe down, with
// the indicator (spinner) the listener hides when its reload is done.
package de.codecrafters.tableview.listeners;

public interface SwipeToRefreshListener {

    void onRefresh(RefreshIndicator refreshIndicator);

    interface RefreshIndicator {
        boolean isVisible();

        void show();

        void hide();
    }
}

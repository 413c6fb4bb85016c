// Stand-in for the SortableTableView library's SortStateViewProviders: light arrows (the framework's
// own up/down arrow drawables) for a table with a dark header.
package de.codecrafters.tableview.toolkit;

import de.codecrafters.tableview.SortStateViewProvider;

public class SortStateViewProviders {

    public static SortStateViewProvider brightArrows() {
        return direction -> direction > 0 ? android.R.drawable.arrow_up_float
                : direction < 0 ? android.R.drawable.arrow_down_float : 0;
    }
}

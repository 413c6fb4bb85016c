// Stand-in for the SortableTableView library's TableHeaderClickListener: told which column header was tapped.
package de.codecrafters.tableview.listeners;

public interface TableHeaderClickListener {
    void onHeaderClicked(int columnIndex);
}

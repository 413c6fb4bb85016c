// Stand-in for the SortableTableView library's TableDataClickListener: told which row's item was tapped.
package de.codecrafters.tableview.listeners;

public interface TableDataClickListener<T> {
    void onDataClicked(int rowIndex, T clickedData);
}

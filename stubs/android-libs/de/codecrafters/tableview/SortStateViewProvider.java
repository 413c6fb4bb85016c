// Stand-in for the SortableTableView library's sort state view provider: the drawable shown beside a
// column header for its sort direction (1 ascending, -1 descending, 0 not sorted); 0 for none.
package de.codecrafters.tableview;

public interface SortStateViewProvider {
    int getSortStateViewResource(int direction);
}

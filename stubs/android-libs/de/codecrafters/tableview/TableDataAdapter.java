// Stand-in for the SortableTableView library's TableDataAdapter: holds the table's data list and
// lays out one row per item from the cell views the subclass makes, sized by the column weights.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

public abstract class TableDataAdapter<T> extends ArrayAdapter<T> {
    SortableTableView<T> table;

    public TableDataAdapter(Context context, List<T> data) {
        super(context, 0, data);
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    public T getRowData(int rowIndex) {
        return getItem(rowIndex);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        for (int column = 0; column < table.columnCount; column++) {
            row.addView(getCellView(position, column, row), table.cellParams(column));
        }
        return row;
    }
}

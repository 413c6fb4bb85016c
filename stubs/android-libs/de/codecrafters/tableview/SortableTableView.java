// Stand-in for the SortableTableView library: a header row and a list with one row per data item,
// columns sized by weight. A data click hands the row's item to the data click listeners; a header
// click sorts the rows by that column's comparator (again: the other way) and tells the header
// click listeners; a swipe down calls the refresh listener.
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.codecrafters.tableview.listeners.SwipeToRefreshListener;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.listeners.TableHeaderClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

public class SortableTableView<T> extends LinearLayout {
    int columnCount;
    private TableColumnWeightModel columnModel;
    private final LinearLayout header;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    private TableDataAdapter<T> dataAdapter;
    private SortStateViewProvider sortStateViewProvider;
    private final Map<Integer, Comparator<T>> comparators = new HashMap<>();
    private final List<TableDataClickListener<T>> dataClickListeners = new ArrayList<>();
    private final List<TableHeaderClickListener> headerClickListeners = new ArrayList<>();
    private int sortedColumn = -1;
    private boolean ascending;

    private final SwipeToRefreshListener.RefreshIndicator refreshIndicator = new SwipeToRefreshListener.RefreshIndicator() {
        @Override
        public boolean isVisible() {
            return swipeRefreshLayout.isRefreshing();
        }

        @Override
        public void show() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public void hide() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    public SortableTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            T item = dataAdapter.getRowData(position);
            for (TableDataClickListener<T> listener : dataClickListeners) {
                listener.onDataClicked(position, item);
            }
        });
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.addView(listView);
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setColumnModel(TableColumnWeightModel columnModel) {
        this.columnModel = columnModel;
    }

    LayoutParams cellParams(int columnIndex) {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, columnModel == null ? 1 : columnModel.getColumnWeight(columnIndex));
    }

    /**
     * Only a SimpleTableHeaderAdapter is accepted here, and each header view it makes must be a
     * TextView, which also carries the sort arrow. The library's SortableTableView takes any
     * TableHeaderAdapter.
     */
    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        header.removeAllViews();
        for (int column = 0; column < columnCount; column++) {
            final int columnIndex = column;
            TextView headerView = headerAdapter.getHeaderView(column, header);
            headerView.setOnClickListener(v -> onHeaderClicked(columnIndex));
            header.addView(headerView, cellParams(column));
        }
        showSortState();
    }

    public void setHeaderElevation(int elevation) {
        header.setElevation(elevation);
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setHeaderSortStateViewProvider(SortStateViewProvider provider) {
        sortStateViewProvider = provider;
        showSortState();
    }

    public void setColumnComparator(int columnIndex, Comparator<T> comparator) {
        comparators.put(columnIndex, comparator);
    }

    public void addDataClickListener(TableDataClickListener<T> listener) {
        dataClickListeners.add(listener);
    }

    public void addHeaderClickListener(TableHeaderClickListener listener) {
        headerClickListeners.add(listener);
    }

    /** New data keeps the column sort the header shows. */
    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        dataAdapter.table = this;
        sortData();
        listView.setAdapter(dataAdapter);
    }

    public void setSwipeToRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    public void setSwipeToRefreshListener(SwipeToRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(() -> listener.onRefresh(refreshIndicator));
    }

    private void onHeaderClicked(int columnIndex) {
        if (comparators.containsKey(columnIndex)) {
            ascending = columnIndex != sortedColumn || !ascending;
            sortedColumn = columnIndex;
            sortData();
            showSortState();
        }
        for (TableHeaderClickListener listener : headerClickListeners) {
            listener.onHeaderClicked(columnIndex);
        }
    }

    private void sortData() {
        if (dataAdapter != null && sortedColumn >= 0) {
            Comparator<T> comparator = comparators.get(sortedColumn);
            dataAdapter.sort(ascending ? comparator : Collections.reverseOrder(comparator));
        }
    }

    private void showSortState() {
        for (int column = 0; column < header.getChildCount(); column++) {
            // Each column gets one of three ints: 1 for sorted ascending, -1 for sorted descending
            // and 0 otherwise. So a column that has a comparator but is not the sorted one gets
            // the same 0 as a column that cannot be sorted. The library instead passes a
            // SortState, which tells sortable columns from not-sortable ones and so lets a
            // provider mark every sortable column.
            int direction = column != sortedColumn ? 0 : ascending ? 1 : -1;
            int drawable = sortStateViewProvider == null ? 0 : sortStateViewProvider.getSortStateViewResource(direction);
            ((TextView) header.getChildAt(column)).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        }
    }
}

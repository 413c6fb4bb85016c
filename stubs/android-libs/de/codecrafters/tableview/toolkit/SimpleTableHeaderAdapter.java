// Stand-in for the SortableTableView library's SimpleTableHeaderAdapter: one bold text header per column.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Extends nothing in this stub, unlike the library's class, which extends TableHeaderAdapter.
 */
public class SimpleTableHeaderAdapter {
    private final Context context;
    private final String[] headers;
    private int textColor = Color.BLACK;

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        this.context = context;
        this.headers = headers;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public TextView getHeaderView(int columnIndex, ViewGroup parentView) {
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(context);
        textView.setText(headers[columnIndex]);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }
}

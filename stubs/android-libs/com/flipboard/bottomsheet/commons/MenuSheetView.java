// Stand-in for the Flipboard bottomsheet library's MenuSheetView: a titled list of a menu's items
// (title and icon); a tap on an item calls the listener with that MenuItem. The rows are rebuilt
// each time the view is shown, so icons set on getMenu()'s items appear on the next showing.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MenuSheetView extends LinearLayout {

    public enum MenuType { LIST }

    private final Menu menu;
    private final MenuItem.OnMenuItemClickListener listener;
    private final int padding;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, MenuItem.OnMenuItemClickListener listener) {
        super(context);
        this.listener = listener;
        menu = new PopupMenu(context, this).getMenu();
        padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView);
    }

    public void inflateMenu(int menuRes) {
        new MenuInflater(getContext()).inflate(menuRes, menu);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeViews(1, getChildCount() - 1);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }
}

// Stand-in for the Flipboard bottomsheet library's BottomSheetLayout: a FrameLayout whose first
// child is the screen's content; showWithSheetView puts a sheet view at the bottom over a dimmed
// backdrop (a tap on the backdrop dismisses the sheet), without animation.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private final View backdrop;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        backdrop = new View(context);
        backdrop.setBackgroundColor(0x80000000);
        backdrop.setOnClickListener(v -> dismissSheet());
    }

    public void showWithSheetView(View sheetView) {
        dismissSheet();
        this.sheetView = sheetView;
        addView(backdrop);
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(backdrop);
            sheetView = null;
        }
    }

    /**
     * The sheet here has a single shown state at its own height (no peeked and expanded states to
     * step between), so a dismiss always closes it and this setting changes nothing.
     */
    public void setPeekOnDismiss(boolean peekOnDismiss) {
    }
}

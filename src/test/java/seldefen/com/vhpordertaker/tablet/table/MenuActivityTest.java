/*
 * Drives the tablet order screen under Robolectric, set by the class-level qualifier to a large
 * landscape screen, and reaches it the way the app does. tap builds the table list, lays out its
 * rows and clicks the one whose first text is the table number, then returns the intent the list
 * starts. menuForTable6 builds MenuActivity from that intent and waits until bill lines show. Most
 * tests then click a bottom-bar icon and check the started screen's class, request code and
 * extras, or poll text views and toasts with waitFor, because loading runs asynchronously.
 */
package seldefen.com.vhpordertaker.tablet.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.openTable.OpenTableActivity;
import seldefen.com.vhpordertaker.ordered.DiscountActivity;
import seldefen.com.vhpordertaker.ordered.KitchenPrinterStatusActivity;
import seldefen.com.vhpordertaker.ordered.TableTransferActivity;
import seldefen.com.vhpordertaker.orders.ArticleActivity;
import seldefen.com.vhpordertaker.tables.TablesActivity;

/** The tablet order screen, reached from the table list as a tablet user does; bill 502 is on table 6. */
@Config(qualifiers = "sw600dp-land")
public class MenuActivityTest extends AppTestBase {
    /**
     * Both print tests compare the latest toast with this text using equals, so it must match the
     * app's message character for character.
     */
    private static final String NO_PRINTER = "An error occur when print data, please reconnect device in Printer Setting";

    /** Taps table tischnr in the table list (waiter1, outlet 1) and returns the screen it starts. */
    private static Intent tapTable(int tischnr) throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        return tap(tischnr);
    }

    /** Taps table tischnr in the table list of whoever is logged in and returns the screen it starts. */
    private static Intent tap(int tischnr) throws Exception {
        // setup() takes the activity through create, start and resume, which is what starts the
        // table list loading.
        TablesActivity tables = Robolectric.buildActivity(TablesActivity.class).setup().get();
        RecyclerView list = tables.findViewById(R.id.recyclerView);
        // Loading is asynchronous, so without this wait the list below would have no rows to
        // click.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Views are not laid out here unless asked, and a RecyclerView creates child views only
        // for rows that fit its size, so this tall exact measure and layout makes rows exist
        // before getChildCount is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 4000);
        // Every row whose first text equals the number is clicked. If none matches, nothing is
        // clicked and the wait below cannot be met by this method.
        for (int i = 0; i < list.getChildCount(); i++)
            if (firstText(list.getChildAt(i)).equals(String.valueOf(tischnr))) list.getChildAt(i).performClick();
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then
        // removes it, so each call hands back one start only once.
        waitFor(() -> shadowOf(tables).peekNextStartedActivity() != null);
        return shadowOf(tables).getNextStartedActivity();
    }

    /**
     * Follows child 0 down the tree until it reaches a TextView. A row LinearLayout whose first
     * child is a TextView reading "6" gives "6". A group with no children, or a first leaf that is
     * not a TextView, gives "" even if later children hold text.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? firstText(((ViewGroup) v).getChildAt(0)) : "";
    }

    /** MenuActivity for table 6 as the table list starts it, once its bill has loaded. */
    private static MenuActivity menuForTable6() throws Exception {
        // Built from the intent the table list actually sent, so its extras are the ones the app
        // passes.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tapTable(6)).setup().get();
        RecyclerView ordered = menu.findViewById(R.id.recyclerview_ordered);
        waitFor(() -> ordered.getAdapter().getItemCount() > 0);
        return menu;
    }

    /**
     * The id must belong to a TextView, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next screen of the given class started, for a result or not (the Bluetooth search may ask to enable Bluetooth first). */
    private static ShadowActivity.IntentForResult started(Activity a, Class<?> screen) throws Exception {
        // A one-element array because the lambda below may only capture effectively final locals,
        // so this holder lets it store the match.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each poll removes the next recorded start, so starts of other screens (such as a
            // Bluetooth request) are dropped and cannot be seen by a later call.
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            // An implicit intent has no component, so the null check comes before getClassName.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the confirmation dialog a bottom-bar icon opens with its positive button. */
    private static void confirm(MenuActivity menu, int icon) {
        menu.findViewById(icon).performClick();
        // ShadowAlertDialog tracks framework AlertDialogs, so the icon's dialog must be an
        // android.app.AlertDialog. The discount test reads an androidx dialog through ShadowDialog
        // instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tapOnBusyTableOpensMenuWithItsBill() throws Exception {
        Intent intent = tapTable(6);
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // tableData and selectedDept travel as JSON strings, so they are parsed before their
        // fields are read.
        assertEquals(502, new JSONObject(intent.getStringExtra("tableData")).getInt("rechnr"));
        assertEquals(1, new JSONObject(intent.getStringExtra("selectedDept")).getInt("num"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        RecyclerView ordered = menu.findViewById(R.id.recyclerview_ordered);
        // Waits for exactly the four lines of bill 502, not just any rows.
        waitFor(() -> ordered.getAdapter().getItemCount() == 4);
        assertEquals("Anderson, Paul", text(menu, R.id.textview_info_guestname));
        assertEquals("6", text(menu, R.id.textview_info_table));
        assertEquals("3", text(menu, R.id.textview_info_pax));
        assertEquals("101", text(menu, R.id.textview_info_room));
        assertEquals("57.5", text(menu, R.id.textview_balance));
    }

    @Test
    public void demoModeKeepsArticleScreenWithTheBundledArticles() throws Exception {
        loggedInDemo(1);
        // tap, not tapTable, so the demo login above is kept. tapTable would log in as waiter1
        // first.
        Intent intent = tap(3);
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        RecyclerView list = articles.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A spec of 0 is UNSPECIFIED with size 0 in both directions. The layout call then gives
        // the list room to create its first rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Beef Steak", ((TextView) list.getChildAt(0).findViewById(R.id.txtArticle)).getText().toString());
    }

    @Test
    public void kitchenPrinterIconListsTheKitchenLinesOfTheBill() throws Exception {
        MenuActivity menu = menuForTable6();
        menu.findViewById(R.id.imageview_check_kp_status).performClick();
        // started skips any other screen started first, such as a Bluetooth prompt.
        Intent intent = started(menu, KitchenPrinterStatusActivity.class).intent;
        // These extras are plain strings, unlike the JSON extras read elsewhere.
        assertEquals("502", intent.getStringExtra("rechnr"));
        assertEquals("1", intent.getStringExtra("depart"));
        KitchenPrinterStatusActivity kp = Robolectric.buildActivity(KitchenPrinterStatusActivity.class, intent).setup().get();
        assertEquals("Restaurant - 502", text(kp, R.id.Subtitle));
        RecyclerView lines = kp.findViewById(R.id.recyclerview_kitchen_printer_status);
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getItemCount() == 4);
    }

    /**
     * A method-level qualifier overrides the class one, so the same tap on table 6 runs on a
     * phone-sized screen and must lead to ArticleActivity instead of MenuActivity.
     */
    @Test
    @Config(qualifiers = "sw360dp")
    public void phoneKeepsArticleScreen() throws Exception {
        assertEquals(ArticleActivity.class.getName(), tapTable(6).getComponent().getClassName());
    }

    /** A free table's row has dateOpened "" (its t-queasy row has no date1): the screen must still open. */
    @Test
    public void freeTableOpensMenuThroughOpenTable() throws Exception {
        // Table 1 is free, so its intent is built into OpenTableActivity without checking the
        // class first.
        OpenTableActivity open = Robolectric.buildActivity(OpenTableActivity.class, tapTable(1)).setup().get();
        ((EditText) open.findViewById(R.id.txtPax)).setText("2");
        open.findViewById(R.id.txtConfirm).performClick();
        // No waitFor here, so confirming must start MenuActivity synchronously.
        Intent intent = shadowOf(open).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        assertEquals("1", text(menu, R.id.textview_info_table));
        assertEquals("2", text(menu, R.id.textview_info_pax));
        // The time text expected when dateOpened is "". Reaching this line shows the screen was
        // built from that empty value.
        assertEquals("00:", text(menu, R.id.textview_time));
    }

    /** A leading 0 is ignored and at most 4 characters are taken; B and C still work when it is full; B leaving only the sign clears it. */
    @Test
    public void keypadSetsQty() throws Exception {
        // No wait for the bill, since only the keypad is used. Trace: 0 is ignored as leading, 1
        // and 2 give "12", +/- gives "-12", 9 gives "-129" (four characters with the sign), and
        // the last 9 is dropped because the field is full.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tapTable(6)).setup().get();
        int[] keys = {R.id.button_calculator_0, R.id.button_calculator_1, R.id.button_calculator_2,
                R.id.button_calculator_plus_min, R.id.button_calculator_9, R.id.button_calculator_9};
        for (int key : keys) menu.findViewById(key).performClick();
        assertEquals("QTY : -129", text(menu, R.id.textview_calculator_qty));
        menu.findViewById(R.id.button_calculator_b).performClick();
        assertEquals("QTY : -12", text(menu, R.id.textview_calculator_qty));
        menu.findViewById(R.id.button_calculator_c).performClick();
        assertEquals("QTY : ", text(menu, R.id.textview_calculator_qty));
        // 5 gives "5", +/- gives "-5", B leaves only "-" so the field clears, and +/- on the empty
        // field leaves it empty.
        for (int key : new int[]{R.id.button_calculator_5, R.id.button_calculator_plus_min,
                R.id.button_calculator_b, R.id.button_calculator_plus_min}) menu.findViewById(key).performClick();
        assertEquals("QTY : ", text(menu, R.id.textview_calculator_qty));
    }

    /** With the back office out of reach, the failed article request stops the category and article spinners. */
    @Test
    public void articleLoadFailureStopsTheSpinners() throws Exception {
        Intent intent = tapTable(6);
        // Changed after the table list has loaded but before the menu is built, so only the menu's
        // requests go to this local address, where nothing is expected to listen. commit() writes
        // synchronously, so the value is in place before setup.
        prefs().edit().putString("webService", "http://127.0.0.1:1/").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.showedToast("Failed to load data"));
        // Both spinners must be off once the failure toast has shown.
        assertFalse(((SwipeRefreshLayout) menu.findViewById(R.id.swiperefresh_category)).isRefreshing());
        assertFalse(((SwipeRefreshLayout) menu.findViewById(R.id.swiperefresh_article)).isRefreshing());
    }

    @Test
    public void transferOpensTableTransferForTheBill() throws Exception {
        MenuActivity menu = menuForTable6();
        menu.findViewById(R.id.imageview_menu_table_transfer).performClick();
        ShadowActivity.IntentForResult transfer = started(menu, TableTransferActivity.class);
        // The request code the menu uses for the transfer screen. Its result is matched by this
        // number.
        assertEquals(9, transfer.requestCode);
        JSONObject table = new JSONObject(transfer.intent.getStringExtra("tableData"));
        // The transfer screen receives the whole table row as JSON, read here by its hyphenated
        // keys.
        assertEquals(7002, table.getInt("rec-id"));
        assertEquals(2, table.getInt("kellner-nr"));
    }

    @Test
    public void discountIsPostedAndTheBillReloaded() throws Exception {
        MenuActivity menu = menuForTable6();
        menu.findViewById(R.id.imageview_menu_discount).performClick();
        ShadowActivity.IntentForResult request = started(menu, DiscountActivity.class);
        // The request code later paired with the discount result in receiveResult.
        assertEquals(10, request.requestCode);
        DiscountActivity discount = Robolectric.buildActivity(DiscountActivity.class, request.intent).setup().get();
        RecyclerView items = discount.findViewById(R.id.recyclerView);
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() > 0);
        ((EditText) discount.findViewById(R.id.editDiscount)).setText("10");
        ((CheckBox) discount.findViewById(R.id.chkAll)).setChecked(true);
        // 10% of the 57.5 balance across all items checked is 5.75.
        waitFor(() -> text(discount, R.id.txtDiscount).equals("5.75"));
        shadowOf(discount).getOptionsMenu().performIdentifierAction(R.id.miPost, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(discount::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(discount).getResultCode());
        // Hands RESULT_OK back to the menu under the request made for request.intent, which
        // prompts it to reload the bill.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, null);
        // 57.5 minus the 5.75 discount gives 51.75.
        waitFor(() -> text(menu, R.id.textview_balance).equals("51.75"));
    }

    @Test
    public void printBillAsksForTheBillAndHandsItToThePrinter() throws Exception {
        MenuActivity menu = menuForTable6();
        confirm(menu, R.id.imageview_menu_print_bill);
        // The test passes once the printer error toast appears, which means the flow got as far as
        // printing.
        waitFor(() -> NO_PRINTER.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printCaptainOrderHandsUnsentLinesToThePrinter() throws Exception {
        MenuActivity menu = menuForTable6();
        confirm(menu, R.id.imageview_menu_print_co);
        // Same check as the bill print, reached through the captain order icon.
        waitFor(() -> NO_PRINTER.equals(ShadowToast.getTextOfLatestToast()));
    }
}

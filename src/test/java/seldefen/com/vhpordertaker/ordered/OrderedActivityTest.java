/*
 * Opens OrderedActivity the way the article screen does, with table, department and an empty cart
 * as extras, and waits until the amount field shows the expected balance before asserting
 * anything. The helpers fire options-menu items through the activity's own listeners, take started
 * intents off the queue, and force RecyclerView layout so row views can be read. Live tests run
 * against the local back office; one points webService at a port nothing listens on to test
 * failure, and the demo test reads the bundled bill. Sub-screens are built from captured intents,
 * and their results are returned by calling onActivityResult directly.
 */
package seldefen.com.vhpordertaker.ordered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;

import backoffice.BackOffice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.orders.ArticleActivity;

/** OrderedActivity started as ArticleActivity's Ordered item starts it, against the back-office stand-in. */
public class OrderedActivityTest extends AppTestBase {
    /** B rows of the busy tables as prepareTablePlan gives them (stand-in: 3 and 6; demo asset: 3). */
    static final String TABLE3 = "{\"rechnr\":501,\"rec-id\":7001,\"tischnr\":3,\"departement\":1,\"belegung\":2,"
            + "\"saldo\":40,\"bilname\":\"\",\"resnr\":0,\"reslinnr\":0,\"kellner-nr\":1,\"normalbeleg\":4,"
            + "\"bezeich\":\"Table 3\",\"roomcharge\":true}";
    /**
     * TABLE6 carries a guest and a reservation, so guest and room are shown; TABLE3 has neither.
     */
    static final String TABLE6 = "{\"rechnr\":502,\"rec-id\":7002,\"tischnr\":6,\"departement\":1,\"belegung\":3,"
            + "\"saldo\":57.5,\"bilname\":\"Anderson, Paul\",\"resnr\":1001,\"reslinnr\":1,\"kellner-nr\":2,"
            + "\"normalbeleg\":4,\"bezeich\":\"Table 6\",\"roomcharge\":true}";
    /**
     * Demo balance 235000 is shown as "235,000", while the live balances appear as "57.5" and
     * "40".
     */
    static final String DEMO3 = "{\"rechnr\":1001,\"rec-id\":501,\"tischnr\":3,\"departement\":1,\"belegung\":2,"
            + "\"saldo\":235000,\"bilname\":\"Walker, Tom\",\"resnr\":0,\"reslinnr\":0,\"kellner-nr\":1,"
            + "\"normalbeleg\":2,\"bezeich\":\"Table 3\",\"roomcharge\":true}";
    /**
     * Subtitles join this depart with the bill number, for example "Restaurant - 502".
     */
    static final String DEPT = "{\"num\":1,\"depart\":\"Restaurant\",\"access-flag\":true}";

    /** Starts OrderedActivity with ArticleActivity's extras and waits for its bill to be shown. */
    static OrderedActivity ordered(String table, String amount) throws Exception {
        // The cart "[]" means no new articles are being sent with the bill.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderedActivity.class)
                .putExtra("tableData", table).putExtra("selectedDept", DEPT).putExtra("cart", "[]");
        OrderedActivity a = Robolectric.buildActivity(OrderedActivity.class, i).setup().get();
        // The bill loads asynchronously; a wrong expected amount makes waitFor fail after 15
        // seconds.
        waitFor(() -> text(a, R.id.txtAmount).equals(amount));
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The activity's own options menu (its item listeners set), with item {@code id} tapped. */
    static MenuBuilder menu(Activity a, int id) {
        // A MenuBuilder is used so performIdentifierAction runs the listeners the activity set on
        // its items.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        // An id of 0 only builds the menu and taps nothing.
        if (id != 0) m.performIdentifierAction(id, 0);
        return m;
    }

    /** The next screen {@code a} starts for a result, past the Bluetooth-enable request its printer search makes. */
    static IntentForResult startedForResult(Activity a) throws Exception {
        IntentForResult[] next = new IntentForResult[1];
        // Each poll takes one intent off the queue, so those with request code 0 are dropped and
        // the first with a nonzero code is returned.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null && next[0].requestCode != 0);
        return next[0];
    }

    static RecyclerView list(Activity a, int id, int rows) throws Exception {
        RecyclerView rv = a.findViewById(id);
        // Waits for exactly the given row count, then idles so posted layout work has run before
        // rows are read.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        // Measuring and laying out with fixed 1000 by 2000 bounds creates the view holders.
        // Without this, findViewHolderForAdapterPosition returns null, and a position beyond the
        // laid-out area would too.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void billShowsGuestTableRoomAndBalancePlusGoesBackToArticlesAndBackAsks() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        // Table 6's bill has four lines.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Anderson, Paul", text(a, R.id.txtGuest));
        assertEquals("6", text(a, R.id.txtTable));
        assertEquals("3", text(a, R.id.txtChair));
        assertEquals("101", text(a, R.id.txtRoom));
        assertEquals("00:", text(a, R.id.txtDuration)); // opened 25 min ago; the minutes use a hidden format
        // The subtitle is depart, a dash, and the bill number 502.
        assertEquals("Restaurant - 502", text(a, R.id.Subtitle));

        // Back does not finish at once; it first shows a confirmation dialog.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(a.isFinishing());
        // Confirming finishes the screen with RESULT_CANCELED and a dismiss flag set to true in
        // the result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("dismiss", false));

        // A new activity is needed because a is already finishing.
        OrderedActivity b = ordered(TABLE6, "57.5");
        b.findViewById(R.id.floatingActionButton).performClick();
        Intent article = shadowOf(b).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The floating button passes the same bill (rechnr 502) and department to ArticleActivity
        // and finishes.
        assertEquals(502, new JSONObject(article.getStringExtra("tableData")).getInt("rechnr"));
        assertEquals(DEPT, article.getStringExtra("selectedDept"));
        assertTrue(b.isFinishing());
    }

    /** A table plan that cannot be fetched still goes on to the bill, whose own failure ends the loading dialog. */
    @Test
    public void unreachableBackOfficeEndsTheLoadingDialog() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // Port 1 overrides the seeded webService, so every request from this screen fails.
        prefs().edit().putString("webService", "http://127.0.0.1:1" + BackOffice.PATH).commit();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderedActivity.class)
                .putExtra("tableData", TABLE6).putExtra("selectedDept", DEPT).putExtra("cart", "[]");
        OrderedActivity a = Robolectric.buildActivity(OrderedActivity.class, i).setup().get();
        // The test passes only if the progress dialog read by reflection is dismissed within 15
        // seconds.
        ProgressDialog loading = ReflectionHelpers.getField(a, "progressDialog");
        waitFor(() -> !loading.isShowing());
    }

    /** The list rows never bind (hidden qty key), so cancel starts from CancelOrderActivity as the row starts it. */
    @Test
    public void cancelReasonChosenThenCancelItemTakesTheQuantityOffTheBill() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // The cancel screen lists these three reasons from the static ProgramProperties field, as
        // the row count of 3 below shows.
        ProgramProperties.cancelReasonList = new JSONArray("[{\"number1\":1,\"char1\":\"Wrong order\"},"
                + "{\"number1\":2,\"char1\":\"Guest changed mind\"},{\"number1\":3,\"char1\":\"Out of stock\"}]");
        OrderedActivity a = ordered(TABLE3, "40");
        JSONObject line = ((JSONArray) ReflectionHelpers.getField(a, "tHBillLineDisplay")).getJSONObject(0);
        assertEquals("Nasi Goreng", line.getString("bezeich"));
        // The extras mirror what a row would send: the first bill line and a cancel quantity of 1.
        Intent i = new Intent(a, CancelOrderActivity.class).putExtra("data", line.toString()).putExtra("cancelQty", 1);
        CancelOrderActivity c = Robolectric.buildActivity(CancelOrderActivity.class, i).setup().get();
        // The third row holds the third reason in the list.
        View reason = row(list(c, R.id.recyclerView, 3), 2);
        assertEquals("Out of stock", text(reason, R.id.checkBox));
        // Saving with no reason checked keeps the screen open.
        menu(c, R.id.miSave);
        assertFalse(c.isFinishing()); // nothing chosen yet
        reason.findViewById(R.id.checkBox).performClick();
        menu(c, R.id.miSave);
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

        // The result arrives under request code 8. The balance then drops from 40 to 28 once the
        // bill reloads, which takes 12 off.
        a.onActivityResult(8, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> text(a, R.id.txtAmount).equals("28"));
    }

    @Test
    public void kitchenPrinterStatusListedAndCaptainOrderAndBillHandedToThePrinter() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        FloatingActionButton kp = a.findViewById(R.id.floatingActionButtonKPStatus);
        // Advancing the clock one second lets the kitchen printer status check run before its
        // colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> kp.getBackgroundTintList().getDefaultColor() == 0xFFE53935); // the coffee is not sent yet

        kp.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The status screen is built from the intent the button started, so it shows the same
        // department and bill.
        KitchenPrinterStatusActivity k = Robolectric.buildActivity(KitchenPrinterStatusActivity.class, i).setup().get();
        assertEquals("Restaurant - 502", text(k, R.id.Subtitle));
        // Four lines are listed; the fourth is the coffee entered by W2 and not yet sent.
        View coffee = row(list(k, R.id.recyclerview_kitchen_printer_status, 4), 3);
        assertEquals("1 Coffee", text(coffee, R.id.textview_bezeich));
        assertEquals("W2", text(coffee, R.id.textview_ID));
        assertEquals("NO", text(coffee, R.id.textview_send_to_printer));
        assertEquals("YES", text(row(k.findViewById(R.id.recyclerview_kitchen_printer_status), 0),
                R.id.textview_printed));

        // printCaptainOrder returns the unsent line and marks it sent; the print itself finds no printer
        ShadowToast.reset();
        // Printing the captain order gives exactly one toast, the print failure.
        menu(a, R.id.miPrintCO);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("An error occur when print data, please reconnect device in Printer Setting",
                ShadowToast.getTextOfLatestToast());
        // A freshly built status screen reloads and shows the coffee as sent, even though printing
        // failed.
        KitchenPrinterStatusActivity k2 = Robolectric.buildActivity(KitchenPrinterStatusActivity.class, i).setup().get();
        assertEquals("YES", text(row(list(k2, R.id.recyclerview_kitchen_printer_status, 4), 3),
                R.id.textview_send_to_printer));

        ShadowToast.reset();
        menu(a, R.id.miPrintBill); // askForBill's answer goes to the printer: two failures without one
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    /** Demo mode: the bill from getBill3.json; typing a percentage on DiscountActivity toasts on the main thread. */
    @Test
    public void demoBillAndDiscountAndSplitBillAsked() throws Exception {
        loggedInDemo(1);
        // Demo amounts use a thousands separator: 235000 becomes "235,000".
        OrderedActivity a = ordered(DEMO3, "235,000");
        assertEquals("Walker, Tom", text(a, R.id.txtGuest));
        // A bill without a room shows "-".
        assertEquals("-", text(a, R.id.txtRoom));
        menu(a, R.id.miSplitBill);
        // Split bill is started for a result with request code 11.
        assertEquals(11, startedForResult(a).requestCode);

        menu(a, R.id.miDiscount);
        IntentForResult started = startedForResult(a);
        // Discount is started with request code 10, and its intent builds the discount screen.
        assertEquals(10, started.requestCode);
        DiscountActivity d = Robolectric.buildActivity(DiscountActivity.class, started.intent).setup().get();
        list(d, R.id.recyclerView, 3);
        ShadowToast.reset();
        ((EditText) d.findViewById(R.id.editDiscount)).setText("10");
        // Typing a percentage yields exactly one toast, the live-only notice.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("This feature is available on live version only", ShadowToast.getTextOfLatestToast());
    }
}

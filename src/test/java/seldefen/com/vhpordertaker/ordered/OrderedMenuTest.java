/*
 * Robolectric tests of the screens reached from OrderedActivity's option menu: table transfer,
 * discount, split bill and print preview. Each test opens a table's bill through the shared
 * helpers of OrderedActivityTest and picks a menu item. Where the child screen is started for a
 * result, the test checks the request code, builds the child from the captured intent and drives
 * it. It then hands the child's result back through receiveResult on that same intent, so the bill
 * screen can match it to its request. Replies from the background calls are awaited with waitFor
 * from AppTestBase.
 */
package seldefen.com.vhpordertaker.ordered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.TABLE3;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.TABLE6;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.list;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.menu;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.ordered;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.row;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.startedForResult;
import static seldefen.com.vhpordertaker.ordered.OrderedActivityTest.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.GuestInfoActivity;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.printing.PrintOrderedActivity;

/** OrderedActivity's menu screens: table transfer, discount, split bill; and PrintOrderedActivity. */
public class OrderedMenuTest extends AppTestBase {
    /** transferTable carries a header with a hidden (empty) name: the JDK server answers 400 and the bill stays. */
    @Test
    public void transferListsSearchesAndReturnsTheTablePickedThenTransferTableIsRefused() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE3, "40");
        menu(a, R.id.miTableTransfer);
        IntentForResult started = startedForResult(a);
        // Request code 9 marks the transfer; the result at the end is delivered on started.intent
        // so it lands under this code.
        assertEquals(9, started.requestCode);
        TableTransferActivity t = Robolectric.buildActivity(TableTransferActivity.class, started.intent).setup().get();
        // Eight tables before any query; the guest-name query below narrows the list to table 6's
        // single row.
        list(t, R.id.recyclerView, 8);
        SearchView search = t.findViewById(R.id.searchView);
        search.setQuery("anderson", false);
        View six = row(list(t, R.id.recyclerView, 1), 0);
        assertEquals("6", text(six, R.id.textView));
        // Only a row with a guest shows the info button; its click starts GuestInfoActivity with
        // that guest's resLine JSON, here zinr 101.
        assertEquals(View.VISIBLE, six.findViewById(R.id.imageButton).getVisibility());
        six.findViewById(R.id.imageButton).performClick();
        Intent info = shadowOf(t).getNextStartedActivity();
        assertEquals(GuestInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("101", new JSONObject(info.getStringExtra("resLine")).getString("zinr"));

        // Clicking a row picks that table: the screen finishes at once with updateTable true and
        // the table's JSON, tischnr 4.
        search.setQuery("4", false);
        row(list(t, R.id.recyclerView, 1), 0).performClick();
        assertTrue(t.isFinishing());
        Intent picked = shadowOf(t).getResultIntent();
        assertTrue(picked.getBooleanExtra("updateTable", false));
        assertEquals(4, new JSONObject(picked.getStringExtra("selectedTable")).getInt("tischnr"));

        // Reset so the count of one waited for below is the transfer's own toast.
        ShadowToast.reset();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, picked); // transferTable goes out, gets 400
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Fail to transfer table_white, please try again", ShadowToast.getTextOfLatestToast());
        // The refused transfer leaves the bill on table 3.
        assertEquals("3", text(a, R.id.txtTable));
    }

    @Test
    public void discountCalculatedWithSignThenPostedAndTheBillReloads() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        menu(a, R.id.miDiscount);
        IntentForResult started = startedForResult(a);
        // Request code 10 marks the discount screen.
        assertEquals(10, started.requestCode);
        DiscountActivity d = Robolectric.buildActivity(DiscountActivity.class, started.intent).setup().get();
        // Id 0 here serves only to get the screen's MenuBuilder, so miPost's enabled state can be
        // read and later fired.
        MenuBuilder m = menu(d, 0);
        MenuItem post = m.findItem(R.id.miPost);
        list(d, R.id.recyclerView, 4);
        d.findViewById(R.id.buttonBvrg).performClick(); // mineral water 7.5 + coffee 3.5
        waitFor(() -> text(d, R.id.txtAmount).equals("11"));
        // Post stays disabled until a discount has been calculated.
        assertFalse(post.isEnabled());
        ((EditText) d.findViewById(R.id.editDiscount)).setText("-10"); // calculated 1.5 s after the edit
        // Worked number: -10 percent of 11 gives a discount of -1.1, and the balance is 11 -
        // (-1.1) = 12.1.
        waitFor(() -> text(d, R.id.txtBalance).equals("12.1"));
        assertEquals("-1.1", text(d, R.id.txtDiscount));
        // The sign icon flips the field to 10.0; the new calculation gives discount 1.1 and
        // balance 11 - 1.1 = 9.9, which enables post.
        d.findViewById(R.id.imgSigned).performClick();
        assertEquals("10.0", text(d, R.id.editDiscount));
        waitFor(() -> text(d, R.id.txtBalance).equals("9.9"));
        assertEquals("1.1", text(d, R.id.txtDiscount));
        assertTrue(post.isEnabled());

        // Post asks for confirmation; its positive button sends the discount, and the screen
        // finishes with RESULT_OK.
        m.performIdentifierAction(R.id.miPost, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // RESULT_OK makes the bill reload: 57.5 - 1.1 = 56.4.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(a, R.id.txtAmount).equals("56.4"));
    }

    /** An emptied field neither crashes a calculation on its way nor the sign icon; nor a reply after a failed load. */
    @Test
    public void discountScreenBearsAnEmptiedFieldAndAFailedLoad() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        menu(a, R.id.miDiscount);
        DiscountActivity d = Robolectric.buildActivity(DiscountActivity.class, startedForResult(a).intent).setup().get();
        list(d, R.id.recyclerView, 4);
        d.findViewById(R.id.buttonBvrg).performClick(); // calculated with "0", cleared before the reply
        ((EditText) d.findViewById(R.id.editDiscount)).setText("");
        waitFor(() -> text(d, R.id.txtAmount).equals("11"));
        // On an empty field the sign icon leaves it empty.
        d.findViewById(R.id.imgSigned).performClick();
        assertEquals("", text(d, R.id.editDiscount));

        Intent free = new Intent(d, DiscountActivity.class) // table 4 has no open bill: load and calculation not ok
                .putExtra("tableData", TABLE3.replace("\"tischnr\":3", "\"tischnr\":4"));
        DiscountActivity e = Robolectric.buildActivity(DiscountActivity.class, free).setup().get();
        e.findViewById(R.id.buttonFood).performClick();
        CheckBox all = e.findViewById(R.id.chkAll);
        waitFor(all::isChecked); // the reply went through: no rows, all of them selected
    }

    @Test
    public void splitBillMovesALineAndSavesItThenTheBillScreenCloses() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        menu(a, R.id.miSplitBill);
        IntentForResult started = startedForResult(a);
        // Request code 11 marks the split-bill screen.
        assertEquals(11, started.requestCode);
        SplitBillActivity s = Robolectric.buildActivity(SplitBillActivity.class, started.intent).setup().get();
        // The subtitle carries the bill number, 502.
        assertEquals("Split Bill - 502", text(s, R.id.Subtitle));
        View salmon = row(list(s, R.id.recyclerView, 4), 0);
        assertEquals("1 Grilled Salmon", text(salmon, R.id.txtTitle));
        // Clicking a line moves it out of the first list, 4 rows down to 3, and the total shows
        // the moved line's 18.5.
        salmon.performClick();
        assertEquals(3, ((RecyclerView) s.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("18.5", text(s, R.id.textViewTotal));
        // After saving, the split screen's own result code and intent are handed to the bill
        // screen, which then finishes.
        menu(s, R.id.miSave);
        waitFor(s::isFinishing);
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(a.isFinishing());

        // Reopened with the same intent, the saved move is read back: salmon sits in the second
        // list and three lines stay in the first.
        SplitBillActivity again = Robolectric.buildActivity(SplitBillActivity.class, started.intent).setup().get();
        assertEquals("1 Grilled Salmon", text(row(list(again, R.id.recyclerView2, 1), 0), R.id.txtTitle));
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void printPreviewFromTheMenuShowsTheBillOfItsRechnr() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OrderedActivity a = ordered(TABLE6, "57.5");
        menu(a, R.id.miPrintOrdered);
        // Print preview is started without a result; it carries the bill number 502 as rechnr.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PrintOrderedActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(502, i.getIntExtra("rechnr", 0));
        PrintOrderedActivity p = Robolectric.buildActivity(PrintOrderedActivity.class, i).setup().get();
        // The preview lists the bill's four lines, the first with its number, name and price.
        View first = row(list(p, R.id.recyclerView, 4), 0);
        assertEquals("TABLE : 6", text(p, R.id.txtTableInfo));
        assertEquals("1", text(first, R.id.txtNo));
        assertEquals("Grilled Salmon", text(first, R.id.txtArticle));
        assertEquals("18.5", text(first, R.id.txtPrice));
    }
}

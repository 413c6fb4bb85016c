/*
 * Exercises TablesActivity, the table grid of the stored outlet, in live and demo logins, by
 * waiting on its fields (recyclerView, tTischDisplay, progressDialog) rather than on fixed delays.
 * cell finds a table by matching tischnr in tTischDisplay, scrolls to that position and returns
 * the bound item view, whose text views texts reads in CELL order. Started screens are checked by
 * class name through the activity shadow. The outlet picker DepartmentActivity is built and driven
 * to produce the result that is fed back across a pause and resume. postOrder writes a bill
 * through postItem, so a refresh or a tap can observe a table that changed after the grid loaded.
 */
package seldefen.com.vhpordertaker.tables;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.GuestInfoActivity;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.ReservedInfoActivity;
import seldefen.com.vhpordertaker.openTable.OpenTableActivity;
import seldefen.com.vhpordertaker.orders.ArticleActivity;
import seldefen.com.vhpordertaker.printing.PrinterSetting;

public class TablesActivityTest extends AppTestBase {
    /**
     * Text views in a cell's display order; texts skips ids a cell's layout lacks, so a free table
     * yields only its number.
     */
    private static final int[] CELL = {R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};

    /** TablesActivity as the app starts it after a live login with outlet 1 stored, once its grid has loaded. */
    private static TablesActivity live() throws Exception {
        // Logs in live with outlet 1 stored; that outlet's grid holds 8 tables.
        loggedInAs("waiter1", "secret", "W1", 1);
        return loaded(Robolectric.buildActivity(TablesActivity.class).setup().get(), 8);
    }

    private static TablesActivity loaded(TablesActivity a, int tables) throws Exception {
        // The item count alone can match before a reload ends, so the dialog must also be down.
        waitFor(() -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getItemCount() == tables
                && !a.progressDialog.isShowing());
        return a;
    }

    private static View cell(TablesActivity a, int tischnr) throws Exception {
        // tTischDisplay holds the rows as currently shown, filtered or not, so index i is also the
        // adapter position.
        for (int i = 0; i < a.tTischDisplay.length(); i++) {
            if (a.tTischDisplay.getJSONObject(i).getInt("tischnr") != tischnr) continue;
            // Scrolling makes the list bind that position, and the wait covers the bind finishing.
            a.recyclerView.scrollToPosition(i);
            final int p = i;
            waitFor(() -> a.recyclerView.findViewHolderForAdapterPosition(p) != null);
            return a.recyclerView.findViewHolderForAdapterPosition(p).itemView;
        }
        // Also reached when a search filter hides the table.
        throw new AssertionError("no table " + tischnr);
    }

    /** The grid's row at index has a bill and the reload is over. */
    private static boolean billed(TablesActivity a, int index) {
        try {
            // A row counts as billed once it carries a rechnr; the check also needs the dialog
            // down. The checked JSONException is rethrown as an AssertionError so this can run
            // inside a waitFor condition.
            return a.tTischDisplay.getJSONObject(index).has("rechnr") && !a.progressDialog.isShowing();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View v) {
        List<String> l = new ArrayList<>();
        for (int id : CELL) if (v.findViewById(id) != null) l.add(((TextView) v.findViewById(id)).getText().toString());
        return l;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> screen) throws Exception {
        // Some taps start a screen only after asynchronous work, so the test peeks until an intent
        // is queued; getNextStartedActivity then removes it from the queue.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(MenuItem item) {
        ((MenuItemImpl) item).invoke();
    }

    /** Waits for the outlet picker, checks the outlets it lists, ticks one and leaves with Back; returns the result. */
    private static Intent pickOutlet(TablesActivity a, String outlet, String... listed) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DepartmentActivity.class.getName(), request.getComponent().getClassName());
        DepartmentActivity d = Robolectric.buildActivity(DepartmentActivity.class, request).setup().get();
        RecyclerView rv = d.findViewById(R.id.recyclerView);
        // Waits until the picker shows as many rows as outlets are expected.
        waitFor(() -> rv.getChildCount() == listed.length);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            CheckBox box = rv.getChildAt(i).findViewById(R.id.checkBox);
            names.add(box.getText().toString());
            // Ticks the box whose label matches the wanted outlet.
            if (outlet.equals(names.get(i))) box.performClick();
        }
        assertEquals(Arrays.asList(listed), names);
        // Leaving with Back is what returns RESULT_OK carrying the ticked outlet.
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        return shadowOf(d).getResultIntent();
    }

    /** Opens a bill on the stand-in the way the order screens do: postItem with one article (Nasi Goreng, 2 x 12). */
    private static void postOrder(int tischnr, String guest) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WEB_SERVICE + "Restaurant/postItem").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The user key is the one stored in preferences at login, so the request authenticates as
        // the logged-in waiter.
        String[] h = {"inputUsername", "waiter1", "inputUserkey", prefs().getString("userkey", ""), "recId", "0",
                "tischnr", "" + tischnr, "currDept", "1", "gname", guest, "currRoom", "0", "resnr", "0", "reslinnr", "0",
                "userInit", "W1", "Content-Type", "application/json"};
        for (int i = 0; i < h.length; i += 2) c.setRequestProperty(h[i], h[i + 1]);
        // One article at qty 2 and price 12.0, so the table later shows a total of 24.
        c.getOutputStream().write(("{\"request\":{\"menuList\":{\"menu-list\":[{\"rec-id\":5201,\"description\":"
                + "\"Nasi Goreng\",\"qty\":2,\"special-request\":\"\",\"price\":12.0}]}}}").getBytes(UTF_8));
        // Only a response containing outputOkFlag true counts as a posted bill.
        assertTrue(new String(c.getInputStream().readAllBytes(), UTF_8).contains("\"outputOkFlag\":true"));
    }

    @Test
    public void outletsListedAndChosenLive() throws Exception {
        // A stored outlet of -1 makes TablesActivity open the outlet picker on start.
        loggedInAs("waiter1", "secret", "W1", -1);
        ActivityController<TablesActivity> c = Robolectric.buildActivity(TablesActivity.class).setup();
        TablesActivity a = c.get();
        Intent result = pickOutlet(a, "Pool Bar", "Restaurant", "Pool Bar", "Room Service");
        // Pause, result, resume mirrors the order Android uses when a started screen returns.
        c.pause();
        shadowOf(a).receiveResult(new Intent(a, DepartmentActivity.class), Activity.RESULT_OK, result);
        c.resume();
        assertEquals("Pool Bar - waiter1", a.Subtitle.getText().toString());
        // The chosen outlet's number, 2, is saved as deptNum.
        assertEquals(2, prefs().getInt("deptNum", -1));
        loaded(a, 3);
        assertEquals(Arrays.asList("12", "1", "00:10", "12.5", "Wright, Emily"), texts(cell(a, 12)));

        click(a.miPrinterSetting);  // back from the printer settings the outlet reloads as on any return
        started(a, PrinterSetting.class);
        c.pause();
        c.resume();
        // Resume alone shows the loading dialog again, and loaded then waits for the reload of the
        // outlet's 3 tables.
        assertTrue(a.progressDialog.isShowing());
        loaded(a, 3);

        // The outlet picker can also be reopened from the menu.
        click(a.miSelectDept);
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(DepartmentActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** In demo mode the load after the pick is synchronous: the dialog the resume used to show again stayed up. */
    @Test
    public void outletChosenInDemoModeLeavesNoDialogUp() throws Exception {
        loggedInDemo(-1);
        ActivityController<TablesActivity> c = Robolectric.buildActivity(TablesActivity.class).setup();
        TablesActivity a = c.get();
        Intent result = pickOutlet(a, "Lobby Bar", "Garden Restaurant", "Lobby Bar", "Room Service");
        c.pause();
        shadowOf(a).receiveResult(new Intent(a, DepartmentActivity.class), Activity.RESULT_OK, result);
        c.resume();
        // Runs work the resume posted, after which the synchronous demo load should have left the
        // dialog down.
        shadowOf(getMainLooper()).idle();
        assertEquals("Lobby Bar - demouser", a.Subtitle.getText().toString());
        assertEquals(2, prefs().getInt("deptNum", -1));
        assertEquals(10, a.recyclerView.getAdapter().getItemCount());
        assertFalse(a.progressDialog.isShowing());
    }

    /** The demo load runs from the 2-second timer: it must touch the views on the main thread. */
    @Test
    public void demoGridLoadsAndOpensTables() throws Exception {
        loggedInDemo(1);
        // The demo outlet 1 grid holds 10 tables.
        TablesActivity a = loaded(Robolectric.buildActivity(TablesActivity.class).setup().get(), 10);
        assertEquals("Garden Restaurant - demouser", a.Subtitle.getText().toString());
        List<String> t3 = texts(cell(a, 3));
        // Index 2 of the cell texts is left unchecked; the number, the second field, the total and
        // the guest are compared.
        assertEquals(Arrays.asList("3", "2", "235,000", "Walker, Tom"), Arrays.asList(t3.get(0), t3.get(1), t3.get(3), t3.get(4)));
        assertEquals("Garcia, Maria", texts(cell(a, 8)).get(1));

        cell(a, 3).performClick();
        // Table 3 carries bill 1001, so the tap goes to ArticleActivity; free table 1 goes to
        // OpenTableActivity.
        assertEquals(1001, new JSONObject(started(a, ArticleActivity.class).getStringExtra("tableData")).getInt("rechnr"));
        cell(a, 1).performClick();
        assertEquals(1, new JSONObject(started(a, OpenTableActivity.class).getStringExtra("data")).getInt("tischnr"));
    }

    @Test
    public void gridShowsEachStateAndRefreshShowsATablePostedTo() throws Exception {
        TablesActivity a = live();
        assertEquals("Restaurant - waiter1", a.Subtitle.getText().toString());
        assertEquals(Arrays.asList("3", "2", "00:50", "40", "-"), texts(cell(a, 3)));
        assertEquals(Arrays.asList("5", "Lee, Daniel", "5", "19:00-21:00"), texts(cell(a, 5)).subList(0, 4));
        Calendar now = Calendar.getInstance();  // the reserved cell counts down to 19:00
        // Milliseconds until 19:00; at 17:30 that is (1140 − 1050) minutes × 60000 = 5,400,000,
        // formatted as HH:mm.
        long left = (19 * 60 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE)) * 60000L;
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String startsIn = texts(cell(a, 5)).get(4);
        // One minute less is also accepted, because the minute can turn between rendering the cell
        // and computing left.
        assertTrue(startsIn, startsIn.equals(hhmm.format(new Date(left))) || startsIn.equals(hhmm.format(new Date(left - 60000))));
        assertEquals(Arrays.asList("1"), texts(cell(a, 1)));

        // The bill is posted outside the app, so only the refresh can bring it into the grid.
        postOrder(1, "Walker, Tom");
        click(a.miRefresh);
        // Table 1 sits at index 0, and its row gains a rechnr once the reload ends.
        waitFor(() -> billed(a, 0));
        List<String> t1 = texts(cell(a, 1));
        // The fourth text is the bill total: 2 × 12 = 24.
        assertEquals(Arrays.asList("1", "24", "Walker, Tom"), Arrays.asList(t1.get(0), t1.get(3), t1.get(4)));
    }

    @Test
    public void searchNarrowsTheGridByGuestOrTable() throws Exception {
        TablesActivity a = live();
        // setQuery without submit still filters: "ANDERSON" matches table 6's guest regardless of
        // case, "5" matches only table 5, and an empty query restores all 8.
        a.searchView.setQuery("ANDERSON", false);
        assertEquals(1, a.recyclerView.getAdapter().getItemCount());
        assertEquals(6, a.tTischDisplay.getJSONObject(0).getInt("tischnr"));
        a.searchView.setQuery("5", false);
        assertEquals(1, a.recyclerView.getAdapter().getItemCount());
        assertEquals(5, a.tTischDisplay.getJSONObject(0).getInt("tischnr"));
        a.searchView.setQuery("", false);
        assertEquals(8, a.recyclerView.getAdapter().getItemCount());
    }

    /** A tap opens a free table on OpenTable and a billed one on the order screen; a table billed since the load reloads. */
    @Test
    public void tapOpensTheTableByItsBill() throws Exception {
        TablesActivity a = live();
        cell(a, 1).performClick();
        Intent open = started(a, OpenTableActivity.class);
        assertEquals(1, new JSONObject(open.getStringExtra("data")).getInt("tischnr"));
        assertEquals("Restaurant", new JSONObject(open.getStringExtra("selectedDept")).getString("depart"));
        cell(a, 3).performClick();
        assertEquals(501, new JSONObject(started(a, ArticleActivity.class).getStringExtra("tableData")).getInt("rechnr"));

        // Table 2 is billed after the load, so the grid's copy of it is stale when tapped.
        postOrder(2, "");
        cell(a, 2).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Table record has been changed. This page will be automatically refreshed",
                ShadowToast.getTextOfLatestToast());
        // The tap starts nothing; instead it toasts and reloads until table 2, at index 1, shows
        // its bill.
        waitFor(() -> billed(a, 1));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void reservedTableShowsItsReservation() throws Exception {
        TablesActivity a = live();
        // On a reserved cell the image button opens ReservedInfoActivity with the reservation's
        // details.
        cell(a, 5).findViewById(R.id.imageButton).performClick();
        ReservedInfoActivity r = Robolectric.buildActivity(ReservedInfoActivity.class,
                started(a, ReservedInfoActivity.class)).setup().get();
        assertEquals("Lee, Daniel", text(r, R.id.txtGuestName));
        assertEquals("5", text(r, R.id.txtPax));
        assertEquals("+62 812 5550 101", text(r, R.id.txtPhoneNr));
        assertEquals("Window side, birthday cake at 20:00", text(r, R.id.txtNotes));
        assertEquals("19:00-21:00", text(r, R.id.txtDuration));
        // The remaining time depends on the clock, so only its shape is checked, and either part
        // may be negative.
        assertTrue(text(r, R.id.txtRemainingTime).matches("-?\\d+:-?\\d+"));
    }

    @Test
    public void servingTableOfAnInHouseGuestShowsGuestInfo() throws Exception {
        TablesActivity a = live();
        // The info button is hidden on table 3 and shown on table 6, whose guest the info screen
        // then shows.
        assertEquals(View.INVISIBLE, cell(a, 3).findViewById(R.id.imageButton).getVisibility());
        View info = cell(a, 6).findViewById(R.id.imageButton);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        GuestInfoActivity g = Robolectric.buildActivity(GuestInfoActivity.class,
                started(a, GuestInfoActivity.class)).setup().get();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        assertEquals("Anderson, Paul", text(g, R.id.txtGuestName));
        assertEquals("101", text(g, R.id.txtRoom));
        // Arrival and departure are expected two days before and three days after today, formatted
        // as dd/MM/yyyy.
        assertEquals(LocalDate.now().minusDays(2).format(f), text(g, R.id.txtArrival));
        assertEquals(LocalDate.now().plusDays(3).format(f), text(g, R.id.txtDeparture));
        assertEquals("3", text(g, R.id.txtPax));
        assertEquals("6", text(g, R.id.txtTable));
    }

    @Test
    public void printerSettingOpensFromTheMenu() throws Exception {
        TablesActivity a = live();
        click(a.miPrinterSetting);
        started(a, PrinterSetting.class);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void tabletPlanModeLaysTablesOutByPosition() throws Exception {
        TablesActivity a = live();
        assertTrue(a.isTablet);
        // Plan mode hides the grid, shows the plan and disables search; the second tap reverses
        // all three.
        a.imageViewChangeTableMode.performClick();
        assertEquals(View.VISIBLE, a.linearLayoutTablePlan.getVisibility());
        assertEquals(View.GONE, a.recyclerView.getVisibility());
        assertFalse(a.searchView.isEnabled());
        assertEquals(8, a.viewContainerTablePlan.getChildCount());
        Button six = (Button) a.viewContainerTablePlan.getChildAt(5);
        assertEquals("6", six.getText().toString());
        // Button positions are expected as x 300 times scaleX and y 300 (360 minus 60) times
        // scaleY.
        assertEquals(300 * a.scaleX, six.getX(), 0.01);
        assertEquals((360 - 60) * a.scaleY, six.getY(), 0.01);
        int red = a.getColor(R.color.button_tint_table_plan_red);
        // Table 6's button takes the red plan tint, and table 1's does not.
        assertEquals(red, six.getBackgroundTintList().getDefaultColor());
        assertFalse(red == ((Button) a.viewContainerTablePlan.getChildAt(0)).getBackgroundTintList().getDefaultColor());

        a.imageViewChangeTableMode.performClick();
        assertEquals(View.GONE, a.linearLayoutTablePlan.getVisibility());
        assertEquals(View.VISIBLE, a.recyclerView.getVisibility());
        assertTrue(a.searchView.isEnabled());

        a.searchView.setQuery("ANDERSON", false);  // a grid filter left on does not change what a plan button opens
        a.imageViewChangeTableMode.performClick();
        // The first plan button still opens table 1 even though the grid filter would hide it.
        a.viewContainerTablePlan.getChildAt(0).performClick();
        assertEquals(1, new JSONObject(started(a, OpenTableActivity.class).getStringExtra("data")).getInt("tischnr"));
    }

    /** A stored outlet that is missing ends the load with the dialog down; one without access reopens the picker. */
    @Test
    public void storedOutletNotUsable() throws Exception {
        // Outlet 9 does not exist: the load ends with the dialog down and no picker is started.
        loggedInAs("waiter1", "secret", "W1", 9);
        TablesActivity a = Robolectric.buildActivity(TablesActivity.class).setup().get();
        waitFor(() -> !a.progressDialog.isShowing());
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        // This waiter has outlet 3 stored without access to it, so TablesActivity reopens the
        // outlet picker.
        loggedInAs("waiter2", "pass2", "W2", 3);
        TablesActivity b = Robolectric.buildActivity(TablesActivity.class).setup().get();
        waitFor(() -> shadowOf(b).peekNextStartedActivityForResult() != null);
        assertEquals(DepartmentActivity.class.getName(),
                shadowOf(b).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

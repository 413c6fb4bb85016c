/*
 * Starts OpenTableActivity with a table and a department as JSON extras, fills pax, guest name and
 * room, confirms, and reads the tableData that reaches ArticleActivity. The room and guest pickers
 * are started for a result. pickFrom builds the list screen from the captured intent, lets the
 * test choose a row, and feeds the picker's result code and intent back into the open-table
 * screen. Live tests load the lists from the local back office after loggedInAs; the demo test
 * uses loggedInDemo, so the lists come from bundled assets.
 */
package seldefen.com.vhpordertaker.openTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.orders.ArticleActivity;

public class OpenTableActivityTest extends AppTestBase {
    /** Free table 1 of the Restaurant as TablesActivity hands it over (t-tisch row, isReserved, Q31 keys). */
    private static final String TABLE = "{\"tischnr\":1,\"departement\":1,\"bezeich\":\"Table 1\",\"normalbeleg\":2,"
            + "\"roomcharge\":true,\"kellner-nr\":1,\"deci1\":60,\"deci2\":140,\"isReserved\":false,"
            + "\"dateOpened\":\"\",\"timeOpened\":0,\"x\":60,\"y\":140}";
    /**
     * The department extra is passed on unchanged; confirm compares the forwarded string to this
     * exact text.
     */
    private static final String DEPT = "{\"num\":1,\"depart\":\"Restaurant\",\"access-flag\":true}";

    private static OpenTableActivity openTable() {
        // The open-table screen reads the table from "data" and the department from
        // "selectedDept".
        Intent intent = new Intent().putExtra("data", TABLE).putExtra("selectedDept", DEPT);
        return Robolectric.buildActivity(OpenTableActivity.class, intent).setup().get();
    }

    /** Types the pax, confirms and returns the order screen's tableData. */
    private static JSONObject confirm(OpenTableActivity activity, String pax) throws Exception {
        ((EditText) activity.findViewById(R.id.txtPax)).setText(pax);
        activity.findViewById(R.id.txtConfirm).performClick();
        // If no screen was started, next is null and the following line fails the test.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DEPT, next.getStringExtra("selectedDept"));
        return new JSONObject(next.getStringExtra("tableData"));
    }

    private static ListView rows(Activity list) {
        // The second child of tableView holds the rows; the first holds the column headers, as the
        // room test taps them. The loop returns the first ListView child found.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tableView)).getChildAt(1);
        for (int i = 0; ; i++) if (swipe.getChildAt(i) instanceof ListView) return (ListView) swipe.getChildAt(i);
    }

    private static String text(OpenTableActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the list behind {@code button}, lets {@code pick} choose a row and hands the result back. */
    private static <T extends Activity> void pickFrom(OpenTableActivity activity, int button, Class<T> list,
            ListPick<T> pick) throws Exception {
        activity.findViewById(button).performClick();
        // The same captured intent builds the picker and, in receiveResult, tells the open-table
        // screen which request is answered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(list.getName(), request.getComponent().getClassName());
        T screen = Robolectric.buildActivity(list, request).setup().get();
        pick.pick(screen, rows(screen));
        // The picker's finished state, its result code and result intent, is handed to the
        // open-table screen's onActivityResult.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * A picker body may throw, unlike java.util.function types, so it can call waitFor.
     */
    interface ListPick<T> {
        void pick(T screen, ListView rows) throws Exception;
    }

    @Test
    public void paxIsRefusedBelowOneAndATypedGuestOpensTheOrderScreen() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OpenTableActivity activity = openTable();
        // The title joins "Open" and the table's bezeich.
        assertEquals("Open Table 1", activity.getSupportActionBar().getTitle());

        ((EditText) activity.findViewById(R.id.txtPax)).setText("0");
        // A pax of 0 shows a toast and starts no screen.
        activity.findViewById(R.id.txtConfirm).performClick();
        assertEquals("Please insert a valid pax", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.txtGuestName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field sits two FrameLayouts deep inside the dialog's custom panel.
        EditText name = (EditText) ((FrameLayout) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        name.setText("Lee, Daniel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the positive button's listener copy the typed name into the guest field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lee, Daniel", text(activity, R.id.txtGuestName));

        JSONObject tableData = confirm(activity, "3");
        // The typed pax becomes belegung and the typed name bilname, while the table number and
        // department come from TABLE.
        assertEquals(3, tableData.getInt("belegung"));
        assertEquals("Lee, Daniel", tableData.getString("bilname"));
        assertEquals(1, tableData.getInt("tischnr"));
        assertEquals(1, tableData.getInt("departement"));
    }

    @Test
    public void aRoomPickedFromTheSortedNarrowedListFillsRoomAndName() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OpenTableActivity activity = openTable();
        pickFrom(activity, R.id.btnRoom, RoomListActivity.class, (screen, rows) -> {
            // The back office answers with four rooms; the wait ends once all of them are in the
            // adapter.
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
            View roomHeader = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tableView)).getChildAt(0)).getChildAt(0);
            // Tapping the first header twice changes the sort twice, so position 0 below is the
            // first row of the sorted, filtered list.
            roomHeader.performClick();
            roomHeader.performClick();
            ((SearchView) screen.findViewById(R.id.searchView)).setQuery("müller", false);
            // The search filters locally: the count drops to 2 without waiting for the network.
            assertEquals(2, rows.getAdapter().getCount());
            rows.performItemClick(null, 0, 0);
        });
        // The picked row fills both the room number and the guest name.
        assertEquals("311", text(activity, R.id.txtRoom));
        assertEquals("Müller, Hans", text(activity, R.id.txtGuestName));

        JSONObject tableData = confirm(activity, "2");
        // Confirm carries the picked room, name and reservation keys into the order screen's
        // tableData.
        assertEquals("311", tableData.getString("currRoom"));
        assertEquals("Müller, Hans", tableData.getString("bilname"));
        assertEquals(1003, tableData.getInt("resnr"));
        assertEquals(2, tableData.getInt("reslinnr"));
    }

    @Test
    public void aGuestFoundBySearchIsPicked() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        OpenTableActivity activity = openTable();
        pickFrom(activity, R.id.btnGuest, GuestListActivity.class, (screen, rows) -> {
            SearchView search = screen.findViewById(R.id.searchView);
            search.setQuery("a", false);
            // Each query goes to the back office, so the test waits for its answer to fill the
            // adapter.
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
            search.setQuery("tan", false); // the narrower answer keeps none of the earlier rows
            waitFor(() -> rows.getAdapter().getCount() == 1);
            rows.performItemClick(null, 0, 0);
        });
        assertEquals("Tanaka, Yuki", text(activity, R.id.txtGuestName));
        assertEquals("Tanaka, Yuki", confirm(activity, "1").getString("bilname"));
    }

    @Test
    public void roomListOutlivesAFailedLoadAHeaderTapAndTheKeyboardsDoneKey() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // The session is seeded first, then the back office is stopped, so the room list load
        // fails and shows a toast.
        backOffice.stop();
        RoomListActivity screen = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tableView)).getChildAt(0)).getChildAt(0).performClick();
        SearchView search = screen.findViewById(R.id.searchView);
        // The SearchView's inner text field is not exposed, so its id is looked up by resource
        // name.
        int field = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        ((EditText) search.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Neither a header tap on the empty list nor the Done key may close the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void demoListsReadTheAssetsAndAGuestPickKeepsThePickedRoom() throws Exception {
        loggedInDemo(1);
        OpenTableActivity activity = openTable();
        pickFrom(activity, R.id.btnRoom, RoomListActivity.class, (screen, rows) -> {
            // Demo rooms come from assets without a network call, so all 5 rows are there at once.
            assertEquals(5, rows.getAdapter().getCount());
            rows.performItemClick(null, 1, 1);
        });
        pickFrom(activity, R.id.btnGuest, GuestListActivity.class, (screen, rows) -> {
            ((SearchView) screen.findViewById(R.id.searchView)).setQuery("zzz", false);
            waitFor(() -> rows.getAdapter() != null);
            assertEquals(6, rows.getAdapter().getCount());
            rows.performItemClick(null, 2, 2);
        });
        // The guest pick replaces the name but keeps room 112 from the earlier room pick.
        assertEquals("112", text(activity, R.id.txtRoom));
        assertEquals("Meyer, Anna", text(activity, R.id.txtGuestName));
        JSONObject tableData = confirm(activity, "2");
        assertEquals("Meyer, Anna", tableData.getString("bilname"));
        assertEquals("112", tableData.getString("currRoom"));
        // The reservation number 2002 also reaches tableData.
        assertEquals(2002, tableData.getInt("resnr"));
    }
}

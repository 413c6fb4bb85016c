/*
 * Drives the order flow under Robolectric: a free table is confirmed in OpenTableActivity, rows
 * are picked in ArticleActivity, its cart badge starts CartActivity for result, and the cart's
 * send menu item posts the order. cartFrom stores the ArticleActivity and the cart's request
 * intent in fields, so a test can later feed the cart's result back to that same screen and check
 * whether it closes or rebuilds its selection. Outcomes are checked by reading the table's open
 * bill back over HTTP with openTable and then getBill. Each test logs in through AppTestBase
 * before it builds any screen.
 */
package seldefen.com.vhpordertaker.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.LoginActivity;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.openTable.OpenTableActivity;

public class CartActivityTest extends AppTestBase {
    /**
     * Outlet 1 as the selectedDept extra; call and billLines pass currDept 1 so that they read the
     * same outlet.
     */
    private static final String DEPT = "{\"num\":1,\"depart\":\"Restaurant\",\"access-flag\":true}";
    /**
     * Set by cartFrom and kept because receiveResult must target this screen with the exact intent
     * it used to start the cart.
     */
    private ArticleActivity article;
    private Intent cartIntent;

    /** ArticleActivity as OpenTableActivity starts it for free table 1 (2 pax). */
    private Intent articleIntentForFreeTable() {
        // The table JSON has no rechnr, so OpenTableActivity treats table 1 as free and asks for a
        // pax count first.
        Intent data = new Intent().putExtra("selectedDept", DEPT).putExtra("data", "{\"tischnr\":1,\"departement\":1,"
                + "\"bezeich\":\"Table 1\",\"normalbeleg\":2,\"roomcharge\":true,\"kellner-nr\":1,\"isReserved\":false}");
        OpenTableActivity open = Robolectric.buildActivity(OpenTableActivity.class, data).setup().get();
        ((EditText) open.findViewById(R.id.txtPax)).setText("2");
        // Confirming starts the next screen; getNextStartedActivity removes that intent from the
        // shadow's queue, so only the first call sees it.
        open.findViewById(R.id.txtConfirm).performClick();
        return shadowOf(open).getNextStartedActivity();
    }

    /** Selects the listed articles' rows in ArticleActivity, taps the cart icon and opens the started cart. */
    private CartActivity cartFrom(Intent articleIntent, int... rows) throws Exception {
        article = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();
        RecyclerView list = article.findViewById(R.id.recyclerView);
        // The article list fills asynchronously, so clicks must wait until the adapter exists and
        // holds rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int row : rows) {
            // Each click can rebind the list, so it is laid out again before each row lookup;
            // otherwise findViewHolderForAdapterPosition may return null.
            layout(list);
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        article.getWindow().getDecorView().findViewById(R.id.badge_icon).performClick();
        // The cart is started for result, and its request intent is kept in cartIntent for the
        // later receiveResult.
        cartIntent = shadowOf(article).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CartActivity.class, cartIntent).setup().get();
    }

    private static RecyclerView layout(RecyclerView list) {
        // Runs queued main-looper work such as adapter updates before measuring, so the layout
        // sees the current rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        // A measure spec of 0 is UNSPECIFIED, and the 1000 x 4000 layout is tall enough that every
        // row the tests read gets a bound view holder.
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static TextView text(RecyclerView list, int row, int id) {
        // Throws a NullPointerException if the row is not laid out, so callers run layout first.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private static JSONObject call(String path, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WEB_SERVICE + path).openConnection();
        c.setRequestProperty("inputUsername", "waiter1");
        // The user key is derived with LoginActivity's own helpers, so these requests authenticate
        // the way the app's requests do.
        c.setRequestProperty("inputUserkey", LoginActivity.sha1(LoginActivity.createUserKey("1234", "waiter1", "secret")));
        // Headers are name/value pairs; an odd count throws at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        try (InputStream in = c.getInputStream()) {
            // The body is read as UTF-8 and unwrapped from its "response" object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
        }
    }

    /** The open bill's lines on a table of outlet 1, read back from the back office. */
    private static JSONArray billLines(int tischnr) throws Exception {
        // openTable on a billed table returns its rechnr, which getBill needs to list the lines.
        int rechnr = call("Restaurant/openTable", "currDept", "1", "tischnr", String.valueOf(tischnr)).getInt("rechnr");
        return call("Restaurant/getBill", "rechnr", String.valueOf(rechnr), "currDept", "1",
                "doubleCurrency", "false", "availTHBill", "false").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");
    }

    private void sendAndWait(CartActivity cart) throws Exception {
        // Clearing earlier toasts makes the wait below react only to a toast from this send.
        ShadowToast.reset();
        shadowOf(cart).clickMenuItem(R.id.miPost);
        // Success finishes the cart, while a refusal or demo mode shows a toast, so either
        // condition ends the wait.
        waitFor(() -> cart.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void cartListsTheArticlesAndSendOpensTheTablesBill() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // Rows sorted by name: 0 Beef Burger (14.0), 1 Caesar Salad (8.0).
        CartActivity cart = cartFrom(articleIntentForFreeTable(), 0, 1);
        // The cart's list must be laid out before its rows can be read.
        RecyclerView list = layout(cart.findViewById(R.id.recyclerView));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Beef Burger", text(list, 0, R.id.txtArticle).getText().toString());
        assertEquals("Caesar Salad", text(list, 1, R.id.txtArticle).getText().toString());

        // Qty 2 on the burger, an instruction on the salad as OrderInstructionActivity returns it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPlus).performClick();
        // The special-request icon starts OrderInstructionActivity for result, with the request
        // choices in the reqList extra.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewSpecialRequest).performClick();
        Intent instructions = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(OrderInstructionActivity.class.getName(), instructions.getComponent().getClassName());
        assertEquals(5, new JSONArray(instructions.getStringExtra("reqList")).length());
        // The result is delivered the way OrderInstructionActivity returns it: a JSON array of
        // selected requests.
        shadowOf(cart).receiveResult(instructions, Activity.RESULT_OK, new Intent().putExtra("specialRequest",
                "[{\"nr\":4,\"bezeich\":\"No onions\",\"selected\":true},{\"nr\":9998,\"bezeich\":\"Extra bread\",\"selected\":true}]"));
        layout(list);
        assertEquals("2", text(list, 0, R.id.txtQty).getText().toString());
        // 2 × 14.0 for the burger plus 8.0 for the salad gives 36.
        assertEquals("Total: 36", ((TextView) cart.findViewById(R.id.txtTotal)).getText().toString());

        sendAndWait(cart);
        assertTrue(cart.isFinishing());
        // A successful send finishes with RESULT_CANCELED and no data; ArticleActivity takes that
        // as the signal to close back to the tables.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cart).getResultCode());
        assertNull(shadowOf(cart).getResultIntent());
        JSONArray lines = billLines(1);
        assertEquals(2, lines.length());
        assertEquals("Beef Burger", lines.getJSONObject(0).getString("bezeich"));
        assertEquals(2, lines.getJSONObject(0).getInt("anzahl"));
        assertEquals(8.0, lines.getJSONObject(1).getDouble("epreis"), 0);
        // The selected requests reach the bill line joined by ", " in the order they were
        // returned.
        assertEquals("No onions, Extra bread", lines.getJSONObject(1).getString("request-str"));

        // ArticleActivity closes back to the tables.
        shadowOf(article).receiveResult(cartIntent, Activity.RESULT_CANCELED, null);
        assertTrue(article.isFinishing());
    }

    @Test
    public void backReturnsTheEditedCartToTheArticleList() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        CartActivity cart = cartFrom(articleIntentForFreeTable(), 0);
        RecyclerView list = layout(cart.findViewById(R.id.recyclerView));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPlus).performClick();
        // Back returns the edited cart as the result intent, unlike a send.
        cart.onBackPressed();
        assertTrue(cart.isFinishing());
        // ArticleActivity rebuilds its selection from the returned cart.
        shadowOf(article).receiveResult(cartIntent, Activity.RESULT_CANCELED, shadowOf(cart).getResultIntent());
        assertTrue(!article.isFinishing());
        // The raised quantity of 2 survives the round trip into ArticleActivity's row.
        assertEquals("2", text(layout(article.findViewById(R.id.recyclerView)), 0, R.id.txtQty).getText().toString());
    }

    @Test
    public void tableWithBillIsCheckedThenPostedOnThatBill() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // prepareTablePlan lists the outlet's open bills, and the first is table 3's with rechnr
        // 501.
        JSONArray bills = call("Restaurant/prepareTablePlan", "dept", "1").getJSONObject("tHBill").getJSONArray("t-h-bill");
        JSONObject table3 = bills.getJSONObject(0);
        assertEquals(501, table3.getInt("rechnr"));
        // A tableData extra that already has a rechnr starts ArticleActivity directly, so the
        // order posts onto that bill.
        Intent intent = new Intent().putExtra("tableData", table3.toString()).putExtra("selectedDept", DEPT);
        CartActivity cart = cartFrom(intent, 4); // Cola
        sendAndWait(cart);
        assertTrue(cart.isFinishing());
        JSONArray lines = billLines(3);
        // The bill held three lines before this send, so the Cola is appended as the fourth, at
        // index 3.
        assertEquals(4, lines.length());
        assertEquals("Cola", lines.getJSONObject(3).getString("bezeich"));
    }

    @Test
    public void refusedPostShowsTheBackOfficesMessageAndStays() throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // A row of table 3 taken while it was free: the back office refuses a second bill on it.
        Intent intent = articleIntentForFreeTable();
        // Only tischnr is rewritten, so the cart posts as a new bill on a table that already has
        // one.
        intent.putExtra("tableData", new JSONObject(intent.getStringExtra("tableData")).put("tischnr", 3).toString());
        CartActivity cart = cartFrom(intent, 0);
        sendAndWait(cart);
        assertEquals("Some input parameter has wrong values.", ShadowToast.getTextOfLatestToast());
        assertTrue(!cart.isFinishing());
        // The refused send leaves table 3's bill at its three lines.
        assertEquals(3, billLines(3).length());
    }

    @Test
    public void demoModeSendOnlyCloses() throws Exception {
        loggedInDemo(1);
        CartActivity cart = cartFrom(articleIntentForFreeTable(), 0);
        sendAndWait(cart);
        // In demo mode the send only shows this toast and finishes without a result intent.
        assertEquals("Only available on live mode", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getResultIntent());
        assertTrue(cart.isFinishing());
    }
}

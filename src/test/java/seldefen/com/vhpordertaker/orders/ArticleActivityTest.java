/*
 * Robolectric tests of ArticleActivity, the phone order screen, as opened for a table that has a
 * bill and for a free one. A tall screen qualifier lays out every article row as a child of the
 * list, which the row helpers read. open logs in, stores the permission string, launches with
 * tableData and selectedDept and waits for the articles. After each click, settle idles the main
 * looper for 50 ms so the screen reflects it before asserting. Child screens started for a result
 * are kept in the request field. handBack delivers the child's result to that request, so
 * instructions, or a direct capture into request, must come before handBack.
 */
package seldefen.com.vhpordertaker.orders;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.ordered.OrderedActivity;

/** The phone's order screen as TablesActivity (table with a bill) and OpenTableActivity (new table) start it. */
@Config(qualifiers = "w400dp-h2000dp")
public class ArticleActivityTest extends AppTestBase {
    /**
     * The outlet passed as selectedDept; the cart test checks it is carried on to the cart screen.
     */
    static final String OUTLET = "{\"num\":1,\"depart\":\"Restaurant\",\"access-flag\":true}";
    /** Table 3's bill row, carried whole from prepareTablePlan by TablesActivity. */
    static final String TABLE3 = "{\"rechnr\":501,\"rec-id\":7001,\"tischnr\":3,\"departement\":1,\"belegung\":2,"
            + "\"saldo\":40,\"bilname\":\"\",\"resnr\":0,\"reslinnr\":0,\"kellner-nr\":1}";
    /** Free table 4's row with what OpenTableActivity adds to it. */
    static final String TABLE4 = "{\"tischnr\":4,\"departement\":1,\"bezeich\":\"Table 4\",\"normalbeleg\":4,"
            + "\"roomcharge\":true,\"kellner-nr\":1,\"bilname\":\"\",\"belegung\":2}";
    /**
     * The last child screen captured for a result; handBack sends the child's answer back under
     * it.
     */
    IntentForResult request;

    ArticleActivity open(String table, String permissions) throws Exception {
        loggedInAs("waiter1", "secret", "W1", 1);
        // The permission string is committed before launch so the screen reads it when it starts.
        prefs().edit().putString("userPermissions", permissions).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("tableData", table).putExtra("selectedDept", OUTLET);
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // Returns only once the article list has loaded.
        waitFor(() -> a.tHArtikelDisplay.length() > 0);
        return a;
    }

    ArticleActivity open(String table) throws Exception {
        // Default permissions: sixty characters, all "2"; the selection test sets the nineteenth
        // to "1" and tapping an article is then refused.
        return open(table, "2".repeat(60));
    }

    static void settle() {
        // Runs main-looper tasks that are posted now or due within 50 ms, such as adapter updates
        // and dialogs after a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Depth-first walk that adds the root before its children, so views come back in layout order;
     * the same list is filled and returned.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** Clicks the clickable view that holds the text. */
    static void clickText(View root, String text) {
        for (View v : views(root, TextView.class, new ArrayList<>()))
            if (((TextView) v).getText().toString().equals(text)) {
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                settle();
                return;
            }
        // Fails the test when no text view holds the text.
        throw new AssertionError("no " + text);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rows of a list, each as the texts of the given views. */
    static List<String> rows(RecyclerView list, int... ids) {
        // Settles first so pending updates are laid out. Only attached children are read; ids a
        // row lacks add nothing, and the other texts are joined by single spaces.
        settle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                TextView v = list.getChildAt(i).findViewById(id);
                if (v != null) sb.append(sb.length() > 0 ? " " : "").append(v.getText());
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** Article rows as "name price" and, on selected rows, the qty. */
    static List<String> articles(ArticleActivity a) {
        // An unselected row reads like "Coffee 3.5"; a selected one adds its qty, as in "Coffee
        // 3.5 2".
        return rows(a.findViewById(R.id.recyclerView), R.id.txtArticle, R.id.txtPrice, R.id.txtQty);
    }

    static View row(ArticleActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        settle();
        // Only attached rows are searched; no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.txtArticle).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no " + name);
    }

    static void press(ArticleActivity a, String name, int id) {
        (id == 0 ? row(a, name) : row(a, name).findViewById(id)).performClick();
        settle();
    }

    static void press(RecyclerView lines, int row, int id) {
        (id == 0 ? lines.getChildAt(row) : lines.getChildAt(row).findViewById(id)).performClick();
        settle();
    }

    static String badge(ArticleActivity a) {
        TextView badge = a.findViewById(R.id.badge_textView);
        // A hidden badge counts as empty, as when nothing is in the cart.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Types the texts into the latest dialog's fields and presses one of its buttons. */
    static Dialog answer(int button, String... texts) {
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Fields are filled in the order the tree walk finds them, so the first text goes to the
        // topmost field.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        settle();
        return d;
    }

    /** Opens the instruction screen the order screen has just started and ticks the named instructions. */
    OrderInstructionActivity instructions(ArticleActivity a, String... ticks) {
        // Expects request code 5 and keeps the request for handBack.
        request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);
        OrderInstructionActivity oi = Robolectric.buildActivity(OrderInstructionActivity.class, request.intent).setup().get();
        settle();
        for (String tick : ticks) clickText(oi.findViewById(R.id.recyclerView), tick);
        return oi;
    }

    void handBack(ArticleActivity a, Activity from) {
        // The child's result code and intent are delivered as the child set them.
        shadowOf(a).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    static String requests(JSONObject line) throws Exception {
        JSONArray sr = line.optJSONArray("specialRequest");
        StringBuilder sb = new StringBuilder();
        // Instruction names are joined by commas, then " x" and the line's qty; a line without
        // instructions gives " x1".
        for (int i = 0; sr != null && i < sr.length(); i++) sb.append(i > 0 ? "," : "").append(sr.getJSONObject(i).getString("bezeich"));
        return sb + " x" + line.getInt("qty");
    }

    @Test
    public void listIsSortedWithPricesSearchedAndNarrowedByCategory() throws Exception {
        ArticleActivity a = open(TABLE3);
        // Articles come sorted by name, with prices shown without trailing zeros and 0 for
        // articles that have no price.
        assertEquals(List.of("Beef Burger 14", "Caesar Salad 8", "Catch of the Day 0", "Coffee 3.5", "Cola 3",
                "Grilled Salmon 18.5", "Mineral Water 2.5", "Nasi Goreng 12", "Newspaper 2", "Open Item 0", "Orange Juice 4",
                "Spring Rolls 6.5", "Tea 3", "Tomato Soup 5.5"), articles(a));
        SearchView search = a.findViewById(R.id.searchView);
        search.setQuery("co", false);
        assertEquals(List.of("Coffee 3.5", "Cola 3"), articles(a));
        search.setQuery("", false);
        a.findViewById(R.id.imageViewFilter).performClick();
        // Each bottom-sheet pick replaces the previous filter rather than narrowing it further:
        // "Other" after "Food" shows only the other items.
        clickText(a.findViewById(R.id.bottomsheet), "Food");
        assertEquals(List.of("Beef Burger 14", "Catch of the Day 0", "Grilled Salmon 18.5", "Nasi Goreng 12"), articles(a));
        a.findViewById(R.id.imageViewFilter).performClick();
        clickText(a.findViewById(R.id.bottomsheet), "Other");
        assertEquals(List.of("Newspaper 2", "Open Item 0"), articles(a));
        a.findViewById(R.id.imageViewFilter).performClick();
        clickText(a.findViewById(R.id.bottomsheet), "Beverages");
        assertEquals(List.of("Coffee 3.5", "Tea 3"), articles(a));

        // The category screen lists the sheet's groups and narrows the list to the one picked.
        a.findViewById(R.id.imageViewCat).performClick();
        request = shadowOf(a).getNextStartedActivityForResult();
        // Request code 4 marks the category screen.
        assertEquals(4, request.requestCode);
        CategoryActivity c = Robolectric.buildActivity(CategoryActivity.class, request.intent).setup().get();
        RecyclerView groups = c.findViewById(R.id.recyclerView);
        assertEquals(List.of("All", "Hot Drinks", "Soft Drinks"), rows(groups, R.id.txtLabel));
        // A query typed and cleared again brings back every row, "All" included.
        ((SearchView) c.findViewById(R.id.searchView)).setQuery("hot", false);
        ((SearchView) c.findViewById(R.id.searchView)).setQuery("", false);
        assertEquals(List.of("All", "Hot Drinks", "Soft Drinks"), rows(groups, R.id.txtLabel));
        ((SearchView) c.findViewById(R.id.searchView)).setQuery("soft", false);
        assertEquals(List.of("Soft Drinks"), rows(groups, R.id.txtLabel));
        // After the "soft" query, the first attached row is Soft Drinks.
        groups.getChildAt(0).performClick();
        handBack(a, c);
        // The chosen group narrows the article list, and the category bar shows its name.
        assertEquals(List.of("Cola 3", "Mineral Water 2.5", "Orange Juice 4"), articles(a));
        assertEquals("Soft Drinks", text(a.getWindow().getDecorView(), R.id.txtCategory));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutCategory).getVisibility());
    }

    @Test
    public void tapSelectsPlusMinusChangeQtyAndSecondTapDeselects() throws Exception {
        ArticleActivity refused = open(TABLE3, "2".repeat(18) + "1" + "2".repeat(41));
        press(refused, "Coffee", 0);
        assertEquals("You have no access right for this function", ShadowToast.getTextOfLatestToast());
        // The refused tap adds nothing to the cart.
        assertEquals(0, refused.masterCart.length());

        ArticleActivity a = open(TABLE3);
        press(a, "Coffee", 0);
        // A tap selects the article with qty 1; then two pluses and one minus leave qty 2.
        assertTrue(articles(a).contains("Coffee 3.5 1"));
        press(a, "Coffee", R.id.btnPlus);
        press(a, "Coffee", R.id.btnPlus);
        press(a, "Coffee", R.id.btnMin);
        assertTrue(articles(a).contains("Coffee 3.5 2"));
        press(a, "Cola", 0);
        // The badge counts cart lines, two here, not their total qty of three.
        assertEquals("2", badge(a));
        assertEquals(2, a.masterCart.getJSONObject(0).getInt("qty"));
        // A second tap on a selected row drops its line whatever the qty, leaving only Cola.
        press(a, "Coffee", 0);
        assertTrue(articles(a).contains("Coffee 3.5"));
        assertEquals(1, a.masterCart.length());
        assertEquals("Cola", a.masterCart.getJSONObject(0).getString("bezeich"));
        assertEquals("1", badge(a));
    }

    @Test
    public void articleWithoutPriceAsksForOneAndRefusesEmpty() throws Exception {
        ArticleActivity a = open(TABLE3);
        press(a, "Catch of the Day", 0);
        answer(BUTTON_POSITIVE, "");
        // An empty price is refused with a toast.
        assertEquals("Price cannot be empty", ShadowToast.getTextOfLatestToast());
        press(a, "Catch of the Day", 0);
        answer(BUTTON_POSITIVE, ".");
        // A lone decimal point is refused as well and adds nothing.
        assertEquals(0, a.masterCart.length());
        press(a, "Catch of the Day", 0);
        answer(BUTTON_POSITIVE, "21.5");
        assertTrue(articles(a).contains("Catch of the Day 21.5 1"));
        // The typed price becomes the line's epreis1 and shows in the row.
        assertEquals(21.5, a.masterCart.getJSONObject(0).getDouble("epreis1"), 0);
        // Deselected, it asks again next time.
        press(a, "Catch of the Day", 0);
        assertTrue(articles(a).contains("Catch of the Day 0"));
        assertEquals(0, a.masterCart.length());
    }

    @Test
    public void miscArticleAsksPasswordThenNameAndPrice() throws Exception {
        ArticleActivity a = open(TABLE3);
        press(a, "Open Item", 0);
        // A wrong password leaves the password dialog as the latest dialog, so no name-and-price
        // dialog opens.
        Dialog password = answer(BUTTON_POSITIVE, "2222");
        assertEquals(password, ShadowDialog.getLatestDialog());
        // A price of only a decimal point adds nothing.
        press(a, "Open Item", 0);
        answer(BUTTON_POSITIVE, "1111");
        // The first field takes the name and the second the price.
        answer(BUTTON_POSITIVE, "Fresh Fish", ".");
        assertEquals(0, a.masterCart.length());
        press(a, "Open Item", 0);
        answer(BUTTON_POSITIVE, "1111");
        answer(BUTTON_POSITIVE, "Fresh Fish", "9.5");
        List<String> rows = articles(a);
        // The added item goes at index 14, after the fourteen loaded articles, not sorted in among
        // them.
        assertEquals("Fresh Fish 9.5 1", rows.get(14));
        assertEquals("Fresh Fish", a.masterCart.getJSONObject(0).getString("bezeich"));
        assertEquals("1", badge(a));
        // A second tap drops the added line from the list and the cart.
        press(a, "Fresh Fish", 0);
        assertEquals(rows.subList(0, 14), articles(a));
        assertEquals(0, a.masterCart.length());
        assertEquals("", badge(a));
    }

    @Test
    public void chosenInstructionsComeBackOnTheLine() throws Exception {
        // A free table, started as OpenTableActivity starts the screen.
        ArticleActivity a = open(TABLE4);
        press(a, "Coffee", 0);
        press(a, "Coffee", R.id.btnPlus);
        press(a, "Coffee", R.id.imageViewSpecialRequest);
        OrderInstructionActivity oi = instructions(a, "No ice", "Custom Order Instruction");
        // The line's qty of 2 is passed on to the instruction screen.
        assertEquals(2, request.intent.getIntExtra("qty", 0));
        // Ticking the custom row opened a dialog; "Extra hot" is typed into it.
        answer(BUTTON_POSITIVE, "Extra hot");
        shadowOf(oi).clickMenuItem(R.id.miSave);
        // Applied to one of the two.
        answer(BUTTON_NEGATIVE);
        // The count dialog takes 1: one coffee gets the instructions, the other stays a plain
        // line.
        answer(BUTTON_POSITIVE, "1");
        handBack(a, oi);
        assertEquals("No ice,Extra hot x1", requests(a.masterCart.getJSONObject(0)));
        assertEquals(" x1", requests(a.masterCart.getJSONObject(1)));
        assertTrue(articles(a).contains("Coffee 3.5 2"));
        // Once instructions split the article into several lines, the row shows the info button
        // and disables plus; changes then go through the custom menu.
        assertEquals(View.VISIBLE, row(a, "Coffee").findViewById(R.id.btnInfoItem).getVisibility());
        assertFalse(row(a, "Coffee").findViewById(R.id.btnPlus).isEnabled());
    }

    static OrderInstructionActivity instructionScreen(String reqList, String selected) {
        // Fixed qty 2 and flagSingleMenu; the two JSON lists give the offered and the already
        // chosen instructions.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderInstructionActivity.class).putExtra("reqList", reqList)
                .putExtra("hadRequest", true).putExtra("selectedReqList", selected).putExtra("flagSingleMenu", true).putExtra("qty", 2);
        return Robolectric.buildActivity(OrderInstructionActivity.class, intent).setup().get();
    }

    @Test
    public void instructionScreenKeepsEarlierEntriesAndItsCustomRow() throws Exception {
        // Earlier custom instructions stay when the list comes empty.
        OrderInstructionActivity oi = instructionScreen("[]", "[{\"nr\":9998,\"grpnr\":9998,\"bezeich\":\"Extra hot\",\"selected\":true}]");
        // Each row reads as its checkbox or label text, whichever the row has.
        assertEquals(List.of("Extra hot", "Custom Order Instruction"), rows(oi.findViewById(R.id.recyclerView), R.id.checkBox, R.id.txtLabel));

        // A custom row handed in shows once and is the one the custom dialog fills.
        oi = instructionScreen("[{\"nr\":1,\"grpnr\":1,\"bezeich\":\"No ice\",\"selected\":false}]",
                "[{\"nr\":9999,\"grpnr\":9999,\"bezeich\":\"Custom Order Instruction\",\"selected\":false}]");
        RecyclerView list = oi.findViewById(R.id.recyclerView);
        clickText(list, "Custom Order Instruction");
        answer(BUTTON_POSITIVE, "Extra hot");
        assertEquals(List.of("No ice", "Extra hot", "Custom Order Instruction"), rows(list, R.id.checkBox, R.id.txtLabel));

        // Saved, then the count dialog cancelled: an instruction added after that still shows.
        shadowOf(oi).clickMenuItem(R.id.miSave);
        // The first negative answers the save's apply dialog; the second cancels the count dialog.
        answer(BUTTON_NEGATIVE);
        answer(BUTTON_NEGATIVE);
        clickText(list, "Custom Order Instruction");
        answer(BUTTON_POSITIVE, "Well done");
        assertEquals(List.of("No ice", "Extra hot", "Well done", "Custom Order Instruction"), rows(list, R.id.checkBox, R.id.txtLabel));
    }

    @Test
    public void customMenuListsTheLinesOfOneArticleAndChangesTheCart() throws Exception {
        ArticleActivity a = open(TABLE3);
        press(a, "Coffee", 0);
        press(a, "Coffee", R.id.imageViewSpecialRequest);
        OrderInstructionActivity oi = instructions(a, "No ice");
        shadowOf(oi).clickMenuItem(R.id.miSave);
        handBack(a, oi);
        press(a, "Coffee", R.id.btnInfoItem);
        // The info button opens a dialog listing this article's cart lines.
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView lines = menu.findViewById(R.id.recyclerview_custom_menu);
        // Add new item appends a plain line of qty 1.
        menu.findViewById(R.id.btn_add_new_item).performClick();
        assertEquals(List.of("No ice 1", "1"), rows(lines, R.id.textview_custom_menu_remark, R.id.textview_custom_menu_qty));

        // A tap on the line without instructions gives that line its own.
        press(lines, 1, 0);
        oi = instructions(a, "Less spicy");
        shadowOf(oi).clickMenuItem(R.id.miSave);
        handBack(a, oi);
        assertEquals(List.of("No ice 1", "Less spicy 1"), rows(lines, R.id.textview_custom_menu_remark, R.id.textview_custom_menu_qty));
        press(lines, 1, 0);
        // Tapping a line that already has instructions shows no toast.
        assertNull(ShadowToast.getLatestToast());

        press(lines, 1, R.id.button_custom_menu_plus);
        press(lines, 1, R.id.button_custom_menu_plus);
        press(lines, 1, R.id.button_custom_menu_min);
        // Plus, plus, minus leaves that line at 2; the article row then shows 1 + 2 = 3.
        assertEquals(List.of("No ice 1", "Less spicy 2"), rows(lines, R.id.textview_custom_menu_remark, R.id.textview_custom_menu_qty));
        assertEquals("Less spicy x2", requests(a.masterCart.getJSONObject(1)));
        assertTrue(articles(a).contains("Coffee 3.5 3"));
        press(lines, 0, R.id.imageViewDelete);
        assertEquals(List.of("Less spicy 2"), rows(lines, R.id.textview_custom_menu_remark, R.id.textview_custom_menu_qty));
        // Deleting a line also removes it from the cart.
        assertEquals(1, a.masterCart.length());
        press(lines, 0, R.id.imageViewDelete);
        // Deleting the last line closes the dialog, empties the cart and unselects the row.
        assertFalse(menu.isShowing());
        assertEquals(0, a.masterCart.length());
        assertTrue(articles(a).contains("Coffee 3.5"));
    }

    @Test
    public void addedMiscLineDeletedInTheCustomMenuLeavesListAndCart() throws Exception {
        ArticleActivity a = open(TABLE3);
        press(a, "Open Item", 0);
        answer(BUTTON_POSITIVE, "1111");
        answer(BUTTON_POSITIVE, "Fresh Fish", "9.5");
        press(a, "Fresh Fish", R.id.imageViewSpecialRequest);
        OrderInstructionActivity oi = instructions(a, "No ice");
        shadowOf(oi).clickMenuItem(R.id.miSave);
        handBack(a, oi);
        press(a, "Fresh Fish", R.id.btnInfoItem);
        Dialog menu = ShadowDialog.getLatestDialog();
        press(menu.findViewById(R.id.recyclerview_custom_menu), 0, R.id.imageViewDelete);
        assertFalse(menu.isShowing());
        // Deleting the misc item's only line removes the added row, leaving the fourteen loaded
        // articles.
        assertEquals(14, articles(a).size());
        assertEquals(0, a.masterCart.length());
    }

    @Test
    public void cartIconOpensTheCartAndTakesItsAnswer() throws Exception {
        ArticleActivity a = open(TABLE3);
        a.findViewById(R.id.badge_icon).performClick();
        // With an empty cart the icon only shows a toast.
        assertEquals("There is no item selected", ShadowToast.getTextOfLatestToast());
        press(a, "Coffee", 0);
        press(a, "Cola", 0);
        assertEquals("2", badge(a));
        a.findViewById(R.id.badge_icon).performClick();
        request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CartActivity.class.getName(), request.intent.getComponent().getClassName());
        // The cart opens under request code 7 with the bill, the outlet, the five instructions and
        // both lines.
        assertEquals(7, request.requestCode);
        assertEquals(501, new JSONObject(request.intent.getStringExtra("tableData")).getInt("rechnr"));
        assertEquals("Restaurant", new JSONObject(request.intent.getStringExtra("selectedDept")).getString("depart"));
        assertEquals(5, new JSONArray(request.intent.getStringExtra("reqList")).length());
        JSONArray cart = new JSONArray(request.intent.getStringExtra("cart"));
        assertEquals(2, cart.length());

        // The cart comes back changed: Coffee dropped, Cola raised to 3.
        cart.remove(0);
        cart.getJSONObject(0).put("qty", 3);
        // Even with RESULT_CANCELED, a returned cart extra replaces the screen's cart: Coffee is
        // unselected and Cola shows qty 3.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().putExtra("cart", cart.toString()));
        settle();
        assertTrue(articles(a).containsAll(List.of("Coffee 3.5", "Cola 3 3")));
        assertEquals("1", badge(a));
        // The order sent, the cart closes with no data and this screen goes back to the tables.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // With no data returned, the screen finishes and asks the table screen to close as well.
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("dismiss", false));
    }

    @Test
    public void upAsksBeforeDroppingTheCartAndOrderedOpensTheBill() throws Exception {
        ArticleActivity fresh = open(TABLE4);
        // A free table has no bill, so its menu has no ordered item.
        assertNull(fresh.findViewById(R.id.miOrdered));
        press(fresh, "Tea", 0);
        shadowOf(fresh).clickMenuItem(android.R.id.home);
        assertEquals("All of your new orders will be erased, are you sure you want to go back?",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // Up with items in the cart asks first; confirming finishes the screen.
        answer(BUTTON_POSITIVE);
        assertTrue(fresh.isFinishing());

        ArticleActivity a = open(TABLE3);
        press(a, "Tea", 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        // Cancelling keeps the screen and its cart.
        answer(BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.miOrdered).performClick();
        Intent ordered = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderedActivity.class.getName(), ordered.getComponent().getClassName());
        // The ordered item opens OrderedActivity with the table's data and the cart, then finishes
        // this screen.
        assertEquals(7001, new JSONObject(ordered.getStringExtra("tableData")).getInt("rec-id"));
        assertEquals(1, new JSONArray(ordered.getStringExtra("cart")).length());
        assertTrue(a.isFinishing());
    }

    @Test
    public void demoModeReadsTheBundledArticles() {
        loggedInDemo(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("tableData", TABLE4).putExtra("selectedDept", OUTLET);
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // Demo mode reads bundled articles, whose prices show with thousands separators.
        assertEquals("Beef Steak 125,000", articles(a).get(0));
        // Its misc password is blank: any input goes on to the name and price.
        press(a, "Open Item", 0);
        answer(BUTTON_POSITIVE, "any");
        answer(BUTTON_POSITIVE, "Fish", "50000");
        // As with the server articles, the added line goes at index 14, after the loaded ones.
        assertEquals("Fish 50,000 1", articles(a).get(14));
    }
}

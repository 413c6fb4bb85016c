/*
 * Lets the user browse one department's articles for a table, filter them by category and name,
 * and collect the chosen items into a cart with quantities and special requests. onCreate reads
 * the table, the department and any cart handed back from the intent, then wires up the search
 * box, the category sheet and the list. onPostCreate sets the toolbar text and loads the article
 * data, from a bundled asset when offline or from the web service otherwise; readDataArticle fills
 * the lists and calls renderData. The JSON row objects are shared by reference: tHArtikel holds
 * every article, tHArtikelDisplay holds the subset on screen, and masterCart often holds those
 * same row objects, so a flag or quantity changed through the adapter shows up in all of them. The
 * category, order-instruction, cart and ordered screens are started from here, and their answers
 * are merged back in onActivityResult.
 */
package seldefen.com.vhpordertaker.orders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.AdapterRecyclerViewCustomMenu;
import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.ordered.OrderedActivity;

/**
 * The fields below are plain instance state shared by UI listeners and result callbacks, all of
 * which run on the main thread. Several arrays hold the same JSONObject instances, so replacing an
 * array and mutating a row object reach different sets of data.
 */
public class ArticleActivity extends AppCompatActivity {

    private static final String TAG = "ArticleActivity";
    /**
     * Cart badge label, inflated by the action provider in onCreateOptionsMenu. It is null until
     * that view is created, and after that updateCountLabel writes the masterCart entry count into
     * it.
     */
    private TextView actionProviderTextView;
    /**
     * Title and Subtitle come from the custom toolbar layout and are only looked up when an action
     * bar exists. newTable and displayBillInfo check for the action bar before writing them.
     */
    private TextView Title;
    private TextView Subtitle;
    /**
     * Shows the name of the sub-category picked in CategoryActivity. Choosing any entry in the
     * bottom-sheet filter clears it and hides its container, linearLayoutCategory.
     */
    private TextView txtCategory;

    /**
     * Reads settings from the private "orderTakerPref" shared preferences: username, user key,
     * web-service base URL, offline flag, department number and permissions all come from here.
     */
    private ProgramProperties programProperties;
    /**
     * Shown in onPostCreate before the load starts, and dismissed by renderData or by the load
     * error handlers.
     */
    private ProgressDialog progressDialog;
    /**
     * Adapter for the per-article dialog that lists cart entries. A new one is created each time
     * that dialog opens, and the order-instruction result handler refreshes whichever one was
     * created last.
     */
    AdapterRecyclerViewCustomMenu adapterRecyclerViewCustomMenu;
    /**
     * Replaced on every renderData call around the current tHArtikelDisplay array, so
     * notifyDataSetChanged on it only reaches the latest list.
     */
    ArticleAdapter articleAdapter;
    private RecyclerView recyclerView;
    private LinearLayout linearLayoutCategory;
    /**
     * Both sheet fields are bound to the same R.id.bottomsheet view in onCreate; only
     * bottomSheetLayout is used to show and dismiss the category menu.
     */
    protected BottomSheetLayout bottomSheetLayout;
    protected BottomSheetLayout bottomSheetLayoutCustomMenu;
    /**
     * Cart entry picked in the custom-menu dialog. The order-instruction result finds it in
     * masterCart by comparing serialized JSON strings, so it must still match the stored entry key
     * for key and in the same key order.
     */
    JSONObject dataSelected;
    private MenuSheetView menuSheetView;
    /**
     * Latest search text, null until the first query change. It is kept so the text filter can be
     * applied again after a sub-category comes back from CategoryActivity.
     */
    private String searchingText;
    /**
     * Table record from the intent. "tischnr" gives the table number, and a positive "rechnr"
     * marks a table that already has a bill.
     */
    private JSONObject tableData;
    /**
     * Department record from the intent; its "depart" string goes into the toolbar subtitle.
     */
    private JSONObject selectedDept;
    /**
     * Sub-category filter. Null means no filter. An object with "zknr" keeps only articles whose
     * "zwkum" matches it. An object without "zknr", such as the empty one set when the filter
     * sheet is used, lets every article through filterBySubCategory.
     */
    private JSONObject selectedCategory;
    /**
     * Expected hash for the password prompts, read from the load response. A typed password is
     * hashed with sha1 and compared with the upper-cased form of this value.
     */
    String miscPassword;

    /**
     * Every article from the load, sorted by "bezeich". Each row is given "selected" false, "qty"
     * 0 and "customize" false.
     */
    private JSONArray tHArtikel = new JSONArray();
    /**
     * Rows currently listed. The search and category filters build it from tHArtikel, and it is
     * handed to ArticleAdapter as its dataList, so the adapter edits these same objects.
     */
    JSONArray tHArtikelDisplay = new JSONArray();
    /**
     * All sub-categories, sorted by name. The filter sheet narrows tWgrpdepDisplay from this list
     * by "main-group-nr".
     */
    private JSONArray tWgrpdep = new JSONArray();
    /**
     * Sub-categories offered to CategoryActivity when the category icon is tapped.
     */
    private JSONArray tWgrpdepDisplay = new JSONArray();
    /**
     * Special-request choices from the load, each marked "selected" false. They are sent as a
     * string to OrderInstructionActivity and CartActivity.
     */
    JSONArray reqList = new JSONArray();
    /**
     * Cart entries for the article whose info dialog is open. It is rebuilt from masterCart by
     * matching "artnr" before the dialog shows and after each change made through the dialog.
     */
    JSONArray dataCustomMenu = new JSONArray();

    /**
     * Recomputed while binding each selected row: it becomes true once any cart entry for that
     * article has a non-empty "specialRequest".
     */
    boolean hasCustomize = false;
    /**
     * Records where the order-instruction screen was opened from: true from a row's
     * special-request icon, false from the custom-menu dialog. onActivityResult picks its merge
     * branch by this flag.
     */
    boolean flagSingleItemCustomInstruction = true;
    /**
     * Adapter position of the row whose special-request icon was tapped. It is -1 until then, and
     * it indexes tHArtikelDisplay when the instruction result returns.
     */
    private int selectedArticleIndexForSpecialRequest = -1;
    /**
     * Per-row tallies written during binding: the number of cart entries for the article and the
     * sum of their quantities. The sum becomes the shown quantity once the row has entries with
     * requests.
     */
    int counterCustomItemInRow = 0;
    private int qtyCustomItemInRow = 0;
    /**
     * Three parallel cart arrays. masterCart is the one the badge counts and the one passed to the
     * cart and ordered screens. cart and tempCart receive the same appends, and removals use the
     * masterCart index on all three.
     */
    JSONArray cart = new JSONArray();
    JSONArray masterCart = new JSONArray();
    JSONArray tempCart = new JSONArray();
    /**
     * Formats prices with grouping and up to two decimal places. Under a locale with comma
     * grouping, 1234567 prints as "1,234,567" and 25000.5 prints as "25,000.5".
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###.##");

    /**
     * Builds the UI and reads the intent. Article data is not loaded here; onPostCreate starts the
     * load once these views and fields exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_article);

        // Render Toolbar
        if (getSupportActionBar() != null) {
            // General Config
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The custom view replaces the default title, so Title and Subtitle are found inside
            // R.layout.common_toolbar_layout through the activity's findViewById.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            Title = findViewById(R.id.Title);
            Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            // Placeholder text; onPostCreate overwrites both lines with the table and department
            // details.
            Title.setText("VHP Order Taker");
            Subtitle.setText("");
        }

        // Init ProgramProperties
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        // A JSONException here shows a toast and leaves the remaining fields unset. tableData and
        // selectedDept are read again in onPostCreate and onCreateOptionsMenu.
        try {
            // Init Ordered
            if (getIntent().hasExtra("callerIdentifier")) {
                // A cart is restored only when the caller identifies itself as "CartActivity". The
                // identifier is then removed from the activity's own intent, so this hand-over is
                // used once.
                if (Objects.requireNonNull(getIntent().getStringExtra("callerIdentifier")).equals("CartActivity")) {
                    masterCart = new JSONArray(getIntent().getStringExtra("masterCart"));
                    getIntent().removeExtra("callerIdentifier");
                }
            }

            // Receive Intent - Get Table
            String tableDataString = getIntent().getStringExtra("tableData");
            // The "tableData" and "selectedDept" extras are required. requireNonNull throws
            // NullPointerException when one is missing, and that is not a JSONException, so the
            // handler below does not catch it.
            tableData = new JSONObject(Objects.requireNonNull(tableDataString));

            // Receive Intent - Get Selected Department
            String selectedDeptString = getIntent().getStringExtra("selectedDept");
            selectedDept = new JSONObject(Objects.requireNonNull(selectedDeptString));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        // Init Search View
        final SearchView searchView = findViewById(R.id.searchView);
        // The query is cleared before the listener below is attached, so it triggers no filtering.
        searchView.setQuery("", false);
        searchView.setQueryHint("Search [eg. burger]");
        // Tapping anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener((v) -> searchView.setIconified(false));
        // Every text change rebuilds tHArtikelDisplay from the full tHArtikel list, combining the
        // active sub-category with a case-insensitive substring match on "bezeich", and then
        // re-renders. Nothing is filtered incrementally from the previous result.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String searchText) {
                try {
                    // Searching...
                    searchingText = searchText;
                    // With text entered and a sub-category chosen, the category subset is taken
                    // first and the non-matching rows are then dropped. Without a sub-category,
                    // matching rows are copied straight from the full list.
                    if (searchText.length() > 0) {
                        if (selectedCategory != null) {
                            tHArtikelDisplay = filterBySubCategory(tHArtikel);
                            // Indexes of the rows to drop are gathered first, so removals do not
                            // disturb the scan over tHArtikelDisplay.
                            JSONArray indexs = new JSONArray();
                            for (int counter = 0; counter < tHArtikelDisplay.length(); counter++) {
                                if (!tHArtikelDisplay.getJSONObject(counter).getString("bezeich").toUpperCase().contains(searchText.toUpperCase())) {
                                    indexs.put(counter);
                                }
                            }
                            // Removal runs from the last gathered index to the first, so earlier
                            // indexes stay valid. For indexs [1, 3] it removes position 3, then
                            // position 1.
                            for (int delete = indexs.length(); delete > 0; delete--) {
                                tHArtikelDisplay.remove(indexs.getInt(delete - 1));
                            }
                        } else {
                            tHArtikelDisplay = new JSONArray();
                            // Both sides are upper-cased before comparing, so the query "burg"
                            // matches a row named "Cheese Burger".
                            for (int counter = 0; counter < tHArtikel.length(); counter++) {
                                JSONObject object = tHArtikel.getJSONObject(counter);
                                if (object.getString("bezeich").toUpperCase().contains(searchText.toUpperCase())) {
                                    tHArtikelDisplay.put(object);
                                }
                            }
                        }
                    } else {
                        // An empty query restores the category subset or, when no sub-category is
                        // chosen, the whole list.
                        if (selectedCategory != null) {
                            tHArtikelDisplay = filterBySubCategory(tHArtikel);
                        } else {
                            tHArtikelDisplay = new JSONArray();
                            for (int counter = 0; counter < tHArtikel.length(); counter++) {
                                JSONObject object = tHArtikel.getJSONObject(counter);
                                // put(counter, object) on a fresh array fills positions 0, 1, 2
                                // and so on in order. The result keeps tHArtikel's order and
                                // shares its row objects.
                                tHArtikelDisplay.put(counter, object);
                            }
                        }
                    }
                    // renderData builds a new adapter rather than notifying the old one, because
                    // tHArtikelDisplay now points at a different array.
                    renderData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String search) {
                // Submit adds nothing here: filtering already ran on each change, and the editor
                // listener below hides the keyboard.
                return false;
            }
        });

        // Override Default Font Styles
        EditText searchEditText = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        // The SearchView's inner text field is found through the platform resource name
        // "android:id/search_src_text", resolved at runtime.
        searchEditText.setTypeface(EasyFonts.robotoMedium(this));

        // Define SearchView Listener
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // An IME search action arrives with a null event, while a hardware Enter key arrives
            // as a key event, so both checks are needed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                searchEditText.clearFocus();
                searchView.clearFocus();
                // Hide Keyboard
                hideKeyboard();
                // Returning true consumes the action, so the default editor handling does not run
                // after focus is cleared.
                return true;
            }
            return false;
        });

        // Init ImageView Category Shortcut
        ImageView imageViewCategory = findViewById(R.id.imageViewCat);
        // Sends the sub-categories currently offered as a JSON string. The pick comes back in
        // onActivityResult under ARTICLE_ACTIVITY_TO_CATEGORY_REQUEST_CODE.
        imageViewCategory.setOnClickListener(
                (view) -> {
                    Intent intent = new Intent(this, CategoryActivity.class);
                    intent.putExtra("tWgrpdep", tWgrpdepDisplay.toString());
                    startActivityForResult(intent, ProgramProperties.ARTICLE_ACTIVITY_TO_CATEGORY_REQUEST_CODE);
                }
        );

        // Init BottomSheetLayout
        bottomSheetLayoutCustomMenu = findViewById(R.id.bottomsheet);
        // bottomSheetLayoutCustomMenu above refers to this same view.
        bottomSheetLayout = findViewById(R.id.bottomsheet);
        bottomSheetLayout.setPeekOnDismiss(true);
        // Main-group filter. Each choice first clears the sub-category and hides its label. It
        // then narrows tWgrpdepDisplay by "main-group-nr": 1 for Food, 2 for Beverages, any other
        // value for Other, and no test for All. For Food, Beverages and Other it selects the first
        // sub-category of that group and lists only articles whose "zwkum" equals its "zknr".
        menuSheetView = new MenuSheetView(ArticleActivity.this, MenuSheetView.MenuType.LIST, "Category", item -> {
            try {
                // Reset Selected Category
                selectedCategory = new JSONObject();

                // Reset Selected Category TextView
                txtCategory.setText("");
                // The label switches to robotoMedium here, replacing the robotoBlack set in
                // onCreate.
                txtCategory.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
                // The sub-category row is hidden on every choice; only a pick returned from
                // CategoryActivity shows it again.
                linearLayoutCategory.setVisibility(View.GONE);

                // Filter by selected category
                if (item.getItemId() == R.id.miCatAll) {
                    // All restores every sub-category and every article without choosing a
                    // sub-category. selectedCategory stays the empty object, which
                    // filterBySubCategory treats as no filter.
                    tWgrpdepDisplay = new JSONArray();
                    for (int counter = 0; counter < tWgrpdep.length(); counter++) {
                        JSONObject object = tWgrpdep.getJSONObject(counter);
                        tWgrpdepDisplay.put(counter, object);
                    }
                    // Rows are written into the existing display array by position, overwriting
                    // positions 0 to tHArtikel.length() - 1 with the full list in order. Any
                    // positions past that keep their previous contents.
                    for (int counter = 0; counter < tHArtikel.length(); counter++) {
                        JSONObject object = tHArtikel.getJSONObject(counter);
                        tHArtikelDisplay.put(counter, object);
                    }
                    renderData();
                    // The checkbox icon marks the active choice in the sheet, and the icons of the
                    // other three items are cleared.
                    menuSheetView.getMenu().findItem(R.id.miCatAll).setIcon(android.R.drawable.checkbox_on_background);
                    menuSheetView.getMenu().findItem(R.id.miCatFood).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatBeverages).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatOther).setIcon(null);
                } else if (item.getItemId() == R.id.miCatFood) {
                    tWgrpdepDisplay = new JSONArray();
                    for (int counter = 0; counter < tWgrpdep.length(); counter++) {
                        JSONObject object = tWgrpdep.getJSONObject(counter);
                        // Food keeps the sub-categories whose "main-group-nr" is 1; the Beverages
                        // branch below uses 2.
                        if (object.getInt("main-group-nr") == 1) {
                            tWgrpdepDisplay.put(object);
                        }
                    }
                    // Select first category
                    selectedCategory = tWgrpdepDisplay.getJSONObject(0);
                    // Filter all data
                    tHArtikelDisplay = new JSONArray();
                    // If the group has no sub-categories, the getJSONObject(0) lookup just above
                    // throws a JSONException. The catch then shows a toast, and tHArtikelDisplay
                    // keeps its previous contents.
                    int zknr = selectedCategory.getInt("zknr");
                    for (int counter = 0; counter < tHArtikel.length(); counter++) {
                        JSONObject object = tHArtikel.getJSONObject(counter);
                        // Example: with "zknr" 5, only articles whose "zwkum" is 5 stay listed.
                        if (object.getInt("zwkum") == zknr) {
                            tHArtikelDisplay.put(object);
                        }
                    }
                    renderData();
                    menuSheetView.getMenu().findItem(R.id.miCatFood).setIcon(android.R.drawable.checkbox_on_background);
                    menuSheetView.getMenu().findItem(R.id.miCatAll).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatBeverages).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatOther).setIcon(null);
                } else if (item.getItemId() == R.id.miCatBeverages) {
                    tWgrpdepDisplay = new JSONArray();
                    for (int counter = 0; counter < tWgrpdep.length(); counter++) {
                        JSONObject object = tWgrpdep.getJSONObject(counter);
                        if (object.getInt("main-group-nr") == 2) {
                            tWgrpdepDisplay.put(object);
                        }
                    }
                    // Select first category
                    selectedCategory = tWgrpdepDisplay.getJSONObject(0);
                    // Filter all data
                    tHArtikelDisplay = new JSONArray();
                    int zknr = selectedCategory.getInt("zknr");
                    for (int counter = 0; counter < tHArtikel.length(); counter++) {
                        JSONObject object = tHArtikel.getJSONObject(counter);
                        if (object.getInt("zwkum") == zknr) {
                            tHArtikelDisplay.put(object);
                        }
                    }
                    renderData();
                    menuSheetView.getMenu().findItem(R.id.miCatBeverages).setIcon(android.R.drawable.checkbox_on_background);
                    menuSheetView.getMenu().findItem(R.id.miCatFood).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatAll).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatOther).setIcon(null);
                } else if (item.getItemId() == R.id.miCatOther) {
                    tWgrpdepDisplay = new JSONArray();
                    for (int counter = 0; counter < tWgrpdep.length(); counter++) {
                        JSONObject object = tWgrpdep.getJSONObject(counter);
                        // Other keeps every sub-category whose "main-group-nr" is neither 1 nor 2,
                        // whatever other value it holds.
                        if (object.getInt("main-group-nr") != 1 && object.getInt("main-group-nr") != 2) {
                            tWgrpdepDisplay.put(object);
                        }
                    }
                    // Select first category
                    selectedCategory = tWgrpdepDisplay.getJSONObject(0);
                    // Filter all data
                    tHArtikelDisplay = new JSONArray();
                    int zknr = selectedCategory.getInt("zknr");
                    for (int counter = 0; counter < tHArtikel.length(); counter++) {
                        JSONObject object = tHArtikel.getJSONObject(counter);
                        if (object.getInt("zwkum") == zknr) {
                            tHArtikelDisplay.put(object);
                        }
                    }
                    renderData();
                    menuSheetView.getMenu().findItem(R.id.miCatOther).setIcon(android.R.drawable.checkbox_on_background);
                    menuSheetView.getMenu().findItem(R.id.miCatFood).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatBeverages).setIcon(null);
                    menuSheetView.getMenu().findItem(R.id.miCatAll).setIcon(null);
                }
                // The sheet is closed only after the filtering above succeeds; a JSONException
                // skips past this line to the toast.
                if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                Toast.makeText(ArticleActivity.this, e1.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            // Returning true tells the menu sheet the click was handled.
            return true;
        });
        // The listener was passed to the constructor above, so the items inflated here already
        // report to it.
        menuSheetView.inflateMenu(R.menu.menu_category_articles);
        ImageView imageViewFilter = findViewById(R.id.imageViewFilter);
        // The filter icon opens the main-group sheet, and choosing an item there runs the listener
        // above.
        imageViewFilter.setOnClickListener((view) -> bottomSheetLayout.showWithSheetView(menuSheetView));

        // Init LinearLayout Category TextView
        linearLayoutCategory = findViewById(R.id.linearLayoutCategory);

        // Init Category TextView
        txtCategory = findViewById(R.id.txtCategory);
        txtCategory.setTypeface(EasyFonts.robotoBlack(this));
        // selectedCategory is always null at this point in onCreate, so the category row starts
        // hidden. It is shown once a sub-category with "zknr" comes back from CategoryActivity.
        if (selectedCategory != null) {
            linearLayoutCategory.setVisibility(View.VISIBLE);
        } else {
            linearLayoutCategory.setVisibility(View.GONE);
        }

        // Init RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        // Vertical, non-reversed list of article rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ArticleActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Init ProgressDialog
        progressDialog = new ProgressDialog(ArticleActivity.this, R.style.AppTheme_Dialog);
        // Indeterminate spinner; no progress values are ever set.
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading Data");
        progressDialog.setMessage("Please wait...");
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. When nothing has focus,
     * or the focused view has no window token, it does nothing. HIDE_NOT_ALWAYS leaves a keyboard
     * that was forced open.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns a new array holding the rows of dataBeforeFilter whose "zwkum" equals
     * selectedCategory's "zknr", or every row when selectedCategory has no "zknr". Row objects are
     * shared, not copied. selectedCategory must not be null, and both callers check that first.
     * Example: "zknr" 3 over rows with "zwkum" 3, 4 and 3 returns the first and third rows.
     */
    private JSONArray filterBySubCategory(JSONArray dataBeforeFilter) {
        JSONArray dataAfterFilter = new JSONArray();
        try {
            if (selectedCategory.has("zknr")) {
                int zknr = selectedCategory.getInt("zknr");
                dataAfterFilter = new JSONArray();
                for (int counter = 0; counter < dataBeforeFilter.length(); counter++) {
                    JSONObject object = dataBeforeFilter.getJSONObject(counter);
                    if (zknr == object.getInt("zwkum")) {
                        dataAfterFilter.put(object);
                    }
                }
            } else {
                dataAfterFilter = new JSONArray();
                for (int counter = 0; counter < dataBeforeFilter.length(); counter++) {
                    dataAfterFilter.put(dataBeforeFilter.getJSONObject(counter));
                }
            }
        } catch (JSONException e) {
            // If a row cannot be read, a toast is shown and the rows collected so far are still
            // returned.
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        return dataAfterFilter;
    }

    /**
     * Runs after onCreate, so the toolbar views, progress dialog and list already exist. A
     * "rechnr" above 0 means the table already has a bill, and its number goes into the subtitle;
     * otherwise the table is treated as new. The load starts only after the titles are set.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            if (tableData.has("rechnr")) {
                if (tableData.getInt("rechnr") > 0) {
                    displayBillInfo();
                } else {
                    newTable();
                }
            } else {
                newTable();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        // Loading Data
        progressDialog.show();
        // When online, loadDataArticle returns before the data arrives; renderData dismisses the
        // dialog once the response has been parsed.
        loadDataArticle();
    }

    /**
     * Toolbar for a table without a bill. The title is "Table <tischnr> - <username>", for example
     * "Table 12 - <username>" for table 12, and the subtitle is the department name.
     */
    private void newTable() {
        if (getSupportActionBar() != null) {
            try {
                String mainTitle = "Table " + tableData.getInt("tischnr") + " - " + programProperties.getUsername();
                Title.setText(mainTitle);
                String mainSubtitle = selectedDept.getString("depart");
                Subtitle.setText(mainSubtitle);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toolbar for a table with a bill. The subtitle is first set to "bilname" and then replaced by
     * "<depart> - <rechnr>", for example "<depart> - 1045" for bill 1045, so the department and
     * bill number are what stays shown.
     */
    @SuppressLint("SetTextI18n")
    private void displayBillInfo() {
        if (getSupportActionBar() != null) {
            try {
                // Set Default AppBar Title & Subtitle
                String mainTitle = "Table " + tableData.getInt("tischnr") + " - " + programProperties.getUsername();
                Title.setText(mainTitle);
                Subtitle.setText(tableData.getString("bilname"));
                // Set Toolbar Title & Subtitle
                Subtitle.setText(selectedDept.getString("depart") + " - " + tableData.getInt("rechnr"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calling finish after super makes sure the screen closes. The current masterCart is not
     * handed back to any caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar up arrow asks for confirmation only when masterCart holds entries.
        // Confirming goes through onBackPressed and drops those entries along with the screen.
        if (item.getItemId() == android.R.id.home) {
            if (masterCart.length() > 0) {
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                // With an empty cart this prompt is skipped and the screen goes back at once.
                deleteDialog.setMessage("All of your new orders will be erased, are you sure you want to go back?");
                deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" leaves through onBackPressed, which also finishes the screen.
                        onBackPressed();
                    }
                });
                deleteDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                deleteDialog.show();
            } else {
                onBackPressed();
            }
        }
        // Every item, including the cart action view and the ordered entry with their own
        // listeners, also goes through the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the cart badge and the ordered-items entry. The action provider creates the badge
     * view lazily and assigns actionProviderTextView only then, so updateCountLabel needs that
     * view to exist first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Attach Menu
        getMenuInflater().inflate(R.menu.menu_articles, menu);

        // Init MenuItem
        final MenuItem miCart = menu.findItem(R.id.miCart);
        final MenuItem miOrdered = menu.findItem(R.id.miOrdered);

        // MenuItemCompat attaches a custom action view: its icon opens the cart, and its label
        // shows the number of cart entries.
        MenuItemCompat.setActionProvider(miCart, new ActionProvider(this) {
            @Override
            public View onCreateActionView() {
                ImageView imageView;
                LayoutInflater layoutInflater = getLayoutInflater();
                @SuppressLint("InflateParams")
                View view = layoutInflater.inflate(R.layout.badge_layout, null, false);
                // The badge label is captured here, and updateCountLabel writes to it from then
                // on.
                actionProviderTextView = view.findViewById(R.id.badge_textView);
                // Hidden until updateCountLabel finds entries.
                actionProviderTextView.setVisibility(View.GONE);
                imageView = view.findViewById(R.id.badge_icon);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cart screen opens only when there is at least one entry. It receives
                        // the table, department, cart and request list as JSON strings, and its
                        // answer comes back in onActivityResult as RESULT_CANCELED carrying the
                        // updated cart.
                        if (masterCart.length() > 0) {
                            Intent intent = new Intent(ArticleActivity.this, CartActivity.class);
                            intent.putExtra("tableData", tableData.toString());
                            intent.putExtra("cart", masterCart.toString());
                            intent.putExtra("selectedDept", selectedDept.toString());
                            intent.putExtra("reqList", reqList.toString());
                            startActivityForResult(intent, ProgramProperties.ARTICLE_ACTIVITY_TO_CART_ACTIVITY_REQUEST_CODE);
                        } else {
                            Toast.makeText(ArticleActivity.this, "There is no item selected", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // onCreate has already taken the cart handed over by the cart screen
                if (masterCart.length() > 0) {
                    updateCountLabel();
                }
                return view;
            }
        });

        // Verify if table has orders
        if (tableData.has("rechnr")) {
            // The ordered entry is shown whenever "rechnr" is present, even with value 0, whereas
            // onPostCreate also requires it to be above 0.
            miOrdered.setVisible(true);
            miOrdered.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // OrderedActivity is started without asking for a result, and it receives the
                    // current cart in the intent.
                    Intent intent = new Intent(ArticleActivity.this, OrderedActivity.class);
                    intent.putExtra("tableData", tableData.toString());
                    intent.putExtra("selectedDept", selectedDept.toString());
                    intent.putExtra("cart", masterCart.toString());
                    startActivity(intent);
                    // finish removes this screen, so the ordered screen does not return here.
                    finish();
                    return true;
                }
            });
        } else {
            miOrdered.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Merges answers from the sub-screens. RESULT_OK carries a chosen sub-category or an order
     * instruction. RESULT_CANCELED carries answers from the ordered and cart screens, including
     * the cart as edited there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ProgramProperties.ARTICLE_ACTIVITY_TO_CATEGORY_REQUEST_CODE) {
                // The chosen sub-category arrives as a JSON string under "selectedCat".
                String passedData = data.getStringExtra("selectedCat");
                try {
                    // If passedData cannot be parsed, a toast is shown and the previous list
                    // stays.
                    selectedCategory = new JSONObject(passedData);
                    txtCategory.setText(selectedCategory.getString("bezeich"));
                    // A sub-category with "zknr" filters the full list by matching "zwkum" and
                    // shows its label. One without "zknr" clears the filter, so every article is
                    // listed.
                    if (selectedCategory.has("zknr")) {
                        int zknr = selectedCategory.getInt("zknr");
                        tHArtikelDisplay = new JSONArray();
                        for (int counter = 0; counter < tHArtikel.length(); counter++) {
                            JSONObject object = tHArtikel.getJSONObject(counter);
                            if (zknr == object.getInt("zwkum")) {
                                tHArtikelDisplay.put(object);
                            }
                        }
                        linearLayoutCategory.setVisibility(View.VISIBLE);
                    } else {
                        selectedCategory = null;
                        tHArtikelDisplay = new JSONArray();
                        for (int counter = 0; counter < tHArtikel.length(); counter++) {
                            JSONObject object = tHArtikel.getJSONObject(counter);
                            tHArtikelDisplay.put(object);
                        }
                        linearLayoutCategory.setVisibility(View.GONE);
                    }
                    // searchingText is applied after the category filter so that both filters hold
                    // together. It is non-null once any query has been typed, and an empty string
                    // matches every row.
                    if (searchingText != null) {
                        // Iterate backwards so removals don't skip the following item
                        for (int counter = tHArtikelDisplay.length() - 1; counter >= 0; counter--) {
                            // This is the same case-insensitive substring test on "bezeich" that
                            // the search listener uses.
                            if (!tHArtikelDisplay.getJSONObject(counter).getString("bezeich").toUpperCase().contains(searchingText.toUpperCase())) {
                                tHArtikelDisplay.remove(counter);
                            }
                        }
                    }
                    // A new adapter is built because tHArtikelDisplay was reassigned.
                    renderData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ProgramProperties.ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE) {
                try {
                    // The instruction screen returns the chosen requests as a JSON array string,
                    // the row's quantity under "qty", and under "split" the quantity that keeps
                    // those requests; both numbers default to 0.
                    String requestString = data.getStringExtra("specialRequest");
                    JSONArray specialRequest = new JSONArray(requestString);
                    int passedQty = data.getIntExtra("qty", 0);
                    int selectedQty = data.getIntExtra("split", 0);
                    // Single-row mode, reached from a row's special-request icon. The requests are
                    // stored on the row at selectedArticleIndexForSpecialRequest, so that position
                    // must still point to the same row in tHArtikelDisplay.
                    if (flagSingleItemCustomInstruction) {
                        tHArtikelDisplay.getJSONObject(selectedArticleIndexForSpecialRequest).put("specialRequest", specialRequest);
                        // The first cart entry with the same "artnr" is replaced by the row object
                        // itself, so later edits to the row also change that entry.
                        for (int counter = 0; counter < masterCart.length(); counter++) {
                            JSONObject cartObj = masterCart.getJSONObject(counter);
                            if (cartObj.getInt("artnr") == tHArtikelDisplay.getJSONObject(selectedArticleIndexForSpecialRequest).getInt("artnr")) {
                                masterCart.put(counter, tHArtikelDisplay.getJSONObject(selectedArticleIndexForSpecialRequest));
                                break;
                            }
                        }
                        // Splitting: when the row held more than one item and a split was chosen,
                        // a copy holding the rest of the quantity and no requests is appended, and
                        // the first matching entry keeps only the split quantity. Example: qty 5
                        // and split 2 give one entry of 2 with requests and one entry of 3
                        // without.
                        if (passedQty > 1 && selectedQty > 0) {
                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                JSONObject cartObj = masterCart.getJSONObject(counter);
                                if (cartObj.getInt("artnr") == tHArtikelDisplay.getJSONObject(selectedArticleIndexForSpecialRequest).getInt("artnr")) {
                                    // Round-tripping through a string gives an independent copy,
                                    // so changing its quantity does not touch the row object.
                                    JSONObject tempObj = new JSONObject(cartObj.toString()); // Deep copied object
                                    // In org.json, putting null removes the key, so the copy has
                                    // no "specialRequest" at all.
                                    tempObj.put("specialRequest", null);
                                    // Example: passedQty 4 and split 1 give a copy with qty 3.
                                    tempObj.put("qty", passedQty - selectedQty);
                                    masterCart.put(tempObj);
                                    break;
                                }
                            }
                            JSONArray tempCartObj = new JSONArray();
                            // The row object sits at the first matching position after the
                            // replacement above, so this loop sets the row's own "qty" to the
                            // split count, and the list shows that number.
                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                JSONObject cartObj = masterCart.getJSONObject(counter);
                                if (cartObj.getInt("artnr") == tHArtikelDisplay.getJSONObject(selectedArticleIndexForSpecialRequest).getInt("artnr")) {
                                    cartObj.put("qty", selectedQty);
                                    tempCartObj.put(cartObj);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Multi-entry mode, reached from the custom-menu dialog. Entries are
                        // scanned in order. The first entry whose requests serialize to the same
                        // text as the returned ones gets one more item and sets flag; otherwise
                        // the entry equal to dataSelected receives the requests. Whichever of
                        // these comes first in masterCart ends the scan.
                        boolean flag = false;
                        for (int counter = 0; counter < masterCart.length(); counter++) {
                            JSONObject cartObj = masterCart.getJSONObject(counter);
                            if (cartObj.has("specialRequest")) {
                                // "Equal" means identical JSON text, so the same requests listed
                                // in a different order are not merged.
                                if (cartObj.getJSONArray("specialRequest").toString().compareTo(specialRequest.toString()) == 0) {
                                    cartObj.put("qty", cartObj.getInt("qty") + 1);
                                    flag = true;
                                    break;
                                }
                            }
                            if (cartObj.toString().compareTo(dataSelected.toString()) == 0) {
                                // The requests are attached to the selected entry itself only when
                                // no earlier entry already carried the same ones.
                                cartObj.put("specialRequest", specialRequest);
                                break;
                            }
                        }
                        // Merged into an existing entry, so drop the selected one
                        if (flag) {
                            // The entry equal to dataSelected is removed at its masterCart index,
                            // and the same index is removed from cart and tempCart.
                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                JSONObject cartObj = masterCart.getJSONObject(counter);
                                if (cartObj.toString().compareTo(dataSelected.toString()) == 0) {
                                    cart.remove(counter);
                                    tempCart.remove(counter);
                                    masterCart.remove(counter);
                                    break;
                                }
                            }
                        }
                        // dataCustomMenu is rebuilt from masterCart for the selected article, so
                        // the open dialog lists the current entries.
                        dataCustomMenu = new JSONArray();
                        for (int counter = 0; counter < masterCart.length(); counter++) {
                            if (masterCart.getJSONObject(counter).getInt("artnr") == dataSelected.getInt("artnr")) {
                                dataCustomMenu.put(masterCart.getJSONObject(counter));
                            }
                        }
                        // adapterRecyclerViewCustomMenu was created when the dialog opened, and
                        // that dialog is the only path into this branch.
                        adapterRecyclerViewCustomMenu.notifyDataSetChanged();

                    }
                    // Both modes finish by refreshing the article list and the badge count.
                    articleAdapter.notifyDataSetChanged();
                    updateCountLabel();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // When the "dismiss" extra is present and true, this screen closes as well; without
            // the extra only a log line is written.
            if (requestCode == ProgramProperties.ARTICLE_ACTIVITY_TO_ORDERED_ACTIVITY_REQUEST_CODE) {
                if (data != null) {
                    if (data.hasExtra("dismiss")) {
                        if (data.getBooleanExtra("dismiss", true)) {
                            finish();
                        }
                    } else {
                        Log.d(TAG, "onActivityResult: Goes Here");
                    }
                } else {
                    Log.d(TAG, "onActivityResult: onBackPressedFromOrdered");
                }
            } else if (requestCode == ProgramProperties.ARTICLE_ACTIVITY_TO_CART_ACTIVITY_REQUEST_CODE) {
                // A returned intent means the cart screen sent back its cart. A null intent closes
                // this screen too, through the else branch below.
                if (data != null) {
                    try {
                        // The returned cart replaces masterCart entirely and cart is emptied;
                        // tempCart is not changed here.
                        masterCart = new JSONArray(data.getStringExtra("cart"));
                        cart = new JSONArray();
                        // Every listed row is first reset to unselected with "qty" 0. Rows whose
                        // "artnr" matches a cart entry are then marked selected and given that
                        // entry's quantity and requests. When one article has several entries, the
                        // last one in the cart sets the row's values: entries of 2 and then 3
                        // leave the row at 3.
                        if (masterCart.length() > 0) {
                            // Reset current data
                            for (int counter = 0; counter < tHArtikelDisplay.length(); counter++) {
                                tHArtikelDisplay.getJSONObject(counter).put("selected", false);
                                tHArtikelDisplay.getJSONObject(counter).put("qty", 0);
                            }
                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                int artnr = masterCart.getJSONObject(counter).getInt("artnr");
                                for (int counter2 = 0; counter2 < tHArtikelDisplay.length(); counter2++) {
                                    if (artnr == tHArtikelDisplay.getJSONObject(counter2).getInt("artnr")) {
                                        tHArtikelDisplay.getJSONObject(counter2).put("selected", true);
                                        tHArtikelDisplay.getJSONObject(counter2).put("qty", masterCart.getJSONObject(counter).getInt("qty"));
                                        // optJSONArray gives null for an entry without requests,
                                        // and putting null removes the row's "specialRequest" key.
                                        tHArtikelDisplay.getJSONObject(counter2).put("specialRequest", masterCart.getJSONObject(counter).optJSONArray("specialRequest"));
                                    }
                                }
                            }
                        } else {
                            // Reset current data
                            for (int counter = 0; counter < tHArtikelDisplay.length(); counter++) {
                                tHArtikelDisplay.getJSONObject(counter).put("selected", false);
                                tHArtikelDisplay.getJSONObject(counter).put("qty", 0);
                            }
                        }
                        // The badge and the list both follow the returned cart.
                        updateCountLabel();
                        renderData();
                    } catch (JSONException e) {
                        // A cart that cannot be parsed is treated as empty.
                        masterCart = new JSONArray();
                        e.printStackTrace();
                    }
                    // A "dismiss" flag on this activity's own intent, such as the one written
                    // below on an earlier pass, closes the screen after the cart is merged.
                    if (getIntent().hasExtra("dismiss")) {
                        if (getIntent().getBooleanExtra("dismiss", true)) {
                            finish();
                        }
                    }
                } else {
                    // putExtra changes the activity's own intent and returns it. The caller
                    // therefore receives RESULT_CANCELED with "dismiss" true, and the same flag
                    // stays on this intent.
                    Intent intent = getIntent();
                    setResult(Activity.RESULT_CANCELED, intent.putExtra("dismiss", true));
                    finish();
                }
            }
        }

    }

    /**
     * Loads the articles, sub-categories, request options and password hash. Offline mode parses
     * the bundled "restaurantArticles.json" asset synchronously. Online mode queues a GET request
     * and parses the response when it is delivered. Both paths feed readDataArticle, which renders
     * the list and dismisses the progress dialog.
     */
    private void loadDataArticle() {
        if (programProperties.isOffline()) {
            try {
                InputStream inputStream = getAssets().open("restaurantArticles.json");
                // The buffer is sized from available() and filled by a single read call, so the
                // whole asset is expected to be readable in one go.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                int length = inputStream.read(buffer);
                inputStream.close();
                if (length != -1) {
                    // The bytes are decoded as UTF-8 before parsing.
                    String text = new String(buffer, "UTF-8");
                    readDataArticle(new JSONObject(text));
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The endpoint path is appended to the configured web-service base URL; all query
            // values travel in headers.
            String url = programProperties.getWebService() + "Restaurant/getRestaurantArticles";
            // ProgramMethods.requestQueue supplies the Volley queue for this context.
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readDataArticle(jsonObject);
                    } catch (JSONException e) {
                        // A response that is not valid JSON closes the spinner and shows the parse
                        // error.
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the spinner is closed and Volley's message is shown, or a generic
                    // text when there is none; no data is rendered.
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(ArticleActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ArticleActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("inputUsername", programProperties.getUsername());
                    headerMap.put("inputUserkey", programProperties.getUserkey());
                    headerMap.put("arttype", "0");
                    headerMap.put("casetype", "1");
                    headerMap.put("dept", String.valueOf(programProperties.getDeptNum()));
                    return headerMap;
                }
            };
            // The per-attempt timeout is ProgramProperties.REQUEST_TIME_OUT milliseconds, with
            // Volley's default retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    ProgramProperties.REQUEST_TIME_OUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Parses the load result nested under "response". Categories and articles are sorted by
     * "bezeich" with ProgramMethods.sortJSONArrayBy and written into the existing arrays by
     * position, starting at 0; request options are appended. A missing key stops parsing,
     * dismisses the spinner and shows a toast, leaving whatever was copied so far.
     */
    private void readDataArticle(JSONObject jsonObject) {
        try {

            // Read miscPassword
            miscPassword = jsonObject.getJSONObject("response").getString("miscPassword");

            // Read tWgrpdep
            JSONArray dataBeforeSorted = jsonObject.getJSONObject("response").getJSONObject("tWgrpdep").getJSONArray("t-wgrpdep");
            // Sorting by "bezeich" sets the order tWgrpdepDisplay has when it is sent to
            // CategoryActivity.
            JSONArray dataAfterSorted = ProgramMethods.sortJSONArrayBy("bezeich", dataBeforeSorted);
            for (int counter = 0; counter < dataAfterSorted.length(); counter++) {
                JSONObject object = dataAfterSorted.getJSONObject(counter);
                // One object is stored in both category arrays, so a change made through one array
                // shows in the other.
                object.put("selected", false);
                tWgrpdep.put(counter, object);
                tWgrpdepDisplay.put(counter, object);
            }

            // Read tHArtikel
            JSONArray tHArtikelBeforeSorted = jsonObject.getJSONObject("response").getJSONObject("tHArtikel").getJSONArray("t-h-artikel");
            // Articles stay in this sorted order after filtering, because every filter scans
            // tHArtikel from start to end.
            JSONArray tHArtikelAfterSorted = ProgramMethods.sortJSONArrayBy("bezeich", tHArtikelBeforeSorted);
            for (int counter = 0; counter < tHArtikelAfterSorted.length(); counter++) {
                JSONObject object = tHArtikelAfterSorted.getJSONObject(counter);
                // Every article starts unselected with quantity 0. The adapter picks the row
                // layout from "selected", and the cart logic reads "qty".
                object.put("selected", false);
                object.put("qty", 0);
                object.put("customize", false);
                // The same row object goes into both tHArtikel and tHArtikelDisplay, which is why
                // selections survive re-filtering.
                tHArtikel.put(counter, object);
                tHArtikelDisplay.put(counter, object);
            }

            // Read reqList
            JSONArray reqListTemp = jsonObject.getJSONObject("response").getJSONObject("reqList").getJSONArray("req-list");
            for (int counter = 0; counter < reqListTemp.length(); counter++) {
                JSONObject object = reqListTemp.getJSONObject(counter);
                // Request options start unselected before they are handed to other screens.
                object.put("selected", false);
                reqList.put(object);
            }

            // Render RecyclerView
            renderData();
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the current tHArtikelDisplay in a new ArticleAdapter and attaches it, then closes the
     * progress dialog if it is showing; this is how the first load ends the spinner.
     */
    private void renderData() {
        articleAdapter = new ArticleAdapter(tHArtikelDisplay);
        recyclerView.setAdapter(articleAdapter);
        articleAdapter.notifyDataSetChanged();
        if (progressDialog != null) {
            // Only the first render normally finds the spinner showing; later renders skip the
            // dismiss.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows the number of entries in masterCart, not the summed quantities: entries with qty 3 and
     * qty 1 show "2". The label is hidden at zero. actionProviderTextView must already have been
     * set by the action provider.
     */
    final void updateCountLabel() {
        int val = lengthOfJSONArray(masterCart);
        if (val > 0) {
            actionProviderTextView.setText(String.valueOf(val));
            actionProviderTextView.setVisibility(View.VISIBLE);
        } else {
            actionProviderTextView.setText("");
            actionProviderTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the non-null entries of jArray. Android's JSONArray.get throws on a null value, and
     * at that point every earlier entry has been counted, so length equals the failing index. That
     * entry is removed from the array passed in, and counting starts over. Example: [a, null, b]
     * loses index 1 and returns 2.
     */
    private int lengthOfJSONArray(JSONArray jArray) {
        int length = 0;
        try {
            for (int i = 0, count = jArray.length(); i < count; i++) {
                Object object = jArray.get(i);
                if (object != null) length++;
            }
        } catch (JSONException e) {
            jArray.remove(length);
            length = lengthOfJSONArray(jArray);
        }
        return length;
    }

    /**
     * Shows the custom-menu layout as a dialog with no title. Because setCancelable is false,
     * neither the back key nor a touch outside closes it.
     */
    private void showPictureialog() {
        final Dialog dialog = new Dialog(ArticleActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.acitivity_custom_menu);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // Anchored to the bottom of the screen at full width, with its height following the
        // content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * List adapter over a JSONArray of article rows. Each row's "selected" flag picks between a
     * plain cell and a selected cell with quantity controls, and every bind attaches new click
     * listeners that capture the row object and the holder. Those listeners write straight into
     * the rows and into the activity's cart arrays, then ask the activity's current articleAdapter
     * to redraw.
     */
    class ArticleAdapter extends RecyclerView.Adapter {

        /**
         * View-type codes returned by getItemViewType: 0 for an unselected row, 1 for a selected
         * row.
         */
        static final int VIEW_TYPE_NORMAL = 0;
        static final int VIEW_TYPE_SELECTED = 1;
        final ArticleActivity activity = ArticleActivity.this;
        /**
         * Holds the array passed to the constructor, which is the tHArtikelDisplay instance at
         * render time. Miscellaneous rows appended here therefore also appear in tHArtikelDisplay
         * until that field is reassigned.
         */
        JSONArray dataList = new JSONArray();

        ArticleAdapter(JSONArray dataList) {
            // No copy is made, so the adapter edits the caller's array.
            this.dataList = dataList;
        }

        /**
         * Inflates the cell that matches the view type. Any other code falls through to a
         * NormalArticleViewHolder built with a null view.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            switch (viewType) {
                case VIEW_TYPE_NORMAL:
                    View normalView = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.article_cell_normal, parent, false);
                    viewHolder = new NormalArticleViewHolder(normalView);
                    break;
                case VIEW_TYPE_SELECTED:
                    View selectedArticleToMerge = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.article_cell_selected, parent, false);
                    viewHolder = new SelectedArticleViewHolder(selectedArticleToMerge);
                    break;
                default:
                    viewHolder = new NormalArticleViewHolder(null);
                    break;
            }
            return viewHolder;
        }

        /**
         * Binds one row. The holder is cast according to the row's "selected" flag, which relies
         * on getItemViewType having used the same flag for this position. Listeners capture data,
         * the row object at bind time, and call holder.getAdapterPosition() to find the row's
         * current position when clicked.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            try {
                // data is fixed at bind time, and the click listeners keep using this object even
                // if the list shifts.
                final JSONObject data = this.dataList.getJSONObject(position);
                // Selected rows take their state from masterCart, not only from the row, because
                // one article can be split across several cart entries.
                if (data.getBoolean("selected")) {
                    ((SelectedArticleViewHolder) holder).txtArticle.setText(data.getString("bezeich"));
                    ((SelectedArticleViewHolder) holder).txtPrice.setText(formatter.format(data.getDouble("epreis1")));
                    // These shared fields are reset for each selected row as it is bound, so they
                    // only hold the tallies of the row bound last.
                    hasCustomize = false;
                    counterCustomItemInRow = 0;
                    qtyCustomItemInRow = 0;
                    // Example: two cart entries for the article with qty 2 and qty 3 give
                    // counterCustomItemInRow 2 and qtyCustomItemInRow 5.
                    for (int counter = 0; counter < masterCart.length(); counter++) {
                        JSONObject cartObj = masterCart.getJSONObject(counter);
                        if (data.getInt("artnr") == cartObj.getInt("artnr")) {
                            counterCustomItemInRow = counterCustomItemInRow + 1;
                            qtyCustomItemInRow = qtyCustomItemInRow + cartObj.getInt("qty");
                        }
                    }
                    // The scan stops at the first entry with a non-empty request list. An entry
                    // without requests sets the flag to false, and a later entry can still turn it
                    // true.
                    for (int counter2 = 0; counter2 < masterCart.length(); counter2++) {
                        JSONObject cartObj = masterCart.getJSONObject(counter2);
                        if (data.getInt("artnr") == (cartObj.getInt("artnr"))) {
                            // A missing "specialRequest" and an empty array both count as no
                            // customization.
                            if (cartObj.optJSONArray("specialRequest") == null || Objects.requireNonNull(cartObj.optJSONArray("specialRequest")).length() == 0) {
                                hasCustomize = false;
                            } else {
                                hasCustomize = true;
                                break;
                            }
                        }
                    }
                    // Without requests, the row shows the quantity buttons and the special-request
                    // icon. With requests, the quantity buttons are shown but disabled and the
                    // info panel opens the per-entry dialog instead, because the quantities then
                    // belong to separate entries.
                    if (!hasCustomize) {
                        // Show qty buttons
                        ((SelectedArticleViewHolder) holder).linearLayoutContainerQty.setVisibility(View.VISIBLE);
                        ((SelectedArticleViewHolder) holder).linearLayoutContainerInfoItem.setVisibility(View.INVISIBLE);
                        ((SelectedArticleViewHolder) holder).imageViewSpecialRequest.setVisibility(View.VISIBLE);
                        ((SelectedArticleViewHolder) holder).btnPlus.setEnabled(true);
                        ((SelectedArticleViewHolder) holder).btnMin.setEnabled(true);
                    } else {
                        // Show Custom Menu nya...
                        ((SelectedArticleViewHolder) holder).linearLayoutContainerQty.setVisibility(View.VISIBLE);
                        ((SelectedArticleViewHolder) holder).linearLayoutContainerInfoItem.setVisibility(View.VISIBLE);
                        ((SelectedArticleViewHolder) holder).imageViewSpecialRequest.setVisibility(View.INVISIBLE);
                        ((SelectedArticleViewHolder) holder).btnPlus.setEnabled(false);
                        ((SelectedArticleViewHolder) holder).btnMin.setEnabled(false);
                    }

                    ((SelectedArticleViewHolder) holder).btnInfoItem.setOnClickListener(
                            (view) -> {
                                // Opening the info dialog first gathers every cart entry for this
                                // article into dataCustomMenu.
                                try {
                                    // Reset data Custom Menu
                                    dataCustomMenu = new JSONArray();
                                    // Matching is by "artnr" only, so every entry for the article
                                    // is listed, with or without requests.
                                    for (int counter = 0; counter < masterCart.length(); counter++) {
                                        if (masterCart.getJSONObject(counter).getInt("artnr") == data.getInt("artnr")) {
                                            dataCustomMenu.put(masterCart.getJSONObject(counter));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Render Custom Menu
                                final Dialog mDialog = new Dialog(ArticleActivity.this);
                                // Set Content View
                                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Each tap builds a new dialog from
                                // R.layout.acitivity_custom_menu.
                                mDialog.setContentView(R.layout.acitivity_custom_menu);
                                // Set Window Gravity & Size
                                Window window = mDialog.getWindow();
                                // Anchored to the bottom and stretched to full width, with the
                                // height following the content.
                                Objects.requireNonNull(window).setGravity(Gravity.BOTTOM);
                                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                // Elements Listener
                                final Button btnAdd = mDialog.findViewById(R.id.btn_add_new_item);
                                final RecyclerView recyclerView = mDialog.findViewById(R.id.recyclerview_custom_menu);
                                // The dialog title is set to the article name further down.
                                TextView title = mDialog.findViewById(R.id.textview_custom_menu_title);
                                // Init RecyclerView
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setLayoutManager(new LinearLayoutManager(ArticleActivity.this));
                                // The dialog adapter is kept in a field so that onActivityResult
                                // and the add button below can refresh it.
                                adapterRecyclerViewCustomMenu = new AdapterRecyclerViewCustomMenu(recyclerView);
                                recyclerView.setAdapter(adapterRecyclerViewCustomMenu);
                                // Tapping a listed entry records it as dataSelected and switches
                                // to multi-entry mode. An entry without requests also opens
                                // OrderInstructionActivity with nothing preselected and with the
                                // entry's quantity; an entry with requests is only recorded.
                                adapterRecyclerViewCustomMenu.setOnRecyclerViewListener(new ArticleAdapterCustomMenuListener(this, data, holder, mDialog) {
                                    // Click Listener
                                    @Override
                                    public void onItemClick(int position) {
                                        try {
                                            // Entries are told apart by whether they have a
                                            // "specialRequest" key at all; an empty array still
                                            // counts as having one.
                                            if (dataCustomMenu.getJSONObject(position).optJSONArray("specialRequest") == null) {
                                                // If Has No Special Request
                                                flagSingleItemCustomInstruction = false;
                                                dataSelected = dataCustomMenu.getJSONObject(position);
                                                Intent intent = new Intent(ArticleActivity.this, OrderInstructionActivity.class);
                                                intent.putExtra("hadRequest", false);
                                                intent.putExtra("selectedReqList", "");
                                                intent.putExtra("reqList", reqList.toString());
                                                // False tells the instruction screen and
                                                // onActivityResult that the request came from the
                                                // per-entry list.
                                                intent.putExtra("flagSingleMenu", flagSingleItemCustomInstruction);
                                                // The entry's own quantity, not the row's, is
                                                // offered for splitting.
                                                intent.putExtra("qty", dataCustomMenu.getJSONObject(position).getInt("qty"));
                                                startActivityForResult(intent, ProgramProperties.ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE);
                                            } else {
                                                // If it has special Request
                                                JSONArray specialRequestInternal = dataCustomMenu.getJSONObject(position).getJSONArray("specialRequest");
                                                flagSingleItemCustomInstruction = false;
                                                dataSelected = dataCustomMenu.getJSONObject(position);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                try {
                                    title.setText(data.getString("bezeich"));
                                    btnAdd.setOnClickListener(
                                            (View view1) -> {
                                                try {
                                                    // Adding from the dialog is gated by
                                                    // ProgramMethods.userHasAccess with the codes 19 and
                                                    // 2 and the stored permissions. The branches follow
                                                    // the row's "bezaendern" flag and price: flag set
                                                    // with a price adds one item; flag set with price 0
                                                    // asks for a password and then a name; price 0
                                                    // without the flag asks for a price; anything else
                                                    // adds one item and refreshes the dialog list.
                                                    if (ProgramMethods.userHasAccess(ArticleActivity.this, 19, 2, programProperties.getUserPermissions())) {
                                                        // The price and "bezaendern" are read from the row
                                                        // object captured at bind time.
                                                        double epreis1 = data.getDouble("epreis1");
                                                        boolean bezaendern = data.getBoolean("bezaendern");
                                                        if (bezaendern && epreis1 > 0) {
                                                            // Process order here
                                                            dataList.getJSONObject(holder.getAdapterPosition()).put("selected", true);
                                                            // The row has just been marked selected; results is
                                                            // an independent copy of it, kept for a possible new
                                                            // entry.
                                                            JSONObject results = new JSONObject(dataList.getJSONObject(holder.getAdapterPosition()).toString());

                                                            // Verify if item already exist in the cart
                                                            boolean exist = false;
                                                            // Looks for a cart entry of the same article whose
                                                            // "specialRequest" is missing or empty and adds 1 to
                                                            // it, stopping at the first one found. Entries that
                                                            // carry requests are passed over.
                                                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                                                JSONObject th = masterCart.getJSONObject(counter);
                                                                if (data.getInt("artnr") == th.getInt("artnr")) {
                                                                    if (th.optJSONArray("specialRequest") != null) {
                                                                        if (Objects.requireNonNull(th.optJSONArray("specialRequest")).length() == 0) {
                                                                            // specialRequest is empty
                                                                            exist = true;
                                                                        } else {
                                                                            hasCustomize = false;
                                                                        }
                                                                    } else {
                                                                        // specialRequest is missing
                                                                        exist = true;
                                                                    }
                                                                    if (exist) {
                                                                        // Valid when selected article exist and has not special request
                                                                        th.put("qty", th.getInt("qty") + 1);
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            // Add item if isn't already exist in the cart
                                                            if (!exist) {
                                                                // Add or Cart
                                                                if (dataList.getJSONObject(holder.getAdapterPosition()).getInt("qty") != 0) {
                                                                    // When no entry without requests exists and the row
                                                                    // already has a quantity, a copy with qty 1 and no
                                                                    // requests is added. If an identical entry is
                                                                    // already in masterCart, the copy gets qty 2,
                                                                    // replaces that entry in masterCart and is appended
                                                                    // to cart and tempCart.
                                                                    results.put("qty", 1);
                                                                    results.put("specialRequest", null);
                                                                    // exist2 compares whole serialized entries, so it
                                                                    // only matches an entry identical to the copy,
                                                                    // including qty 1 and key order.
                                                                    boolean exist2 = false;
                                                                    for (int counter = 0; counter < masterCart.length(); counter++) {
                                                                        JSONObject th = masterCart.getJSONObject(counter);
                                                                        if (th.toString().compareTo(results.toString()) == 0) {
                                                                            exist2 = true;
                                                                            results.put("qty", results.getInt("qty") + 1);
                                                                            masterCart.put(counter, results);
                                                                            cart.put(results);
                                                                            tempCart.put(results);
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (!exist2) {
                                                                        cart.put(results);
                                                                        tempCart.put(results);
                                                                        masterCart.put(results);
                                                                    }
                                                                } else {
                                                                    // With a row quantity of 0, the row object itself
                                                                    // becomes the cart entry, with qty 1.
                                                                    dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
                                                                    JSONObject dataObj = dataList.getJSONObject(holder.getAdapterPosition());
                                                                    cart.put(dataObj);
                                                                    tempCart.put(dataObj);
                                                                    masterCart.put(dataObj);
                                                                }
                                                            }
                                                            // The badge and the list are redrawn; articleAdapter
                                                            // is the activity's current adapter, normally this
                                                            // one.
                                                            updateCountLabel();
                                                            articleAdapter.notifyDataSetChanged();
                                                        } else if (bezaendern && epreis1 == 0) {
                                                            // item must be processed to cart with authentication and change price
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                                                            // Password check that must pass before a
                                                            // miscellaneous article can be added.
                                                            builder.setTitle("Authentication Required");
                                                            builder.setMessage("Please insert authentication password to continue.");
                                                            // Set up the input
                                                            final EditText txtPasswordMisc = new EditText(ArticleActivity.this);
                                                            // Specify the type of input expected
                                                            txtPasswordMisc.setInputType(InputType.TYPE_CLASS_TEXT);
                                                            txtPasswordMisc.setSingleLine(true);
                                                            // Create parent LinearLayout
                                                            FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                            // Define LayoutParams for EditText
                                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                                            // The side margins come from R.dimen.dialog_margin
                                                            // so the field lines up with the dialog text.
                                                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            // Apply layout configuration for the EditText
                                                            txtPasswordMisc.setLayoutParams(layoutParams);
                                                            // Append EditText into parent LinearLayout
                                                            linearLayout.addView(txtPasswordMisc);
                                                            // Set client layout view
                                                            builder.setView(linearLayout);
                                                            // Set up the buttons
                                                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Log.d(TAG, "onClick: Authentication Canceled");
                                                                }
                                                            });
                                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                // Main Listener
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    String ret = "";
                                                                    if (!miscPassword.equals("")) {
                                                                        // The typed text is hashed with sha1, which returns
                                                                        // upper-case hex, and compared with the upper-cased
                                                                        // miscPassword. On a mismatch the dialog closes
                                                                        // without any message.
                                                                        ret = sha1(txtPasswordMisc.getText().toString());
                                                                    }
                                                                    // Validate Password
                                                                    if (ret.equals(miscPassword.toUpperCase())) {
                                                                        // Create Miscellaneous Price
                                                                        AlertDialog.Builder miscBuilder = new AlertDialog.Builder(ArticleActivity.this);
                                                                        // After a correct password, a second dialog asks for
                                                                        // the article's name.
                                                                        miscBuilder.setTitle("Miscellaneous Article");
                                                                        miscBuilder.setMessage("Please insert article name.");
                                                                        // Set up the input
                                                                        final EditText txtMiscellaneous = new EditText(ArticleActivity.this);
                                                                        txtMiscellaneous.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                        txtMiscellaneous.setSingleLine(true);
                                                                        // Create parent LinearLayout
                                                                        FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                                        // Define LayoutParams for EditText
                                                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                                                        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                                        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                                        // Apply layout configuration for the EditText
                                                                        txtMiscellaneous.setLayoutParams(layoutParams);
                                                                        // Append EditText into parent LinearLayout
                                                                        linearLayout.addView(txtMiscellaneous);
                                                                        // Set client layout view
                                                                        miscBuilder.setView(linearLayout);
                                                                        // Set up the buttons
                                                                        miscBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                Log.d(TAG, "onClick: Miscellaneous Article Canceled");
                                                                            }
                                                                        });
                                                                        miscBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                String miscArticleName = txtMiscellaneous.getText().toString();
                                                                                try {
                                                                                    // The new article is a copy of this row with the
                                                                                    // typed name, quantity 1, "selected" true and
                                                                                    // "additionalArticle" true, and it keeps the row's
                                                                                    // price. It is appended to the list and to all three
                                                                                    // cart arrays.
                                                                                    JSONObject object = new JSONObject(data.toString());
                                                                                    object.put("bezeich", miscArticleName);
                                                                                    object.put("selected", true);
                                                                                    object.put("qty", 1);
                                                                                    object.put("additionalArticle", true);
                                                                                    dataList.put(object);
                                                                                    cart.put(object);
                                                                                    tempCart.put(object);
                                                                                    masterCart.put(object);
                                                                                    updateCountLabel();
                                                                                    articleAdapter.notifyDataSetChanged();
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                    Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        });
                                                                        miscBuilder.show();
                                                                    }
                                                                }
                                                            });
                                                            // Show the input dialog
                                                            builder.show();
                                                        } else if (epreis1 == 0) {
                                                            // Price prompt for an article whose price is 0 and
                                                            // whose "bezaendern" flag is false.
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                                                            builder.setTitle("Item With No Price");
                                                            builder.setMessage("Please insert the price for this item.");
                                                            // Set up the input
                                                            final EditText txtPrice = new EditText(ArticleActivity.this);
                                                            // Numeric keypad with a decimal point.
                                                            txtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                            txtPrice.setSingleLine(true);
                                                            // Create parent LinearLayout
                                                            FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                            // Define LayoutParams for EditText
                                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            // Apply layout configuration for the EditText
                                                            txtPrice.setLayoutParams(layoutParams);
                                                            // Append EditText into parent LinearLayout
                                                            linearLayout.addView(txtPrice);
                                                            // Set client layout view
                                                            builder.setView(linearLayout);
                                                            // Set up the buttons
                                                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Log.d(TAG, "onClick: Authentication Canceled");
                                                                }
                                                            });
                                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                // Main Listener
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    try {
                                                                        // A blank price is refused with a toast. Text that
                                                                        // parseDouble rejects is caught below and shown as a
                                                                        // toast.
                                                                        if (txtPrice.getText().toString().trim().equals("")) {
                                                                            Toast.makeText(ArticleActivity.this, "Price cannot be empty", Toast.LENGTH_SHORT).show();
                                                                        } else {
                                                                            double priceMisc = Double.parseDouble(txtPrice.getText().toString());

                                                                            // Process order here
                                                                            JSONObject object = dataList.getJSONObject(holder.getAdapterPosition());
                                                                            // The entered price is written into the row itself,
                                                                            // and "epreis0" records this, so deselecting the row
                                                                            // later resets "epreis1" to 0. The row object, not a
                                                                            // copy, is appended to the carts.
                                                                            object.put("epreis1", priceMisc);
                                                                            object.put("selected", true);
                                                                            object.put("epreis0", true);
                                                                            // A row that already has a quantity keeps it; only 0
                                                                            // becomes 1.
                                                                            if (object.getInt("qty") == 0) {
                                                                                object.put("qty", 1);
                                                                            }
                                                                            cart.put(object);
                                                                            tempCart.put(object);
                                                                            masterCart.put(object);
                                                                            updateCountLabel();
                                                                            articleAdapter.notifyDataSetChanged();
                                                                        }
                                                                    } catch (JSONException | NumberFormatException e) {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                            // Show the input dialog
                                                            builder.show();
                                                        } else {
                                                            // Process order here
                                                            dataList.getJSONObject(holder.getAdapterPosition()).put("selected", true);
                                                            // Final branch: the same add-or-increment logic as
                                                            // the first branch, after which dataCustomMenu is
                                                            // rebuilt and the open dialog redrawn so the new
                                                            // count shows at once.
                                                            JSONObject results = new JSONObject(dataList.getJSONObject(holder.getAdapterPosition()).toString());

                                                            // Verify if item already exist in the cart
                                                            boolean exist = false;
                                                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                                                JSONObject th = masterCart.getJSONObject(counter);
                                                                if (data.getInt("artnr") == th.getInt("artnr")) {
                                                                    if (th.optJSONArray("specialRequest") != null) {
                                                                        if (Objects.requireNonNull(th.optJSONArray("specialRequest")).length() == 0) {
                                                                            // specialRequest is empty
                                                                            exist = true;
                                                                        } else {
                                                                            hasCustomize = false;
                                                                        }
                                                                    } else {
                                                                        // specialRequest is missing
                                                                        exist = true;
                                                                    }
                                                                    if (exist) {
                                                                        // Valid when selected article exist and has not special request
                                                                        th.put("qty", th.getInt("qty") + 1);
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            // Add item if isn't already exist in the cart
                                                            if (!exist) {
                                                                // Add or Cart
                                                                if (dataList.getJSONObject(holder.getAdapterPosition()).getInt("qty") != 0) {
                                                                    // Same copy-and-append logic as in the first add
                                                                    // branch.
                                                                    results.put("qty", 1);
                                                                    results.put("specialRequest", null);
                                                                    boolean exist2 = false;
                                                                    for (int counter = 0; counter < masterCart.length(); counter++) {
                                                                        JSONObject th = masterCart.getJSONObject(counter);
                                                                        if (th.toString().compareTo(results.toString()) == 0) {
                                                                            exist2 = true;
                                                                            results.put("qty", results.getInt("qty") + 1);
                                                                            masterCart.put(counter, results);
                                                                            cart.put(results);
                                                                            tempCart.put(results);
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (!exist2) {
                                                                        cart.put(results);
                                                                        tempCart.put(results);
                                                                        masterCart.put(results);
                                                                    }
                                                                } else {
                                                                    dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
                                                                    JSONObject dataObj = dataList.getJSONObject(holder.getAdapterPosition());
                                                                    cart.put(dataObj);
                                                                    tempCart.put(dataObj);
                                                                    masterCart.put(dataObj);
                                                                }
                                                            }
                                                            // dataCustomMenu is rebuilt so the open dialog
                                                            // reflects the increment or the new entry.
                                                            try {
                                                                // Reset data Custom Menu
                                                                dataCustomMenu = new JSONArray();
                                                                for (int counter = 0; counter < masterCart.length(); counter++) {
                                                                    if (masterCart.getJSONObject(counter).getInt("artnr") == data.getInt("artnr")) {
                                                                        dataCustomMenu.put(masterCart.getJSONObject(counter));
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            updateCountLabel();
                                                            articleAdapter.notifyDataSetChanged();
                                                            // Refreshes the dialog list, which is built from
                                                            // dataCustomMenu.
                                                            adapterRecyclerViewCustomMenu.notifyDataSetChanged();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                    );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The dialog is shown only after all its listeners are set.
                                mDialog.show();
                            });
                    ((SelectedArticleViewHolder) holder).imageViewSpecialRequest.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Single-row mode. The position is taken at click time so
                                        // onActivityResult can find the row in tHArtikelDisplay.
                                        flagSingleItemCustomInstruction = true;
                                        selectedArticleIndexForSpecialRequest = holder.getAdapterPosition();
                                        Intent intent = new Intent(ArticleActivity.this, OrderInstructionActivity.class);
                                        // Existing requests on the row are sent along so the
                                        // instruction screen can show them as already chosen.
                                        if (data.has("specialRequest") == false) {
                                            intent.putExtra("hadRequest", false);
                                        } else {
                                            try {
                                                JSONArray specialRequest = data.getJSONArray("specialRequest");
                                                intent.putExtra("hadRequest", true);
                                                intent.putExtra("selectedReqList", specialRequest.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        intent.putExtra("reqList", reqList.toString());
                                        intent.putExtra("flagSingleMenu", flagSingleItemCustomInstruction);
                                        // The row's quantity lets the instruction screen offer a
                                        // split, and it comes back as "qty".
                                        intent.putExtra("qty", data.getInt("qty"));

                                        // The result returns under
                                        // ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE and
                                        // is merged in single-row mode.
                                        startActivityForResult(intent, ProgramProperties.ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );

                    ((SelectedArticleViewHolder) holder).txtQty.setText(String.valueOf(hasCustomize ? qtyCustomItemInRow : data.getInt("qty")));
                    ((SelectedArticleViewHolder) holder).btnMin.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Minus only acts when the quantity is above 1, so it
                                        // never goes below 1 here; removing the article is done by
                                        // tapping the row.
                                        int quantity = data.getInt("qty");
                                        if (quantity > 1) {
                                            quantity = quantity - 1;
                                            // The row is updated first, and then the first cart
                                            // entry for the same article is replaced by data, the
                                            // row object captured at bind time.
                                            dataList.getJSONObject(holder.getAdapterPosition()).put("qty", quantity);
                                            if (masterCart.length() > 0) {
                                                for (int counter = 0; counter < masterCart.length(); counter++) {
                                                    if (masterCart.getJSONObject(counter).getInt("artnr") == data.getInt("artnr")) {
                                                        masterCart.put(counter, data);
                                                        break;
                                                    }
                                                }
                                            }
                                            articleAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                    ((SelectedArticleViewHolder) holder).btnPlus.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Plus has no upper limit.
                                        int quantity = data.getInt("qty") + 1;

                                        dataList.getJSONObject(holder.getAdapterPosition()).put("qty", quantity);
                                        if (masterCart.length() > 0) {
                                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                                if (masterCart.getJSONObject(counter).getInt("artnr") == data.getInt("artnr")) {
                                                    // The first cart entry for the article is replaced
                                                    // by the row object, so the cart carries the new
                                                    // quantity. When no such entry exists, only the row
                                                    // changes.
                                                    masterCart.put(counter, data);
                                                    break;
                                                }
                                            }
                                        }
                                        articleAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                    ((SelectedArticleViewHolder) holder).itemView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Tapping a selected row removes the article from the
                                        // cart, but only when its quantity is above 0 and it has
                                        // exactly one cart entry. With several entries the tap
                                        // only redraws.
                                        boolean bezaendern = data.getBoolean("bezaendern");
                                        int qty = data.getInt("qty");

                                        // counter2 counts the cart entries for this article.
                                        int counter2 = 0;
                                        for (int counter = 0; counter < masterCart.length(); counter++) {
                                            JSONObject th = masterCart.getJSONObject(counter);
                                            if (data.getInt("artnr") == th.getInt("artnr")) {
                                                counter2 = counter2 + 1;
                                            }
                                        }

                                        if (qty > 0 && counter2 == 1) {
                                            dataList.getJSONObject(holder.getAdapterPosition()).put("selected", false);
                                            // The row goes back to unselected with qty 1 and no
                                            // requests.
                                            dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
                                            dataList.getJSONObject(holder.getAdapterPosition()).put("specialRequest", null);
                                            // A miscellaneous row added through a password dialog
                                            // is deleted from the list instead of only being
                                            // reset.
                                            if (bezaendern && data.getBoolean("additionalArticle")) {
                                                dataList.remove(holder.getAdapterPosition());
                                            }
                                            // A price that was typed in because the article had
                                            // none is reset to 0.
                                            if (data.has("epreis0") && data.getBoolean("epreis0")) {
                                                data.put("epreis1", 0);
                                            }

                                            // Check out for non selected, so it wont be added into table and order list
                                            int artnr = data.getInt("artnr");
                                            // Cart entries for the article are removed at their
                                            // masterCart index from each of the three arrays.
                                            for (int counter = 0; counter < masterCart.length(); counter++) {
                                                if (artnr == masterCart.getJSONObject(counter).getInt("artnr")) {
                                                    cart.remove(counter);
                                                    tempCart.remove(counter);
                                                    masterCart.remove(counter);
                                                }
                                            }
                                        }
                                        // The badge is refreshed even when nothing was removed.
                                        updateCountLabel();
                                        articleAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                } else {
                    ((NormalArticleViewHolder) holder).txtArticle.setText(data.getString("bezeich"));
                    ((NormalArticleViewHolder) holder).txtPrice.setText(formatter.format(data.getDouble("epreis1")));
                    ((NormalArticleViewHolder) holder).itemView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Tapping an unselected row adds it, gated by
                                        // ProgramMethods.userHasAccess with the codes 19 and 2 and
                                        // the stored permissions; without access nothing happens.
                                        if (ProgramMethods.userHasAccess(ArticleActivity.this, 19, 2, programProperties.getUserPermissions())) {
                                            double epreis1 = data.getDouble("epreis1");
                                            boolean bezaendern = data.getBoolean("bezaendern");

                                            // Branches by "bezaendern" and price. Flag set with a
                                            // price: a password opens a name prompt for a
                                            // miscellaneous copy at that price. Flag set with
                                            // price 0: the password opens a prompt for both name
                                            // and price. Price 0 alone asks for a price. Anything
                                            // else is added directly.
                                            if (bezaendern && epreis1 > 0) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                                                builder.setTitle("Authentication Required");
                                                builder.setMessage("Please insert authentication password to continue.");
                                                // Set up the input
                                                final EditText txtPasswordMisc = new EditText(ArticleActivity.this);
                                                // Specify the type of input expected
                                                txtPasswordMisc.setInputType(InputType.TYPE_CLASS_TEXT);
                                                txtPasswordMisc.setSingleLine(true);
                                                // Create parent LinearLayout
                                                FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                // Define LayoutParams for EditText
                                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                // Apply layout configuration for the EditText
                                                txtPasswordMisc.setLayoutParams(layoutParams);
                                                // Append EditText into parent LinearLayout
                                                linearLayout.addView(txtPasswordMisc);
                                                // Set client layout view
                                                builder.setView(linearLayout);
                                                // Set up the buttons
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.d(TAG, "onClick: Authentication Canceled");
                                                    }
                                                });
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    // Main Listener
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String ret = "";
                                                        if (!miscPassword.equals("")) {
                                                            ret = sha1(txtPasswordMisc.getText().toString());
                                                        }
                                                        // Validate Password
                                                        if (ret.equals(miscPassword.toUpperCase())) {
                                                            // Create Miscellaneous Price
                                                            AlertDialog.Builder miscBuilder = new AlertDialog.Builder(ArticleActivity.this);
                                                            miscBuilder.setTitle("Miscellaneous Article");
                                                            miscBuilder.setMessage("Please insert article name.");
                                                            // Set up the input
                                                            final EditText txtMiscellaneous = new EditText(ArticleActivity.this);
                                                            txtMiscellaneous.setInputType(InputType.TYPE_CLASS_TEXT);
                                                            txtMiscellaneous.setSingleLine(true);
                                                            // Create parent LinearLayout
                                                            FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                            // Define LayoutParams for EditText
                                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            // Apply layout configuration for the EditText
                                                            txtMiscellaneous.setLayoutParams(layoutParams);
                                                            // Append EditText into parent LinearLayout
                                                            linearLayout.addView(txtMiscellaneous);
                                                            // Set client layout view
                                                            miscBuilder.setView(linearLayout);
                                                            // Set up the buttons
                                                            miscBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Log.d(TAG, "onClick: Miscellaneous Article Canceled");
                                                                }
                                                            });
                                                            miscBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    // Only a name is asked for here; the copy keeps the
                                                                    // row's price.
                                                                    String miscArticleName = txtMiscellaneous.getText().toString();
                                                                    try {
                                                                        // The copy is made through a string, so the original
                                                                        // row stays unchanged and unselected.
                                                                        JSONObject object = new JSONObject(data.toString());
                                                                        object.put("bezeich", miscArticleName);
                                                                        object.put("selected", true);
                                                                        object.put("qty", 1);
                                                                        object.put("additionalArticle", true);
                                                                        // The copy becomes a new list row and a cart entry
                                                                        // in all three arrays.
                                                                        dataList.put(object);
                                                                        cart.put(object);
                                                                        tempCart.put(object);
                                                                        masterCart.put(object);
                                                                        updateCountLabel();
                                                                        articleAdapter.notifyDataSetChanged();
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                            // The name dialog appears only after a correct
                                                            // password.
                                                            miscBuilder.show();
                                                        }
                                                    }
                                                });
                                                // Show the input dialog
                                                builder.show();
                                            } else if (bezaendern && epreis1 == 0) {
                                                // item must be processed to cart with authentication
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                                                builder.setTitle("Authentication Required");
                                                builder.setMessage("Please insert authentication password to continue.");
                                                // Set up the input
                                                final EditText txtPasswordMisc2 = new EditText(ArticleActivity.this);
                                                // Specify the type of input expected
                                                txtPasswordMisc2.setInputType(InputType.TYPE_CLASS_TEXT);
                                                // Separate password field for the zero-price branch,
                                                // checked the same way as the one above.
                                                txtPasswordMisc2.setSingleLine(true);
                                                // Create parent LinearLayout
                                                FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                // Define LayoutParams for EditText
                                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                // Apply layout configuration for the EditText
                                                txtPasswordMisc2.setLayoutParams(layoutParams);
                                                // Append EditText into parent LinearLayout
                                                linearLayout.addView(txtPasswordMisc2);
                                                // Set client layout view
                                                builder.setView(linearLayout);
                                                // Set up the buttons
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.d(TAG, "onClick: Authentication Canceled");
                                                    }
                                                });
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    // Main Listener
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String ret = "";
                                                        if (!miscPassword.equals("")) {
                                                            ret = sha1(txtPasswordMisc2.getText().toString());
                                                        }
                                                        // Validate Password
                                                        if (ret.equals(miscPassword.toUpperCase())) {
                                                            // Create Miscellaneous Price
                                                            AlertDialog.Builder miscBuilder = new AlertDialog.Builder(ArticleActivity.this);
                                                            miscBuilder.setTitle("Miscellaneous Article");
                                                            miscBuilder.setMessage("Please insert article name.");
                                                            // Set up the input Miscellaneous
                                                            final EditText txtMiscellaneous2 = new EditText(ArticleActivity.this);
                                                            txtMiscellaneous2.setInputType(InputType.TYPE_CLASS_TEXT);
                                                            txtMiscellaneous2.setHint("Article name...");
                                                            txtMiscellaneous2.setSingleLine(true);
                                                            // Set up the input Price Miscellaneous
                                                            final EditText txtPriceMisc2 = new EditText(ArticleActivity.this);
                                                            txtPriceMisc2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                            // This is only a hint. The text is parsed with
                                                            // Double.parseDouble, which reads a dot as the
                                                            // decimal separator, so typing "25.000" literally
                                                            // gives 25.0.
                                                            txtPriceMisc2.setHint("25.000");
                                                            txtPriceMisc2.setSingleLine(true);
                                                            // Create parent LinearLayout
                                                            LinearLayout linearLayout = new LinearLayout(ArticleActivity.this);
                                                            // A vertical layout stacks the name and price
                                                            // fields, and both use the same LayoutParams
                                                            // instance.
                                                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                                                            // Define LayoutParams for EditText
                                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                            // Apply layout configuration for the EditText txtMiscellaneous
                                                            txtMiscellaneous2.setLayoutParams(layoutParams);
                                                            // Apply layout configuration for the EditText txtPriceMisc2
                                                            txtPriceMisc2.setLayoutParams(layoutParams);
                                                            // Append EditText into parent LinearLayout
                                                            linearLayout.addView(txtMiscellaneous2);
                                                            // Append EditText into parent LinearLayout
                                                            linearLayout.addView(txtPriceMisc2);
                                                            // Set client layout view
                                                            miscBuilder.setView(linearLayout);
                                                            // Set up the buttons
                                                            miscBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Log.d(TAG, "onClick: Miscellaneous Article Canceled");
                                                                }
                                                            });
                                                            miscBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Both the name and the price must be non-blank
                                                                    // before anything is added.
                                                                    if (txtMiscellaneous2.getText().toString().trim().equals("") ||
                                                                            txtPriceMisc2.getText().toString().trim().equals("")) {
                                                                        Toast.makeText(ArticleActivity.this, "Article name and Price cannot be empty", Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        try {
                                                                            String miscArticleName = txtMiscellaneous2.getText().toString();
                                                                            // parseDouble failures land in the
                                                                            // NumberFormatException handler below.
                                                                            double priceMisc = Double.parseDouble(txtPriceMisc2.getText().toString());
                                                                            JSONObject object = new JSONObject(data.toString());
                                                                            object.put("bezeich", miscArticleName);
                                                                            object.put("epreis1", priceMisc);
                                                                            object.put("selected", true);
                                                                            object.put("additionalArticle", true);
                                                                            object.put("qty", 1);
                                                                            // The copy carries "epreis0", like a typed-in price,
                                                                            // and "additionalArticle", so deselecting it removes
                                                                            // the row and resets its price.
                                                                            object.put("epreis0", true);
                                                                            dataList.put(object);
                                                                            cart.put(object);
                                                                            tempCart.put(object);
                                                                            masterCart.put(object);
                                                                            updateCountLabel();
                                                                            articleAdapter.notifyDataSetChanged();
                                                                        } catch (JSONException | NumberFormatException e) {
                                                                            e.printStackTrace();
                                                                            Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            miscBuilder.show();
                                                        }
                                                    }
                                                });
                                                // Show the input dialog
                                                builder.show();
                                            } else if (epreis1 == 0) {
                                                // Price prompt for a row whose price is 0 and whose
                                                // "bezaendern" flag is false.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);
                                                builder.setTitle("Item With No Price");
                                                builder.setMessage("Please insert the price for this item.");
                                                // Set up the input
                                                final EditText txtPrice = new EditText(ArticleActivity.this);
                                                txtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                txtPrice.setSingleLine(true);
                                                // Create parent LinearLayout
                                                FrameLayout linearLayout = new FrameLayout(ArticleActivity.this);
                                                // Define LayoutParams for EditText
                                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                                // Apply layout configuration for the EditText
                                                txtPrice.setLayoutParams(layoutParams);
                                                // Append EditText into parent LinearLayout
                                                linearLayout.addView(txtPrice);
                                                // Set client layout view
                                                builder.setView(linearLayout);
                                                // Set up the buttons
                                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.d(TAG, "onClick: Authentication Canceled");
                                                    }
                                                });
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    // Main Listener
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            if (txtPrice.getText().toString().trim().equals("")) {
                                                                Toast.makeText(ArticleActivity.this, "Price cannot be empty", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                double priceMisc = Double.parseDouble(txtPrice.getText().toString());

                                                                // Process order here
                                                                dataList.getJSONObject(position).put("epreis1", priceMisc);
                                                                // This branch reaches the row through the bind-time
                                                                // position rather than holder.getAdapterPosition().
                                                                dataList.getJSONObject(position).put("selected", true);
                                                                dataList.getJSONObject(position).put("epreis0", true);
                                                                // The quantity becomes 1 only when it was 0.
                                                                if (dataList.getJSONObject(position).getInt("qty") == 0) {
                                                                    dataList.getJSONObject(position).put("qty", 1);
                                                                }

                                                                JSONObject object = dataList.getJSONObject(position);
                                                                cart.put(object);
                                                                tempCart.put(object);
                                                                masterCart.put(object);
                                                                updateCountLabel();
                                                                articleAdapter.notifyDataSetChanged();
                                                            }
                                                        } catch (JSONException | NumberFormatException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                        }

                                                    }
                                                });
                                                // Show the input dialog
                                                builder.show();
                                            } else {
                                                // Process order here
                                                dataList.getJSONObject(holder.getAdapterPosition()).put("selected", true);
                                                // Quantity 1 is set and any requests are removed
                                                // only when the row had no quantity; a row that kept
                                                // a quantity from earlier re-enters the cart with
                                                // it.
                                                if (dataList.getJSONObject(holder.getAdapterPosition()).getInt("qty") == 0) {
                                                    dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
                                                    dataList.getJSONObject(holder.getAdapterPosition()).put("specialRequest", null);
                                                }
                                                // The row object itself becomes the cart entry, so
                                                // later plus and minus clicks change the entry as
                                                // well.
                                                JSONObject object = dataList.getJSONObject(holder.getAdapterPosition());
                                                cart.put(object);
                                                tempCart.put(object);
                                                masterCart.put(object);
                                                updateCountLabel();
                                                articleAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The count is the length of the array given at construction, including any appended
         * miscellaneous rows.
         */
        @Override
        public int getItemCount() {
            return this.dataList.length();
        }

        /**
         * Chooses the cell from the row's "selected" flag; a row that cannot be read returns -1
         * after a toast.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject rowItem = this.dataList.getJSONObject(position);
                // This is the same flag onBindViewHolder checks before casting the holder.
                return rowItem.getBoolean("selected") ? VIEW_TYPE_SELECTED : VIEW_TYPE_NORMAL;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ArticleActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            return -1;
        }
    }

    /**
     * Plain cell showing name and price. A NullPointerException from a missing view is caught, so
     * only the font setup is skipped.
     */
    private class NormalArticleViewHolder extends RecyclerView.ViewHolder {
        TextView txtArticle;
        TextView txtPrice;

        NormalArticleViewHolder(View itemView) {
            super(itemView);
            // The views come from R.layout.article_cell_normal as inflated in onCreateViewHolder.
            txtArticle = itemView.findViewById(R.id.txtArticle);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            // Override Default Font Styles
            try {
                txtArticle.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
                txtPrice.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selected cell with quantity buttons, an info button, notes and the special-request icon.
     * Font failures caused by missing views are caught, and the icon is looked up after them.
     */
    class SelectedArticleViewHolder extends RecyclerView.ViewHolder {
        Button btnMin;
        Button btnPlus;
        Button btnInfoItem;
        LinearLayout linearLayoutContainerQty;
        LinearLayout linearLayoutContainerInfoItem;
        TextView txtArticle;
        TextView txtNotes;
        TextView txtQty;
        TextView txtPrice;
        ImageView imageViewSpecialRequest;

        SelectedArticleViewHolder(View itemView) {
            super(itemView);
            btnMin = itemView.findViewById(R.id.btnMin);
            btnPlus = itemView.findViewById(R.id.btnPlus);
            btnInfoItem = itemView.findViewById(R.id.btnInfoItem);
            linearLayoutContainerQty = itemView.findViewById(R.id.linearLayout_qty);
            linearLayoutContainerInfoItem = itemView.findViewById(R.id.linearLayout_info_item);
            txtArticle = itemView.findViewById(R.id.txtArticle);
            txtNotes = itemView.findViewById(R.id.txtNotes);
            txtQty = itemView.findViewById(R.id.txtQty);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            // Override Default Font Styles
            try {
                btnMin.setTypeface(EasyFonts.robotoBlack(ArticleActivity.this));
                btnPlus.setTypeface(EasyFonts.robotoBlack(ArticleActivity.this));
                txtArticle.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
                txtNotes.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
                txtQty.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
                txtPrice.setTypeface(EasyFonts.robotoMedium(ArticleActivity.this));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            imageViewSpecialRequest = itemView.findViewById(R.id.imageViewSpecialRequest);
        }
    }

    /**
     * Returns the SHA-1 digest of str's bytes as upper-case hex. The digest is read as a positive
     * BigInteger and printed zero-padded to twice the digest length, so a 20-byte digest always
     * gives exactly 40 characters and leading zero bytes are kept.
     */
    static String sha1(String str) {
        MessageDigest md = null;
        try {
            // Java platforms are required to provide SHA-1, so this lookup is expected to succeed.
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (md != null) {
            // reset clears any earlier input; a new instance from getInstance has none.
            md.reset();
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] buffer = md.digest(str.getBytes());
        // For SHA-1 the format string becomes "%040X". Without the width, a digest starting with a
        // 0x00 byte would print fewer than 40 digits.
        return String.format("%0" + (buffer.length * 2) + "X", new BigInteger(1, buffer));
    }

}

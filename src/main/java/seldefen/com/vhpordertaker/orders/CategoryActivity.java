/*
 * Lets the user pick one sub-category from a JSON array passed in the launching intent's
 * "tWgrpdep" extra, and returns the picked object. onCreate copies that array into tWgrpdepDisp
 * behind a leading "All" row. The search listener rebuilds tWgrpdepDisp from tWgrpdep on each text
 * change, and renderData binds whatever tWgrpdepDisp holds to a new adapter. Tapping a row writes
 * that row's JSON into the "selectedCat" extra and finishes with RESULT_OK, while back and the up
 * arrow finish with RESULT_CANCELED. The first renderData call comes from onPostCreate because the
 * RecyclerView is only looked up at the end of onCreate.
 */
package seldefen.com.vhpordertaker.orders;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vstechlab.easyfonts.EasyFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.R;

public class CategoryActivity extends AppCompatActivity {

    /**
     * tWgrpdep keeps the received categories as they arrived, and tWgrpdepDisp is what the list
     * shows. The filter replaces tWgrpdepDisp with a new array rather than editing it, and rows
     * are read by their "bezeich" name.
     */
    private JSONArray tWgrpdep = new JSONArray(), tWgrpdepDisp = new JSONArray();
    private RecyclerView recyclerView;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView txtTitle = findViewById(R.id.Title), txtSubTitle = findViewById(R.id.Subtitle);

            txtTitle.setTypeface(EasyFonts.robotoMedium(this));
            txtSubTitle.setTypeface(EasyFonts.robotoMedium(this));

            // Render Toolbar
            txtTitle.setText(getString(getApplicationInfo().labelRes));
            txtSubTitle.setText("Sub Categories");
        }

        try {
            // If the extra is not valid JSON array text, the JSONArray constructor throws
            // JSONException, the toast shows the message and the list stays empty, without even
            // the "All" row.
            String data = getIntent().getStringExtra("tWgrpdep");
            tWgrpdep = new JSONArray(data);
            // Runs length + 1 times: index 0 adds the synthetic "All" row and index x copies
            // received entry x - 1, so three categories give four rows: All, c0, c1, c2.
            for (int x = 0; x < tWgrpdep.length() + 1; x++) {
                if (x == 0) {
                    JSONObject jsonObject = new JSONObject();
                    // The "All" row carries only a "bezeich" key, none of the other fields the
                    // received entries have.
                    jsonObject.put("bezeich", "All");
                    tWgrpdepDisp.put(jsonObject);
                } else {
                    JSONObject jsonObject = tWgrpdep.getJSONObject(x - 1);
                    tWgrpdepDisp.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        searchView = findViewById(R.id.searchView);
        searchView.setQuery("", false);
        searchView.setQueryHint("Search [eg. food]");
        // A click anywhere on the search view expands it for typing, not only a click on its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                try {
                    // Rebuilt from tWgrpdep on each keystroke. An empty query matches every entry in
                    // it, because every string contains "", and brings back the "All" row first.
                    tWgrpdepDisp = new JSONArray();
                    // With text typed, "All" is left out, so a query like "fo" shows only the
                    // matching entries.
                    if (newText.isEmpty()) {
                        tWgrpdepDisp.put(new JSONObject().put("bezeich", "All"));
                    }

                    // Filter by name
                    for (int x = 0; x < tWgrpdep.length(); x++) {
                        JSONObject data = tWgrpdep.getJSONObject(x);
                        // Matching is a case-insensitive substring test because both sides are
                        // upper-cased, so "fo" matches both "FOOD" and "Seafood".
                        if (data.getString("bezeich").toUpperCase().contains(newText.toUpperCase())) {
                            tWgrpdepDisp.put(data);
                        }
                    }

                    // A fresh adapter is set each time because the previous one still holds the
                    // old array object.
                    renderData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CategoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the SearchView to do its default handling of the change.
                return false;
            }
        });

        // The SearchView's inner EditText is found through the framework id name
        // "android:id/search_src_text", so its font and editor action can be set.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        final EditText searchViewText = searchView.findViewById(id);
        searchViewText.setTypeface(EasyFonts.robotoMedium(this));
        searchViewText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key or a hardware Enter only drops focus and hides the
                // keyboard, since onQueryTextChange has already applied the filter. Returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    searchViewText.clearFocus();
                    searchView.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Only the layout manager is set here; the adapter is attached later by renderData.
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Takes the window token from the focused view, and does nothing when no view has focus or the
     * view has no token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(CategoryActivity.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        renderData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // RESULT_CANCELED tells the caller no category was picked.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in onCreate is handled the same way as back.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void renderData() {
        CategoryAdapter categoryAdapter = new CategoryAdapter(tWgrpdepDisp);
        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Binds a JSONArray of category objects to arrow rows. It holds the array passed by renderData
     * by reference.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        JSONArray dataList = new JSONArray();

        CategoryAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.common_recycler_row_arrow,
                    parent, false);

            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            try {
                JSONObject data = dataList.getJSONObject(position);
                holder.txtLabel.setText(data.getString("bezeich"));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures this row's object, so the full JSON of the tapped
                        // entry, "All" included, goes back as text on the intent that started this
                        // activity.
                        getIntent().putExtra("selectedCat", data.toString());
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CategoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView txtLabel;

            CategoryViewHolder(View itemView) {
                super(itemView);

                txtLabel = itemView.findViewById(R.id.txtLabel);
                txtLabel.setTypeface(EasyFonts.robotoMedium(CategoryActivity.this));
            }
        }
    }
}

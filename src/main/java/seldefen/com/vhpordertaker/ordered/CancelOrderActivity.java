/*
 * Shows the cancel reasons from ProgramProperties.cancelReasonList as a single-choice checkbox
 * list and returns the chosen reason to the caller. onCreate reads the incoming data JSON and the
 * cancelQty extra, then sets up the toolbar and the list. onPostCreate copies each reason, adds a
 * selected flag set to false, and attaches the adapter. The Save menu item looks for the selected
 * entry. Only when one is found are cancelReason, cancelQty and data put back on the launching
 * intent and returned with RESULT_OK, so the caller gets its own data and quantity back unchanged
 * alongside the reason.
 */
package seldefen.com.vhpordertaker.ordered;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vstechlab.easyfonts.EasyFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class CancelOrderActivity extends AppCompatActivity {

    /**
     * Quantity passed in by the caller and kept only so it can be returned in the result; it stays
     * 0 when the extra is absent.
     */
    private int cancelQty;
    /**
     * Caller's JSON payload, returned on save; it starts as an empty object, so a missing or
     * unparsable extra still yields "{}" in the result instead of failing.
     */
    private JSONObject data = new JSONObject();

    private RecyclerView recyclerView;

    /**
     * Display copies of the cancel reasons, each carrying a "selected" flag. The adapter holds
     * this same array, so the flags toggled in the list are exactly what the Save handler reads.
     */
    private JSONArray cancelReasonListDisplay = new JSONArray();

    private CancelOrderAdapter cancelOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_order);

        // A parse failure is shown as a toast and leaves data empty; the screen still opens.
        if(getIntent().hasExtra("data")) {
            try {
                data = new JSONObject(getIntent().getStringExtra("data"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        if(getIntent().hasExtra("cancelQty")) {
            cancelQty = getIntent().getIntExtra("cancelQty", 0);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView Title = findViewById(R.id.Title);
            TextView Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            // Title shows the app's label resource.
            Title.setText(getString(getApplicationInfo().labelRes));
            Subtitle.setText("Cancel Reason");
        }

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Each reason is copied by serialising and re-parsing it, so adding the selected flag
        // leaves the ProgramProperties list unchanged. An entry that fails to copy is skipped and
        // the rest still appear.
        for(int i=0; i<ProgramProperties.cancelReasonList.length(); i++) {
            try {
                JSONObject cancelReasonJsonObject = new JSONObject(ProgramProperties.cancelReasonList.getJSONObject(i).toString());
                cancelReasonJsonObject.put("selected", false);
                cancelReasonListDisplay.put(cancelReasonJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cancelOrderAdapter = new CancelOrderAdapter(cancelReasonListDisplay);
        recyclerView.setAdapter(cancelOrderAdapter);
        cancelOrderAdapter.notifyDataSetChanged();

    }

    /**
     * Reports RESULT_CANCELED, so the caller gets no reason; the Up button also routes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_save, menu);

        MenuItem menuItem = menu.findItem(R.id.miSave);
        // Save scans every row and keeps the last one whose flag is true. With none selected
        // nothing happens and the screen stays open. Returning false does not consume the click,
        // so normal menu dispatch still runs.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                JSONObject selectedObject = null;
                boolean check = false;
                for(int i = 0; i < cancelReasonListDisplay.length(); i++) {
                    try {
                        JSONObject reasonObject = cancelReasonListDisplay.getJSONObject(i);
                        if(reasonObject.getBoolean("selected")) {
                            selectedObject = reasonObject;
                            check = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(CancelOrderActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                if(check) {
                    // The launching intent is reused as the result, so any extras it arrived with
                    // are returned too. The three written here replace same-named ones.
                    getIntent().putExtra("cancelReason", selectedObject.toString());
                    getIntent().putExtra("cancelQty", cancelQty);
                    getIntent().putExtra("data", data.toString());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private class CancelOrderAdapter extends RecyclerView.Adapter<CancelOrderAdapter.CancelOrderViewHolder> {

        private JSONArray dataList = new JSONArray();

        /**
         * Adapter position of the last toggled checkbox, or null before any toggle; used to clear
         * that row's flag when another row is toggled.
         */
        Integer selectedIndex = null;

        CancelOrderAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public CancelOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CancelOrderActivity.this).inflate(R.layout.common_recycler_row_check, parent, false);
            return new CancelOrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CancelOrderAdapter.CancelOrderViewHolder holder, int position) {
            try {
                JSONObject data = dataList.getJSONObject(position);
                // Row label comes from the reason's "char1" field; if it is missing, the exception
                // skips the rest of this binding and shows a toast.
                holder.checkBox.setText(data.getString("char1"));
                // The listener is removed before setChecked, so restoring a recycled row's state
                // does not fire the old listener and change the model.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(data.getBoolean("selected"));
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Only one reason stays selected: clear the previous one first
                            if(selectedIndex != null) {
                                dataList.getJSONObject(selectedIndex).put("selected", false);
                            }
                            // Example: with row 2 selected, tapping row 5 clears row 2's flag,
                            // records 5, and sets row 5 to true. Tapping row 5 again clears it and
                            // then sets it false, leaving nothing selected.
                            selectedIndex = holder.getAdapterPosition();
                            data.put("selected", isChecked);
                            // A full refresh is needed because the row whose flag was just cleared
                            // may be bound to a different holder; every visible checkbox is
                            // redrawn from the flags.
                            cancelOrderAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(CancelOrderActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CancelOrderActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        class CancelOrderViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            CancelOrderViewHolder(@NonNull View itemView) {
                super(itemView);

                checkBox = itemView.findViewById(R.id.checkBox);
                checkBox.setTypeface(EasyFonts.robotoMedium(CancelOrderActivity.this));
            }
        }
    }
}

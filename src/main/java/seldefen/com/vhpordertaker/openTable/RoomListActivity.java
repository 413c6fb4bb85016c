/*
 * Shows a searchable, sortable table of reservation lines and returns the tapped row to the caller
 * as JSON. loadData reads the list either from the bundled asset reservationList.json (offline
 * mode) or with an authenticated GET to the web service. readData stores the full array in
 * tResLine and copies it into tResLineData, the rows actually shown. filterData rebuilds
 * tResLineData from tResLine on every query change, and renderData then installs a new adapter
 * over it. The progress dialog is created in onPostCreate before the first load, because every
 * completion path of loadData checks it.
 */
package seldefen.com.vhpordertaker.openTable;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.listeners.SwipeToRefreshListener;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.listeners.TableHeaderClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class RoomListActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    private SortableTableView tableView;
    private SearchView searchView;

    /**
     * tResLine holds the full list from the last successful load, and tResLineData holds the
     * subset currently displayed; filtering always starts again from tResLine, so clearing the
     * query restores every row.
     */
    private JSONArray tResLine = new JSONArray();
    private JSONArray tResLineData = new JSONArray();

    /**
     * Starts as a do-nothing indicator so that loadData can call show and hide before any swipe
     * happens; the first swipe replaces it with the table's real indicator.
     */
    private SwipeToRefreshListener.RefreshIndicator refreshIndicator;
    private RoomListDataAdapter roomListDataAdapter;

    /**
     * These column indices are shared by the weight model, the comparators and the switch in
     * getCellView, so all three must stay in step with colHeaders.
     */
    static final int COL_ROOM = 0;
    static final int COL_GUEST_NAME = 1;
    static final int COL_ARRDEP = 2;

    private ProgramProperties programProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView Title = findViewById(R.id.Title);
            TextView Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            Title.setText(getString(getApplicationInfo().labelRes));
            Subtitle.setText("Room List");
        }

        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", MODE_PRIVATE));

        String[] colHeaders = {"Room", "Guest Name", "Arrival/Departure"};
        tableView = findViewById(R.id.tableView);
        tableView.setColumnCount(colHeaders.length);
        TableColumnWeightModel columnModel = new TableColumnWeightModel(colHeaders.length);
        // Weights come from dimension resources truncated to int pixels, so the column proportions
        // follow those resource values.
        columnModel.setColumnWeight(COL_ROOM, (int) getResources().getDimension(R.dimen._2sdp));
        columnModel.setColumnWeight(COL_GUEST_NAME, (int) getResources().getDimension(R.dimen._5sdp));
        columnModel.setColumnWeight(COL_ARRDEP, (int) getResources().getDimension(R.dimen._3sdp));
        tableView.setColumnModel(columnModel);

        float headerPadding = getResources().getDimension(R.dimen._4sdp);

        SimpleTableHeaderAdapter simpleTableHeaderAdapter = new SimpleTableHeaderAdapter(this, colHeaders);
        simpleTableHeaderAdapter.setTextColor(Color.WHITE);
        tableView.setHeaderAdapter(simpleTableHeaderAdapter);

        int elevation = (int) getResources().getDimension(R.dimen._4sdp);
        tableView.setHeaderElevation(elevation);
        tableView.setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());
        tableView.setHeaderBackgroundColor(ContextCompat.getColor(this, R.color.tableHeaderBackground));
        tableView.addDataClickListener(new tableDataClickListener());
        tableView.addHeaderClickListener(new TableHeaderClickListener() {
            @Override
            public void onHeaderClicked(int columnIndex) {
                // After a header click re-sorts the rows, the adapter is told to redraw; before
                // the first render the adapter is still null and nothing happens.
                if (roomListDataAdapter != null) roomListDataAdapter.notifyDataSetChanged();
            }
        });

        // The Arrival/Departure column sorts by "ankunft" alone, so rows with the same first value
        // keep an order that does not depend on "abreise".
        tableView.setColumnComparator(COL_ROOM, new JsonComparator("zinr"));
        tableView.setColumnComparator(COL_GUEST_NAME, new JsonComparator("name"));
        tableView.setColumnComparator(COL_ARRDEP, new JsonComparator("ankunft"));

        refreshIndicator = new SwipeToRefreshListener.RefreshIndicator() {
            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public void show() {
            }

            @Override
            public void hide() {
            }
        };

        tableView.setSwipeToRefreshEnabled(true);
        tableView.setSwipeToRefreshListener(new SwipeToRefreshListener() {
            @Override
            public void onRefresh(RefreshIndicator refreshIndicator) {
                // The library's indicator is kept so that readData and the error handlers hide the
                // swipe spinner once the reload ends.
                RoomListActivity.this.refreshIndicator = refreshIndicator;
                loadData();
            }
        });

        searchView = findViewById(R.id.searchView);
        searchView.setQuery("", false);
        searchView.setQueryHint("Search [eg. Room, Guest Name]");
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterData(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterData(s);
                return true;
            }
        });

        // The SearchView's inner text field is looked up by its framework id name so that an
        // editor action listener can be attached to it.
        int searchTextID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        final EditText searchViewText = searchView.findViewById(searchTextID);
        searchViewText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null KeyEvent, so the event is checked for null
                // before its key code is read; the Enter key is accepted as well as the search
                // action.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // filtering already runs on each change; just close the keyboard
                    searchViewText.clearFocus();
                    searchView.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The keyboard is hidden through the focused view's window token; if nothing has focus, the
     * method does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = RoomListActivity.this.getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The dialog must exist before loadData runs, because readData and both failure paths call
     * progressDialog.isShowing; a swipe refresh reuses the same dialog object.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // OpenTableActivity acts only on RESULT_OK, so backing out leaves its form unchanged.
        RoomListActivity.this.setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The room value must contain the query exactly (case-sensitive), while both name fields are
     * compared upper-cased; e.g. the query "10" keeps rooms "101" and "210". An empty query
     * matches every row, because contains("") is true. A row missing any of the three keys throws,
     * and the loop stops, showing only the rows added before it.
     */
    private void filterData(String searchQuery) {
        tResLineData = new JSONArray();
        try {
            JSONObject j;
            for (int i = 0; i < tResLine.length(); i++) {
                j = tResLine.getJSONObject(i);
                String zinr = j.getString("zinr");
                String gName = j.getString("name");
                String guestName = j.getString("guest-name");
                if (zinr.contains(searchQuery) || gName.toUpperCase().contains(searchQuery.toUpperCase()) || guestName.toUpperCase().contains(searchQuery.toUpperCase())) {
                    tResLineData.put(j);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        renderData();
    }

    /**
     * Both sources end in readData, which hides the dialog and the indicator; the offline branch
     * reads the whole asset into a buffer sized by available() before parsing it as UTF-8.
     */
    private void loadData() {
        refreshIndicator.show();

        if (programProperties.isOffline()) {
            //use offline data
            try {
                InputStream is = getAssets().open("reservationList.json");

                int size = is.available();
                byte[] buffer = new byte[size];
                int numBytesRead = is.read(buffer);
                is.close();
                // read returns -1 only when no byte could be read, and in that case parsing is
                // skipped.
                if (numBytesRead != -1) {
                    String jsonStr = new String(buffer, "UTF-8");
                    JSONObject jsonData = new JSONObject(jsonStr);
                    readData(jsonData);
                }
            } catch (JSONException | IOException e) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                refreshIndicator.hide();
                e.printStackTrace();
            }
        } else {
            //use live data
            final String urlConn = programProperties.getWebService() + "FrontOffice/getReservationList";
            RequestQueue queue = ProgramMethods.requestQueue(RoomListActivity.this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlConn, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readData(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        refreshIndicator.hide();
                        Toast.makeText(RoomListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    refreshIndicator.hide();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(RoomListActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RoomListActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    String username = programProperties.getUsername();
                    String userkey = programProperties.getUserkey();
                    params.put("inputUsername", username);
                    params.put("inputUserkey", userkey);
                    params.put("caseID", "1");
                    return params;
                }
            };

            // The timeout comes from ProgramProperties.REQUEST_TIME_OUT, with Volley's default
            // retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
        }
    }

    /**
     * Expects the array at response → tResLine → "t-res-line"; if any level is missing, a toast is
     * shown and the previous tResLine stays in place. Because the dialog and indicator are hidden
     * after the try block, they close whether the parse succeeds or fails.
     */
    private void readData(JSONObject jsonData) {
        try {
            tResLine = jsonData.getJSONObject("response").getJSONObject("tResLine").getJSONArray("t-res-line");
            JSONObject j;
            tResLineData = new JSONArray();
            for (int i = 0; i < tResLine.length(); i++) {
                j = tResLine.getJSONObject(i);
                // tResLineData gets its own array so that filterData can replace it without
                // touching tResLine; both arrays hold the same row objects.
                tResLineData.put(i, j);
            }

            renderData();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        if (progressDialog.isShowing())
            progressDialog.dismiss();
        refreshIndicator.hide();
    }

    /**
     * A fresh adapter is built on every render; if reading a row throws, the table shows the rows
     * copied before that row.
     */
    private void renderData() {
        ArrayList data = new ArrayList(tResLineData.length());
        try {
            for (int i = 0; i < tResLineData.length(); i++) {
                data.add(i, tResLineData.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        roomListDataAdapter = new RoomListDataAdapter(RoomListActivity.this, data);
        tableView.setDataAdapter(roomListDataAdapter);
        roomListDataAdapter.notifyDataSetChanged();
        tableView.invalidate();
    }

    private class RoomListDataAdapter extends TableDataAdapter {
        RoomListDataAdapter(Context context, List data) {
            super(context, data);
        }

        @Override
        public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
            JSONObject roomData;
            String cellData = "";
            float padding = getResources().getDimension(R.dimen._4sdp);
            int rowHeight = (int) getResources().getDimension(R.dimen._36sdp);
            TextView textView = new TextView(RoomListActivity.this);
            textView.setTypeface(EasyFonts.robotoMedium(RoomListActivity.this));
            textView.setHeight(rowHeight);
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            try {
                roomData = (JSONObject) getRowData(rowIndex);
                switch (columnIndex) {
                    case COL_ROOM:
                        cellData = roomData.getString("zinr");
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        break;
                    case COL_GUEST_NAME:
                        cellData = roomData.getString("name");
                        cellData = cellData.toLowerCase();
                        cellData = WordUtils.capitalize(cellData);
                        break;
                    case COL_ARRDEP:
                        String arriveDate = roomData.getString("ankunft");
                        String departureDate = roomData.getString("abreise");
                        // Both dates are parsed with the pattern "yyyy-MM-dd" and reformatted as
                        // "dd/MM/yyyy", then joined with " - " into one cell.
                        cellData = ProgramMethods.stringFrom(ProgramMethods.dateFrom(arriveDate, "yyyy-MM-dd"), "dd/MM/yyyy");
                        cellData += " - " + ProgramMethods.stringFrom(ProgramMethods.dateFrom(departureDate, "yyyy-MM-dd"), "dd/MM/yyyy");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            textView.setText(cellData);
            return textView;
        }
    }

    /**
     * Sorts rows by one JSON key, given in the constructor.
     */
    private class JsonComparator implements Comparator<JSONObject> {
        String key = "";

        JsonComparator(String key) {
            this.key = key;
        }

        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int result = 0;

            try {
                Object o1 = lhs.get(key);
                Object o2 = rhs.get(key);
                // compare numerically when both values are integers, otherwise as strings
                try {
                    // Numeric comparison keeps "9" before "10", where a string comparison would
                    // put "10" first; if either value is not an integer, such as "A1", both are
                    // compared as strings. A missing key leaves the result at 0, so those rows
                    // tie.
                    result = Integer.valueOf(String.valueOf(o1)).compareTo(Integer.valueOf(String.valueOf(o2)));
                } catch (NumberFormatException ne) {
                    result = String.valueOf(o1).compareTo(String.valueOf(o2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(RoomListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            return result;
        }
    }

    private class tableDataClickListener implements TableDataClickListener<JSONObject> {
        @Override
        public void onDataClicked(int rowIndex, JSONObject clickedData) {
            // The tapped row goes back as "data" on this activity's own launch intent;
            // OpenTableActivity reads "zinr", "name", "resnr" and "reslinnr" from it.
            RoomListActivity.this.getIntent().putExtra("data", clickedData.toString());
            RoomListActivity.this.setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}

/*
 * Shows a two-column grid of restaurant tables so the user can pick where to transfer the table
 * passed in the "tableData" extra, and returns that choice to the caller. onCreate builds the
 * views and the loading dialog, and onPostCreate shows the dialog and calls loadData. loadData
 * reads the table plan from a bundled asset in offline mode, or with a GET to the web service
 * otherwise, and hands the parsed JSON to readData. readData puts tables, open bills and opening
 * times into one list and binds it. The search box filters that list, and tapping a cell finishes
 * with RESULT_OK, the "updateTable" flag and the chosen entry.
 */
package seldefen.com.vhpordertaker.ordered;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.GuestInfoActivity;
import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class TableTransferActivity extends AppCompatActivity {
    /**
     * tTisch holds the raw table list from the response. tResLine holds the reservation lines that
     * the adapter searches to enable the guest-info button. tTischData is tTisch after bills and
     * opening times are put in, and it is the source every search filters.
     */
    private JSONArray tTisch = new JSONArray();  private JSONArray tResLine = new JSONArray(), tTischData = new JSONArray();
    /**
     * tTischDisplay is the filtered subset of tTischData that is bound to the adapter, rebuilt on
     * each search and on each load.
     */
    private JSONArray tTischDisplay = new JSONArray();  private SearchView searchView;  private RecyclerView recyclerView;
    private TableTransferAdapter tableTransferAdapter;  private ProgressDialog progressDialog;  private ProgramProperties programProperties;
    /**
     * The table being transferred from, parsed from the "tableData" extra; its "tischnr" is shown
     * in the subtitle and compared against the tapped cell.
     */
    private JSONObject currentTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_transfer);
        // Session values such as username, userkey, offline mode, web service base URL and
        // department number are all read through this wrapper.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));
        if (getIntent().hasExtra("tableData"))  try {
            currentTable = new JSONObject(getIntent().getStringExtra("tableData"));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        if (getSupportActionBar() != null) {
            // Only the custom view is shown, so the Title and Subtitle views found below belong to
            // common_toolbar_layout, which setCustomView has just inflated.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            TextView Title = findViewById(R.id.Title), Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            Title.setText("Table Transfer - " + programProperties.getUsername());
            try {
                Subtitle.setText("Table " + String.valueOf(currentTable.getInt("tischnr")));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Two columns, scrolling vertically, with fixed-size cells.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        searchView = findViewById(R.id.searchView);
        searchView.setQuery("", false);
        searchView.setQueryHint("Search [eg. Room, Guest Name]");
        // Tapping anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Both submit and every keystroke refilter, so the grid follows the text as it is typed.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                commitSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                commitSearch(newText);
                return true;
            }

            // Rebuilds tTischDisplay from the full tTischData on each call, so filters never
            // stack. A name match is case-insensitive and a number match is a substring match, so
            // the query "1" keeps tables 1, 10 and 21. An empty query matches every entry, because
            // contains("") is true. A fresh adapter is set rather than the old one being updated.
            void commitSearch(String query) {
                tTischDisplay = new JSONArray();
                for (int x = 0; x < tTischData.length(); x++)  try {
                    JSONObject data = tTischData.getJSONObject(x);
                    String tischnr = String.valueOf(data.getInt("tischnr"));
                    // Only entries that carry "bilname" (bill entries from readData) can match by
                    // name; the others match only by table number.
                    if (data.has("bilname")) {
                        if (data.getString("bilname").toUpperCase().contains(query.toUpperCase()) || tischnr.contains(query))
                            tTischDisplay.put(data);
                    } else if (tischnr.contains(query))  tTischDisplay.put(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TableTransferActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                tableTransferAdapter = new TableTransferAdapter(tTischDisplay);
                recyclerView.setAdapter(tableTransferAdapter);
                tableTransferAdapter.notifyDataSetChanged();
                recyclerView.invalidate();
            }
        });
        // SearchView exposes no getter for its inner EditText, so the platform id is looked up by
        // name to style the text and catch the keyboard action.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        final EditText searchViewText = searchView.findViewById(searchTextId);
        searchViewText.setTypeface(EasyFonts.robotoMedium(this));
        searchViewText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Filtering already happened on text change, so Search or Enter only drops focus
                // and hides the keyboard; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchViewText.clearFocus();
                    searchView.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Created here but shown only in onPostCreate; readData and the network error handlers
        // dismiss it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading Data");
        progressDialog.setMessage("Please wait...");
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; does nothing when no
     * view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null)
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shown before loading starts, since each path out of loadData (readData, the parse catch,
        // the Volley error listener) is what dismisses it.
        progressDialog.show();
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tells the caller that no table was chosen.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar Up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offline mode reads the same response shape from the bundled asset prepareTablePlan.json and
     * parses it synchronously. Live mode queues an asynchronous GET whose success listener parses
     * the body. Both end in readData, which fills and binds the list.
     */
    private void loadData() {
        if (programProperties.isOffline())  try {
            InputStream inputStream = getAssets().open("prepareTablePlan.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int numBytesRead = inputStream.read(buffer);
            inputStream.close();
            // read returns -1 only at end of stream with nothing read; in that case nothing is
            // parsed and the dialog is left as it is.
            if (numBytesRead != -1) {
                String json = new String(buffer, "UTF-8");
                JSONObject jsonObject = new JSONObject(json);
                readData(jsonObject);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } else {
            // Fixed endpoint path appended to the configured web service base URL.
            String url = programProperties.getWebService() + "Restaurant/prepareTablePlan";
            // The request queue comes from ProgramMethods, not a new Volley queue per screen.
            RequestQueue queue = ProgramMethods.requestQueue(this);
            StringRequest tableReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readData(jsonObject);
                    } catch (JSONException e) {
                        // Dismissed here because readData, which normally dismisses the dialog,
                        // was never reached.
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(TableTransferActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    // Volley errors can arrive without a message, so a generic text is shown
                    // instead of an empty toast.
                    if (error.getLocalizedMessage() != null)
                        Toast.makeText(TableTransferActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(TableTransferActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("inputUsername", programProperties.getUsername());
                    params.put("inputUserkey", programProperties.getUserkey());
                    params.put("curr-waiter", "1");
                    params.put("dept", String.valueOf(programProperties.getDeptNum()));
                    params.put("inpChecksum", "");
                    return params;
                }
            };
            // Uses the app-wide timeout with Volley's default retry count and backoff multiplier.
            tableReq.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(tableReq);
        }
    }

    /**
     * Expects a "response" object holding cancelReasonList, tTisch, tResLine, tQueasy and tHBill.
     * Without "response" it shows the server's "_retVal" text instead. A missing nested key throws
     * JSONException, which shows a toast and leaves the grid empty or showing its previous list.
     * The dialog is dismissed at the end on every path that returns normally.
     */
    private void readData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("response")) {
                // Cancel reasons are stored in a static field of ProgramProperties, where other
                // screens can read them.
                ProgramProperties.cancelReasonList = jsonObject.getJSONObject("response").getJSONObject("cancelReasonList").getJSONArray("cancel-reason-list");
                tTisch = jsonObject.getJSONObject("response").getJSONObject("tTisch").getJSONArray("t-tisch");
                tResLine = jsonObject.getJSONObject("response").getJSONObject("tResLine").getJSONArray("t-res-line");
                JSONArray tQueasy = jsonObject.getJSONObject("response").getJSONObject("tQueasy").getJSONArray("t-queasy");
                tTischData = new JSONArray();
                // Copies the table objects into a separate array, so that replacing slots with
                // bills below changes tTischData but not tTisch.
                for (int x = 0; x < tTisch.length(); x++)  {
                    JSONObject data = tTisch.getJSONObject(x);
                    tTischData.put(x, data);
                }
                // Tables with an open bill are replaced by their bill, keeping the table's own fields
                JSONArray tHBill = jsonObject.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                for (int x = 0; x < tTischData.length(); x++) {
                    int tischnr = tTischData.getJSONObject(x).getInt("tischnr");
                    // The break means only the first bill for a table number is used. A bill whose
                    // table number is not in tTisch is never placed in the list.
                    for (int y = 0; y < tHBill.length(); y++) if (tischnr == tHBill.getJSONObject(y).getInt("tischnr")) {
                        tHBill.getJSONObject(y).put("normalbeleg", tTischData.getJSONObject(x).getInt("normalbeleg"));
                        tHBill.getJSONObject(y).put("bezeich", tTischData.getJSONObject(x).getString("bezeich"));
                        tHBill.getJSONObject(y).put("roomcharge", tTischData.getJSONObject(x).getBoolean("roomcharge"));
                        tTischData.put(x, tHBill.getJSONObject(y));  break;
                    }
                }
                // Entries with key 31 hold the date and time a table was opened
                for (int x = 0; x < tTischData.length(); x++) {
                    JSONObject object;
                    int tischnr = tTischData.getJSONObject(x).getInt("tischnr");
                    // Every key-31 entry is checked without a break, so when several match one
                    // table the last one's date and time win. A missing date1 is stored as an
                    // empty string.
                    for (int y = 0; y < tQueasy.length(); y++)  if (tQueasy.getJSONObject(y).getInt("key") == 31) {
                        object = tQueasy.getJSONObject(y);
                        if (tischnr == tQueasy.getJSONObject(y).getInt("number2")) {
                            if (object.has("date1")) tTischData.getJSONObject(x).put("dateOpened", object.getString("date1"));
                            else tTischData.getJSONObject(x).put("dateOpened", "");
                            tTischData.getJSONObject(x).put("timeOpened", object.getInt("number3"));
                        }
                    }
                }
                // After a load the grid shows every table, whatever text is in the search box,
                // until the query changes.
                tTischDisplay = new JSONArray();
                for (int x = 0; x < tTischData.length(); x++)  {
                    JSONObject data = tTischData.getJSONObject(x);
                    tTischDisplay.put(x, data);
                }
                tableTransferAdapter = new TableTransferAdapter(tTischDisplay);
                recyclerView.setAdapter(tableTransferAdapter);
                tableTransferAdapter.notifyDataSetChanged();
            } else try {
                // The server's own return message explains why there was no response object.
                Toast.makeText(this, jsonObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        // Dismissed on both the success and error paths of readData.
        progressDialog.dismiss();
    }

    /**
     * Picks the cell type by whether the entry carries "rechnr": bill entries, put in place by
     * readData, get a red serving cell and table entries without a bill get a green empty cell.
     * Tapping either kind of cell ends the screen with the result for that table.
     */
    private class TableTransferAdapter extends RecyclerView.Adapter {

        final static int VIEW_TYPE_EMPTY = 0;
        final static int VIEW_TYPE_SERVING = 1;

        JSONArray dataList = new JSONArray();

        TableTransferAdapter(JSONArray jsonArray) {
            dataList = jsonArray;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type comes from getItemViewType; only the two known types inflate a layout.
            switch (viewType) {
                case VIEW_TYPE_EMPTY:
                    View view = LayoutInflater.from(TableTransferActivity.this).inflate(R.layout.table_cell_empty, parent, false);
                    return new EmptyCell(view);
                case VIEW_TYPE_SERVING:
                    View view2 = LayoutInflater.from(TableTransferActivity.this).inflate(R.layout.table_cell_serving, parent, false);
                    return new ServingCell(view2);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try  {
                final JSONObject data = dataList.getJSONObject(position);
                // Read once per bind so that each click listener compares the source table with
                // the table of its own cell.
                final int selectedTableNr = currentTable.getInt("tischnr");
                final int lastTableNr = data.getInt("tischnr");
                if (data.has("rechnr")) {
                    ((ServingCell) holder).textView.setText(data.getString("tischnr"));
                    ((ServingCell) holder).textView2.setText(data.getString("belegung"));
                    ((ServingCell) holder).textView3.setText("-");
                    // Elapsed time since opening is shown as HH:mm, with "-" kept when the opening
                    // data is missing.
                    String timeOpened, dateOpened = null;
                    int secondsOpened = 0;
                    if (data.has("dateOpened")) dateOpened = data.getString("dateOpened");
                    if (data.has("timeOpened")) secondsOpened = data.getInt("timeOpened");
                    // Needs both a date and a nonzero seconds value; otherwise textView3 keeps the
                    // "-" set above.
                    if (dateOpened != null && secondsOpened != 0)  {
                        Date date = ProgramMethods.dateFrom(dateOpened, "yyyy-MM-dd");
                        // The opening instant is midnight of the parsed date plus the stored
                        // seconds of the day. With timeOpened 36000 (10:00) and a current time of
                        // 13:25 the same day, millis covers 3h25m, hours is 3 and the text becomes
                        // "03:25".
                        long openTime = date.getTime() + (secondsOpened * 1000);
                        long millis = new Date().getTime() - openTime;
                        long hours = (millis / 1000 / 3600);
                        // Only one-digit hours get a leading zero; 12 stays "12" and 105 stays
                        // "105".
                        String pad = String.valueOf(hours).length() == 1 ? "0" + String.valueOf(hours) : String.valueOf(hours);
                        // The minutes past the whole hours, padded to two digits.
                        timeOpened = pad + ":" + String.format("%02d", millis / 1000 / 60 % 60);
                        ((ServingCell) holder).textView3.setText(timeOpened);
                    }
                    // The balance shows at most two fraction digits with the locale's grouping, so
                    // 125000.5 becomes "125,000.5" in an English locale.
                    DecimalFormat formatDouble = new DecimalFormat();
                    formatDouble.setMaximumFractionDigits(2);
                    ((ServingCell) holder).textView4.setText(formatDouble.format(data.getDouble("saldo")));
                    // A literal "null" string is treated as no name; other names are title-cased,
                    // so "GUEST NAME" becomes "Guest Name".
                    String bilName = data.getString("bilname");
                    if (bilName.equals("null")) bilName = "";
                    bilName = WordUtils.capitalize(bilName.toLowerCase());
                    ((ServingCell) holder).textView5.setText(bilName.trim().equals("") ? "-" : bilName);
                    ((ServingCell) holder).relativeLayout.setBackgroundColor(Color.rgb(235, 2, 2));
                    ((ServingCell) holder).imageButton.setVisibility(View.INVISIBLE);
                    int resnr = data.getInt("resnr");
                    int reslinnr = data.getInt("reslinnr");  JSONObject resLine;
                    // A zero resnr or reslinnr means no reservation is linked. Otherwise the
                    // matching reservation line shows the button, which opens GuestInfoActivity
                    // with this entry and that line as JSON.
                    if (resnr != 0 && reslinnr != 0) for (int x = 0; x < tResLine.length(); x++) {
                        resLine = tResLine.getJSONObject(x);
                        int resLineResLinnr = resLine.getInt("reslinnr");
                        if (resnr == resLine.getInt("resnr") && reslinnr == resLineResLinnr) {
                            ((ServingCell) holder).imageButton.setVisibility(View.VISIBLE);
                            final JSONObject finalResLine = resLine;
                            ((ServingCell) holder).imageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TableTransferActivity.this, GuestInfoActivity.class);
                                    intent.putExtra("dataTable", data.toString());
                                    intent.putExtra("resLine", finalResLine.toString());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    ((ServingCell) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Picking the source table itself returns RESULT_OK with updateTable
                            // false. Any other table returns updateTable true plus the tapped
                            // entry as JSON in "selectedTable", written into the launching intent.
                            if (selectedTableNr == lastTableNr) {
                                Toast.makeText(TableTransferActivity.this, "You have transferred to the same table",
                                        Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK, getIntent().putExtra("updateTable", false));
                                finish();
                            } else {
                                if (programProperties.isOffline())
                                    Toast.makeText(TableTransferActivity.this, "Available only on live mode", Toast.LENGTH_SHORT).show();
                                getIntent().putExtra("updateTable", true);
                                getIntent().putExtra("selectedTable", data.toString());
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    });
                } else {
                    ((EmptyCell) holder).textView.setText(data.getString("tischnr"));
                    ((EmptyCell) holder).relativeLayout.setBackgroundColor(Color.rgb(119, 174, 10));
                    ((EmptyCell) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same result rules as the serving cell: the same table gives
                            // updateTable false, and any other table gives updateTable true with
                            // "selectedTable".
                            if (selectedTableNr == lastTableNr) {
                                Toast.makeText(TableTransferActivity.this, "You have transferred to the same table",
                                        Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK, getIntent().putExtra("updateTable", false));
                                finish();
                            } else {
                                if (programProperties.isOffline())
                                    Toast.makeText(TableTransferActivity.this, "Available only on live mode", Toast.LENGTH_SHORT).show();
                                getIntent().putExtra("updateTable", true);
                                getIntent().putExtra("selectedTable", data.toString());
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TableTransferActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the array this adapter was built with, which is replaced, not
            // changed, on each search.
            return dataList.length();
        }

        @Override
        public int getItemViewType(int position)  {
            try {
                if (dataList.getJSONObject(position).has("rechnr")) return VIEW_TYPE_SERVING;
                else return VIEW_TYPE_EMPTY;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TableTransferActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                return -1;
            }
        }
    }

    /**
     * Holder for a table without a bill; it shows only the table number, in white.
     */
    private class EmptyCell extends RecyclerView.ViewHolder {
        TextView textView;  RelativeLayout relativeLayout;
        EmptyCell(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textView = itemView.findViewById(R.id.textView);
            textView.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Holder for a table with an open bill: number, belegung value, elapsed time, balance, guest
     * name and the guest-info button, with all text in white on the red background.
     */
    private class ServingCell extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;  ImageView imageButton;
        TextView textView, textView2, textView3, textView4, textView5;
        ServingCell(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            textView3 = itemView.findViewById(R.id.textView3);
            textView4 = itemView.findViewById(R.id.textView4);
            textView5 = itemView.findViewById(R.id.textView5);
            imageButton = itemView.findViewById(R.id.imageButton);
            textView.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView2.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView3.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView4.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView5.setTypeface(EasyFonts.robotoMedium(TableTransferActivity.this));
            textView.setTextColor(Color.WHITE);
            textView2.setTextColor(Color.WHITE);
            textView3.setTextColor(Color.WHITE);
            textView4.setTextColor(Color.WHITE);
            textView5.setTextColor(Color.WHITE);
        }
    }
}

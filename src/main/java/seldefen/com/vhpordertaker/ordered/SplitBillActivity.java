/*
 * Lets a user move the lines of one table's open bill between the main bill and numbered
 * sub-bills, then sends the moved lines to the Restaurant web service. Bill lines come either from
 * a bundled asset in offline mode (tables 3 and 6 only) or from the prepareSplitBill service, and
 * are kept in tHBillLineDisplay, where each line's waehrungsnr says which bill it sits on: 0 for
 * the main bill, 1 and up for sub-bills. The two adapters and the previous/next arrows rebuild
 * masterBill and splitBill by filtering that shared array, and a row tap rewrites waehrungsnr on
 * the shared object itself. Saving first calls openTable to check that the bill number is still
 * current, and only then posts the flagged lines through postSplitBill. calculateSplitBill runs
 * after each change to splitBill so the total stays in step.
 */
package seldefen.com.vhpordertaker.ordered;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

/**
 * Keeps all split state in fields shared by both adapters and the arrow handlers. Volley delivers
 * responses on the main thread, so the callbacks below can touch these fields and views directly.
 */
public class SplitBillActivity extends AppCompatActivity {
    private ProgramProperties programProperties;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private MainBillAdapter mainBillAdapter;
    private RecyclerView recyclerView2;
    private SplitBillAdapter splitBillAdapter;
    private TextView Subtitle;

    /**
     * Raw bill lines read from the response path response.tHBillLine["t-h-bill-line"]. Each object
     * is also placed in tHBillLineDisplay, so both arrays reference the same instances.
     */
    private JSONArray tHBillLine = new JSONArray();
    /**
     * Source for the whole screen: every filter reads this array, and row taps change waehrungsnr
     * and selected on its objects in place. That is why filtering again after a tap picks up the
     * move.
     */
    private JSONArray tHBillLineDisplay = new JSONArray();
    /**
     * Lines whose waehrungsnr is 0, meaning they are still on the main bill. This array is always
     * rebuilt by filtering and is never edited directly.
     */
    private JSONArray masterBill = new JSONArray();
    /**
     * Lines of the sub-bill currently shown. calculateSplitBill sums only this array, so it must
     * be refreshed before the total is recalculated.
     */
    private JSONArray splitBill = new JSONArray();
    /**
     * Number of the sub-bill on display. It starts at 1 and the previous arrow keeps it at 1 or
     * above, while the next arrow has no upper limit.
     */
    private int selectedSubBill = 1;
    private int subBillCount = 0;
    private TextView textViewSplitBill, textViewTotal, txtSplitBillLabel;

    /**
     * Table record passed in as a JSON string under the tableData extra. Later code reads tischnr,
     * rechnr and departement from it.
     */
    private JSONObject tableData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_bill);
        // Built over the orderTakerPref preferences. The offline check, credentials, department
        // and web service address used below all come from this object.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        if (getSupportActionBar() != null) {
            // A custom display replaces the default title so the shared toolbar layout can show
            // the app label and a subtitle.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            TextView
                    Title = findViewById(R.id.Title);
            Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            Title.setText(getString(getApplicationInfo().labelRes));
            Subtitle.setText("Split Bill");
        }

        // Without this extra, tableData stays null, yet loadData and the request headers read it.
        if (getIntent().hasExtra("tableData")) {
            try {
                tableData = new JSONObject(getIntent().getStringExtra("tableData"));

                if (getSupportActionBar() != null) {
                    // Subtitle is assigned only inside the action bar block above, so the same
                    // check guards it here.
                    String title = "Split Bill - " + tableData.getString("rechnr");
                    Subtitle.setText(title);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed extra is only reported to the user; tableData is left unset.
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // The left list shows the main bill (waehrungsnr 0) and recyclerView2 below shows the
        // selected sub-bill. Adapters are attached later, in readData, once data arrives.
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView2 = findViewById(R.id.recyclerView2);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView2.setLayoutManager(linearLayoutManager2);
        ImageView imageViewPrevBill = findViewById(R.id.imageViewPrevBill);
        ImageView imageViewNextBill = findViewById(R.id.imageViewNextBill);

        imageViewPrevBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at sub-bill 1, because the number below it, 0, is the main bill.
                if (selectedSubBill > 1) {
                    selectedSubBill--;
                    // Pads single digits to two: 3 gives "Splitted Bill - 03" and 12 gives
                    // "Splitted Bill - 12". Three-digit numbers print unpadded.
                    String title = "Splitted Bill - " + (String.valueOf(selectedSubBill).length() == 1 ? "0" + String.valueOf(selectedSubBill) : String.valueOf(selectedSubBill));
                    textViewSplitBill.setText(title);

                    // Rebuilds the sub-bill list by hand with the same rule as filterBill, then
                    // replaces the adapter so recyclerView2 shows the new sub-bill. If a
                    // JSONException occurs, the lines collected up to that point are kept.
                    splitBill = new JSONArray();
                    try {
                        for (int i = 0; i < tHBillLineDisplay.length(); i++) {
                            JSONObject jo = tHBillLineDisplay.getJSONObject(i);
                            if (jo.getInt("waehrungsnr") == selectedSubBill) {
                                splitBill.put(jo);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    splitBillAdapter = new SplitBillAdapter(splitBill);
                    recyclerView2.setAdapter(splitBillAdapter);
                    splitBillAdapter.notifyDataSetChanged();

                    // The total must follow the new splitBill; otherwise the figure shown would
                    // still belong to the previous sub-bill.
                    calculateSplitBill();
                }
            }
        });

        imageViewNextBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subBillCount == selectedSubBill) {
                    subBillCount++;
                }

                // There is no limit, so stepping past the last used number opens an empty sub-bill
                // that lines can then be moved into.
                selectedSubBill++;
                String title = "Splitted Bill - " + (String.valueOf(selectedSubBill).length() == 1 ? "0" + String.valueOf(selectedSubBill) : String.valueOf(selectedSubBill));
                textViewSplitBill.setText(title);

                // Same rebuild as the previous arrow, using the new number.
                splitBill = new JSONArray();
                try {
                    for (int i = 0; i < tHBillLineDisplay.length(); i++) {
                        JSONObject jo = tHBillLineDisplay.getJSONObject(i);
                        if (jo.getInt("waehrungsnr") == selectedSubBill) {
                            splitBill.put(jo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                splitBillAdapter = new SplitBillAdapter(splitBill);
                recyclerView2.setAdapter(splitBillAdapter);
                splitBillAdapter.notifyDataSetChanged();

                calculateSplitBill();
            }
        });

        txtSplitBillLabel = findViewById(R.id.txtSplitBillLabel);
        txtSplitBillLabel.setTypeface(EasyFonts.robotoMedium(this));
        textViewSplitBill = findViewById(R.id.textViewSplitBill);
        textViewSplitBill.setTypeface(EasyFonts.robotoMedium(this));
        // Initial label for sub-bill 1, which reads "Splitted Bill - 01".
        String title = "Splitted Bill - " + (String.valueOf(selectedSubBill).length() == 1 ? "0" + String.valueOf(selectedSubBill) : String.valueOf(selectedSubBill));
        textViewSplitBill.setText(title);
        textViewTotal = findViewById(R.id.textViewTotal);
        textViewTotal.setTypeface(EasyFonts.robotoMedium(this));

        // Created here but shown in onPostCreate. readData and the error paths dismiss it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading Data");
        progressDialog.setMessage("Please wait...");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has wired every view and the dialog, because readData writes to the
        // adapters, the lists and textViewTotal.
        progressDialog.show();
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_common_save, menu);

        MenuItem menuItem = menu.findItem(R.id.miSave);
        // Save sends the split. Returning false leaves the click unconsumed, so
        // onOptionsItemSelected also receives it and ignores miSave.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Posting is not possible offline, so the screen closes without saving.
                if (programProperties.isOffline()) {
                    Toast.makeText(SplitBillActivity.this, "Only available on live mode", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    openTable();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills the lists either from a bundled asset in offline mode or from the prepareSplitBill
     * service. Both paths end in readData, which dismisses the progress dialog.
     */
    private void loadData() {
        if (programProperties.isOffline()) {
            String filename = null;
            try {
                // Only tables 3 and 6 have sample files; for any other tischnr, filename stays
                // null and the else branch below runs.
                if (tableData.getInt("tischnr") == 3) {
                    filename = "prepareSplitBill3.json";
                } else if (tableData.getInt("tischnr") == 6) {
                    filename = "prepareSplitBill6.json";
                }
                if (filename != null) {
                    InputStream is = getAssets().open(filename);
                    // Reads the whole asset in one call, with the buffer sized from available().
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    int charaterReadCount = is.read(buffer);
                    is.close();

                    // A read count of -1 means nothing was read, so parsing is skipped.
                    if (charaterReadCount != -1) {
                        String json = new String(buffer, "UTF-8");

                        readData(new JSONObject(json));
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, "No bill data for this table or only available on live mode", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A GET with no query string; the department and table travel as headers from
            // getHeaders below.
            String url = programProperties.getWebService() + "Restaurant/prepareSplitBill";

            // The queue comes from ProgramMethods; this screen only adds requests to it.
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jo;
                    try {
                        jo = new JSONObject(response);
                        readData(jo);
                    } catch (JSONException e) {
                        // On malformed reply text the dialog is dismissed here, because readData,
                        // which normally dismisses it, is not reached.
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Dismisses the spinner before the message so the user is not left waiting
                    // behind it.
                    progressDialog.dismiss();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(SplitBillActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SplitBillActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("inputUsername", programProperties.getUsername());
                    params.put("inputUserkey", programProperties.getUserkey());
                    params.put("dept", String.valueOf(programProperties.getDeptNum()));
                    try {
                        params.put("tischnr", String.valueOf(tableData.getInt("tischnr")));

                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return params;
                }
            };

            // Uses the app-wide timeout with Volley's default retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // request add in queue.
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Parses a prepareSplitBill reply, copies its lines into tHBillLineDisplay with selected set
     * to false, splits them into the main and first sub-bill lists and attaches both adapters.
     * Every reply ends with the total recalculated and the progress dialog dismissed.
     */
    private void readData(JSONObject jsonObject) {
        // A reply without a response object is treated as an error whose text is in _retVal.
        if (jsonObject.has("response")) {
            try {
                // outputOkFlag arrives as a string. Boolean.parseBoolean returns true only for
                // "true" in any letter case, so any other value takes the error branch.
                if (Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {
                    tHBillLine = jsonObject.getJSONObject("response").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");

                    for (int i = 0; i < tHBillLine.length(); i++) {
                        JSONObject jo = tHBillLine.getJSONObject(i);
                        // Every line starts unflagged. The flag is set once a row is moved, and it
                        // decides what openTable later sends.
                        jo.put("selected", false);

                        // Appends to the existing array rather than replacing it.
                        tHBillLineDisplay.put(jo);
                    }
                    // The number 0 picks lines on the main bill. selectedSubBill is still 1 on
                    // first load, so the right list shows sub-bill 1.
                    masterBill = filterBill(tHBillLineDisplay, 0);
                    splitBill = filterBill(tHBillLineDisplay, selectedSubBill);

                    mainBillAdapter = new MainBillAdapter(masterBill);
                    recyclerView.setAdapter(mainBillAdapter);
                    mainBillAdapter.notifyDataSetChanged();

                    splitBillAdapter = new SplitBillAdapter(splitBill);
                    recyclerView2.setAdapter(splitBillAdapter);
                    splitBillAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(this, jsonObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // Runs on every path; with an empty splitBill the total shows "0".
        calculateSplitBill();

        progressDialog.dismiss();
    }

    /**
     * Before posting, asks the openTable service for the table's current bill, so a bill that has
     * changed is not split.
     */
    private void openTable() {
        String url = programProperties.getWebService() + "Restaurant/openTable";

        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jo;
                try {
                    jo = new JSONObject(response);
                    // A parse failure of the openTable reply is only reported, and nothing is
                    // posted.
                    readOpenTableData(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.getLocalizedMessage() != null) {
                    Toast.makeText(SplitBillActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SplitBillActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Here dept comes from the table record's departement under the header currDept,
                // while loadData sends the department from ProgramProperties as dept. If either
                // field is missing, none of the four headers is set.
                Map<String, String> params = new HashMap<>();
                try {
                    String dept = String.valueOf(tableData.getInt("departement"));
                    String tableNo = String.valueOf(tableData.getInt("tischnr"));

                    params.put("inputUsername", programProperties.getUsername());
                    params.put("inputUserkey", programProperties.getUserkey());
                    params.put("currDept", dept);
                    params.put("tischnr", tableNo);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // request add in queue.
        requestQueue.add(stringRequest);
    }

    /**
     * Compares the bill number this screen opened with (tableData rechnr) against the one
     * openTable reports. A match posts the flagged lines; a mismatch tells the user and closes the
     * screen with RESULT_CANCELED.
     */
    private void readOpenTableData(JSONObject jsonObject) {
        if (jsonObject.has("response")) {
            try {
                if (Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {

                    int billNo = tableData.getInt("rechnr");
                    int billNoLatest = jsonObject.getJSONObject("response").getInt("rechnr");
                    // For example, if the screen opened with rechnr 1042 and the service now
                    // reports 1043, the numbers differ and the dialog path is taken.
                    if (billNo == billNoLatest) {
                        JSONArray splitBillList = new JSONArray();

                        for (int i = 0; i < tHBillLineDisplay.length(); i++) {
                            JSONObject jo = tHBillLineDisplay.getJSONObject(i);
                            // Copies each line through its JSON text, so the request holds its own
                            // objects, separate from those shown in the lists.
                            JSONObject tmpjo = new JSONObject(jo.toString());

                            // Only lines moved at least once carry selected true. The flag is
                            // never reset, so a line moved to a sub-bill and back to the main bill
                            // is still sent, with waehrungsnr 0.
                            if (tmpjo.getBoolean("selected")) {
                                splitBillList.put(tmpjo);
                            }
                        }

                        // Builds {"request":{"splitBillList":{"split-bill-list":[...]}}}. Each
                        // entry keeps its waehrungsnr, which holds the sub-bill number the line
                        // was moved to.
                        JSONObject requestJson = new JSONObject().put("request",
                                new JSONObject().put("splitBillList",
                                        new JSONObject().put("split-bill-list", splitBillList)));

                        postSplitBill(requestJson);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplitBillActivity.this);
                        builder.setTitle("Data Changed");
                        builder.setMessage("The bill has been closed for this table. This page will be automatically closed");
                        // Closing here returns RESULT_CANCELED to the caller before finishing.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                        builder.show();
                    }

                } else {
                    Toast.makeText(this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(this, jsonObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * POSTs the request built in readOpenTableData to the splitBill service as a JSON body, with
     * the credentials in the headers.
     */
    private void postSplitBill(final JSONObject requestBody) {
        String url = programProperties.getWebService() + "Restaurant/splitBill";

        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        readPostSplitBillData(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.getLocalizedMessage() != null) {
                    Toast.makeText(SplitBillActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SplitBillActivity.this, "Fail to post Split Bill data", Toast.LENGTH_SHORT).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("inputUsername", programProperties.getUsername());
                params.put("inputUserkey", programProperties.getUserkey());
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                byte[] body = new byte[0];
                try {
                    body = requestBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * A true outputOkFlag closes the screen and nothing else is refreshed here. Failures show a
     * toast and leave the screen open.
     */
    private void readPostSplitBillData(JSONObject jsonObject) {
        if (jsonObject.has("response")) {
            try {
                if (Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {
                    finish();
                } else {
                    Toast.makeText(this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(this, jsonObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns a new array holding the same JSONObject instances whose waehrungsnr equals the given
     * number, in their original order, so edits made through the result also change the source.
     * For waehrungsnr values 0, 1, 0, 2 and the number 0, it returns the first and third lines. On
     * a JSONException it returns the matches found up to that point.
     */
    private JSONArray filterBill(JSONArray tHBillLine, int currentWaehrungsnr) {
        JSONArray filtered = new JSONArray();
        try {
            for (int i = 0; i < tHBillLine.length(); i++) {
                JSONObject jo = tHBillLine.getJSONObject(i);
                if (jo.getInt("waehrungsnr") == currentWaehrungsnr) {
                    filtered.put(jo);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        return filtered;
    }

    /**
     * Sums betrag over splitBill and shows the result in textViewTotal. A line without a usable
     * betrag is skipped, and the sum continues.
     */
    private void calculateSplitBill() {
        double amount = 0;
        for (int i = 0; i < splitBill.length(); i++) {
            try {
                JSONObject jo = splitBill.getJSONObject(i);
                amount += jo.getDouble("betrag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // DecimalFormat uses the default locale's pattern, so grouping separators appear and at
        // most two decimals show, rounded half-even. For example, 25000 plus 12500.5 shows as
        // "37,500.5" in an English locale, and 10.125 shows as "10.12".
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        textViewTotal.setText(formatter.format(amount));
    }

    /**
     * Right-hand list for the sub-bill on display; tapping a row returns that line to the main
     * bill.
     */
    private class SplitBillAdapter extends RecyclerView.Adapter<SplitBillAdapter.SplitBillViewHolder> {
        /**
         * Replaced after each tap with a freshly filtered splitBill, so getItemCount follows the
         * current sub-bill.
         */
        JSONArray dataList = new JSONArray();

        SplitBillAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @Override
        public SplitBillAdapter.SplitBillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SplitBillActivity.this)
                    .inflate(R.layout.common_recycler_row, parent, false);
            return new SplitBillAdapter.SplitBillViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SplitBillAdapter.SplitBillViewHolder holder, int position) {
            try {
                final JSONObject data = dataList.getJSONObject(position);
                // Row text is anzahl, a space, then bezeich; for example, anzahl 2 gives "2 "
                // followed by the bezeich text.
                String title = data.getInt("anzahl") + " " + data.getString("bezeich");
                holder.Title.setText(title);

                // The listener captures data, the shared object from tHBillLineDisplay, so the
                // edits below move the line in the source that every list is filtered from.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Setting selected includes the line when saving, and waehrungsnr 0
                            // puts it back on the main bill.
                            if (selectedSubBill > 0) {
                                data.put("selected", true);
                                data.put("waehrungsnr", 0);
                            }
                            // The main list gets a new adapter over the refreshed masterBill,
                            // while this adapter swaps in the new splitBill and redraws itself.
                            masterBill = filterBill(tHBillLineDisplay, 0);
                            mainBillAdapter = new MainBillAdapter(masterBill);
                            recyclerView.setAdapter(mainBillAdapter);
                            mainBillAdapter.notifyDataSetChanged();

                            splitBill = filterBill(tHBillLineDisplay, selectedSubBill);
                            dataList = splitBill;

                            SplitBillActivity.SplitBillAdapter.this.notifyDataSetChanged();

                            // The total drops by the returned line's betrag.
                            calculateSplitBill();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        /**
         * Both row types use common_recycler_row and write their text into txtTitle.
         */
        class SplitBillViewHolder extends RecyclerView.ViewHolder {
            TextView Title;

            SplitBillViewHolder(final View itemView) {
                super(itemView);

                Title = itemView.findViewById(R.id.txtTitle);
                Title.setTypeface(EasyFonts.robotoMedium(SplitBillActivity.this));
            }
        }
    }

    /**
     * Left-hand list of lines still on the main bill; tapping a row moves it to the sub-bill on
     * display.
     */
    private class MainBillAdapter extends RecyclerView.Adapter<MainBillAdapter.MainBillViewHolder> {
        JSONArray dataList = new JSONArray();

        MainBillAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @Override
        public MainBillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SplitBillActivity.this)
                    .inflate(R.layout.common_recycler_row, parent, false);
            return new MainBillViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MainBillViewHolder holder, int position) {
            try {
                final JSONObject data = dataList.getJSONObject(position);

                String title = data.getInt("anzahl") + " " + data.getString("bezeich");
                holder.Title.setText(title);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tags the line with the displayed sub-bill number. For example, while
                            // "Splitted Bill - 02" is shown, the line gets waehrungsnr 2 and
                            // disappears from this list.
                            if (selectedSubBill > 0) {
                                data.put("selected", true);
                                data.put("waehrungsnr", selectedSubBill);
                            }

                            // Mirrors the split adapter: this adapter refreshes itself with the
                            // new masterBill, and recyclerView2 gets a new adapter for the larger
                            // splitBill.
                            masterBill = filterBill(tHBillLineDisplay, 0);
                            dataList = masterBill;
                            MainBillAdapter.this.notifyDataSetChanged();

                            splitBill = filterBill(tHBillLineDisplay, selectedSubBill);
                            splitBillAdapter = new SplitBillAdapter(splitBill);
                            recyclerView2.setAdapter(splitBillAdapter);
                            splitBillAdapter.notifyDataSetChanged();

                            // The total now includes the moved line's betrag.
                            calculateSplitBill();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(SplitBillActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        class MainBillViewHolder extends RecyclerView.ViewHolder {
            TextView Title;

            MainBillViewHolder(final View itemView) {
                super(itemView);

                Title = itemView.findViewById(R.id.txtTitle);
                Title.setTypeface(EasyFonts.robotoMedium(SplitBillActivity.this));
            }
        }
    }
}

/*
 * Shows the ordered lines of one restaurant table's bill and drives the actions on it: cancelling
 * or splitting a line, opening the split-bill, table-transfer and discount screens, and printing
 * the bill or captain order to a paired Bluetooth printer. After onCreate, onPostCreate runs
 * prepareTablePlan, whose reader stamps the opening date and time into tableData and then calls
 * loadData. readData then copies the bill header into tableData, refreshes the header views
 * through displayInfo and rebuilds the RecyclerView adapter. tableData is the shared state: every
 * web request takes header values from it, several readers rewrite it, and child screens receive
 * it as a JSON string. In offline mode the table plan and bill come from bundled JSON assets,
 * while cancel, split and table transfer are refused with a toast; a background thread started in
 * onCreate reconnects the stored printer, and a kitchen-printer check runs one second after
 * onResume.
 */
package seldefen.com.vhpordertaker.ordered;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.orders.ArticleActivity;
import seldefen.com.vhpordertaker.printing.PrintOrderedActivity;

/**
 * Keeps UI, network and Bluetooth state in plain fields; lifecycle methods and dialog listeners
 * run on the main thread, while findBTPrinter and the read loop in beginListenForData run on their
 * own threads and share mSocket, the two streams and stopWorker with it.
 */
public class OrderedActivity extends AppCompatActivity {

    private static final String TAG = "OrderedActivity";

    private TextView Title, Subtitle;

    /**
     * Wraps the "orderTakerPref" preferences and supplies username, user key, web-service base
     * URL, offline flag, department number and user initials for the requests below.
     */
    private ProgramProperties programProperties;
    /**
     * Device preferences; the only key used here is "printer_connected", a JSON copy of the last
     * connected printer record, read as "{}" when nothing is stored.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Reassigned from sharedPreferences.edit() before each write and saved with apply(), which
     * writes asynchronously.
     */
    private SharedPreferences.Editor editor;

    /**
     * Raw "t-h-bill-line" array from the last bill response.
     */
    private JSONArray tHBillLine = new JSONArray();
    /**
     * Array handed to OrderedAdapter; it holds the same line objects as tHBillLine, each with an
     * added "selected" flag that records whether its row is expanded.
     */
    private JSONArray tHBillLineDisplay = new JSONArray();
    /**
     * "t-h-bill" array from the last bill response; readData reads only its first element.
     */
    private JSONArray tHBill = new JSONArray();

    /**
     * The table and bill record this screen works on, parsed from the "tableData" extra. readData
     * and readTablePlanData write into it and readTransferTableData replaces it; request headers
     * read keys such as "tischnr", "rechnr", "rec-id", "departement", "belegung" and "kellner-nr"
     * from it, and it is passed on as a string to every child screen.
     */
    private JSONObject tableData;

    private TableLayout tableLayout;
    private TextView txtGuest;
    private TextView txtTable;
    private TextView txtChair;
    private TextView txtRoom;
    private TextView txtAmount;
    private TextView txtDuration;

    /**
     * One indeterminate dialog reused by every load; it is dismissed by readData, by loadData's
     * offline fallback and by several error paths.
     */
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;

    /**
     * Index into dataDeviceList of the printer that findBTPrinter connected; stays -1 until a
     * connection succeeds.
     */
    private int selectedIndex = -1;

    /**
     * Records which menu action started openTable, because with a live server the screen to open
     * is only chosen later in readOpenTableData, after the asynchronous open-table check returns.
     */
    private enum SelectedMenuItems {
        None,
        SplitBill,
        TableTransfer,
        Discount
    }

    private SelectedMenuItems selectedMenuItems = SelectedMenuItems.None;

    /**
     * rec-id of the bill from the last readData that saw a non-empty "t-h-bill"; it stays 0 before
     * that and is sent as "hbrecid" when asking for the bill print.
     */
    private int recidBill = 0;
    /**
     * Raw responses of askForBill and printCaptainOrder, kept in fields because createBill and
     * createBillCO read them when sendData or sendDataCO build the text to print.
     */
    private JSONObject dataPrintBill, dataPrintCO;
    /**
     * One JSON object per bonded Bluetooth device, built by findBTPrinter; besides name, address
     * and type it holds the BluetoothDevice itself under "device", so a socket can be opened
     * straight from the record.
     */
    private JSONArray dataDeviceList = new JSONArray();

    /**
     * Kept so onDestroy stops the same service that onCreate started.
     */
    private Intent intentService;
    /**
     * Next free slot in readBuffer for the read loop; reset to 0 after each newline.
     */
    private int readBufferPosition;
    /**
     * Volatile because closeBTPrinter sets it on the main thread while the read loop on its worker
     * thread checks it on every pass; the loop also sets it after a read error. Both print paths
     * run only while it is false, and it starts out false.
     */
    private volatile boolean stopWorker;
    private byte[] readBuffer;

    /**
     * Instance created in onCreate whose onStartCommand starts the thread that runs findBTPrinter.
     */
    private FindBluetoothDevice findBluetoothDevice;
    /**
     * Printer connection: mDevice is the matched bonded device, mSocket the RFCOMM socket to it,
     * and the two streams come from that socket; findBTPrinter sets them on its thread and
     * closeBTPrinter nulls them.
     */
    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    private FloatingActionButton floatingActionButton;

    /**
     * Department record from the "selectedDept" extra; "depart" gives the subtitle text and "num"
     * the department sent with the kitchen-printer check.
     */
    private JSONObject selectedDept;
    /**
     * "tlist" array from the last kitchen-printer response.
     */
    private JSONArray dataKitchenPrinter = new JSONArray();
    /**
     * Opens KitchenPrinterStatusActivity; its tint shows whether checkDataKPStatus found kitchen
     * orders that are not yet sent or printed.
     */
    private FloatingActionButton floatingActionButtonKPStatus;

    private JSONObject masterCart;

    /**
     * isKPStatusAvailable is true when the last kitchen-printer response had an entry not sent or
     * not printed. handlerCheckKPStatus becomes true once the delayed check has run, so onResume
     * does not schedule another until onStop or onUserLeaveHint clears it.
     */
    private boolean isKPStatusAvailable = false, handlerCheckKPStatus = false;

    /**
     * Binds views, parses the two JSON extras, wires both floating buttons and starts the printer
     * search; loading the table plan and bill waits for onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordered);

        programProperties = new ProgramProperties(this.getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        sharedPreferences = this.getSharedPreferences("orderTakerDevicePref", Context.MODE_PRIVATE);

        // The custom toolbar holds Title and Subtitle; without an action bar both stay null, which
        // is why the title code further down checks getSupportActionBar() again.
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);

            Title = findViewById(R.id.Title);
            Subtitle = findViewById(R.id.Subtitle);

            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));

        }

        txtGuest = findViewById(R.id.txtGuest);
        txtTable = findViewById(R.id.txtTable);
        txtChair = findViewById(R.id.txtChair);
        txtRoom = findViewById(R.id.txtRoom);
        txtAmount = findViewById(R.id.txtAmount);
        txtDuration = findViewById(R.id.txtDuration);
        tableLayout = findViewById(R.id.tableLayout);

        txtGuest.setTypeface(EasyFonts.robotoMedium(this));
        txtTable.setTypeface(EasyFonts.robotoMedium(this));
        txtChair.setTypeface(EasyFonts.robotoMedium(this));
        txtRoom.setTypeface(EasyFonts.robotoMedium(this));
        txtAmount.setTypeface(EasyFonts.robotoMedium(this));
        txtDuration.setTypeface(EasyFonts.robotoMedium(this));

        // Puts "-" in every header field so nothing stale shows before displayInfo fills them in.
        clearGuestInfo();

        try {

            // A parse failure here is caught below and shown as a toast, leaving tableData or
            // selectedDept null.
            String tableDataStr = getIntent().getStringExtra("tableData");
            tableData = new JSONObject(tableDataStr);

            String selectedDeptStr = getIntent().getStringExtra("selectedDept");
            selectedDept = new JSONObject(selectedDeptStr);

            if (getSupportActionBar() != null) {

                // The title is the app label followed by the logged-in username.
                String webTitle = getString(getApplicationInfo().labelRes) + " - " + programProperties.getUsername();

                Title.setText(webTitle);

                // With a bill number the subtitle joins department and number, e.g. "Bar" and 57
                // give "Bar - 57"; a table without "rechnr" shows the department alone.
                if (tableData.has("rechnr")) {

                    Subtitle.setText(selectedDept.getString("depart") + " - " + String.valueOf(tableData.getInt("rechnr")));

                } else {

                    Subtitle.setText(selectedDept.getString("depart"));

                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }

        floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButtonKPStatus = findViewById(R.id.floatingActionButtonKPStatus);

        // Articles are added in ArticleActivity; this screen finishes right after starting it, so
        // returning from ArticleActivity does not come back to this instance.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentArticleActivity = new Intent(OrderedActivity.this, ArticleActivity.class);
                intentArticleActivity.putExtra("tableData", tableData.toString());
                intentArticleActivity.putExtra("selectedDept", selectedDept.toString());
                startActivity(intentArticleActivity);
                finish();

            }
        });

        // Starts with the tint that checkDataKPStatus uses when nothing is pending; the check may
        // switch it once its response arrives.
        floatingActionButtonKPStatus.setBackgroundTintList(ColorStateList.valueOf(0xFF43A047));
        floatingActionButtonKPStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // getString turns the numeric "rechnr" and "departement" into strings; a
                    // missing key throws JSONException, which is only logged, so the status screen
                    // does not open.
                    Intent intentKitchenPrinterStatusActivity = new Intent(OrderedActivity.this, KitchenPrinterStatusActivity.class);
                    intentKitchenPrinterStatusActivity.putExtra("rechnr", tableData.getString("rechnr"));
                    intentKitchenPrinterStatusActivity.putExtra("depart", tableData.getString("departement"));
                    intentKitchenPrinterStatusActivity.putExtra("selectedDept", selectedDept.toString());
                    startActivity(intentKitchenPrinterStatusActivity);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }
        });

        tableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(OrderedActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Configured once here and shown before each load in this screen.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading Data");
        progressDialog.setMessage("Please wait...");

        // Two separate steps: the service start, and a direct onStartCommand call on an instance
        // created here; the direct call is what launches the thread running findBTPrinter, since
        // the inner class calls the outer method on this activity's fields.
        intentService = new Intent(this, FindBluetoothDevice.class);
        startService(intentService);

        findBluetoothDevice = new FindBluetoothDevice();
        findBluetoothDevice.onStartCommand(intentService, 0, 1);

    }

    /**
     * Stops the service, closes any printer connection, which also ends the read loop, and removes
     * a kitchen-printer check still waiting to run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopService(intentService);
        closeBTPrinter();

        handlerKPStatus.removeCallbacks(runnable);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Schedules one kitchen-printer check one second after resuming, unless one has already
        // run since the last onStop or onUserLeaveHint; the runnable does not post itself again,
        // so there is no repeated polling.
        if (!handlerCheckKPStatus) {

            runnable = new Runnable() {
                @Override
                public void run() {

                    // The flag is set when the check actually runs, not when it is posted.
                    handlerCheckKPStatus = true;
                    checkDataKPStatus();

                }
            };

            handlerKPStatus.postDelayed(runnable, 1000);

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a waiting check and clears the flag so the next onResume schedules a fresh one.
        handlerKPStatus.removeCallbacks(runnable);
        handlerCheckKPStatus = false;

    }

    /**
     * Same reset when the user leaves through Home or a similar action, because Android calls
     * onUserLeaveHint then.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        handlerKPStatus.removeCallbacks(runnable);
        handlerCheckKPStatus = false;

    }

    /**
     * Placeholder state of the header; displayInfo overwrites these fields, and txtDuration keeps
     * "-" when no opening time is known.
     */
    private void clearGuestInfo() {

        txtGuest.setText("-");
        txtTable.setText("-");
        txtChair.setText("-");
        txtRoom.setText("-");
        txtAmount.setText("-");
        txtDuration.setText("-");

    }

    /**
     * Runs after onCreate has finished, so views, tableData and programProperties exist before the
     * load chain starts.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        progressDialog.show();
        // prepareTablePlan leads on to loadData and readData, and readData dismisses the dialog
        // shown here.
        prepareTablePlan();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ordered, menu);

        // Each of these three items stores its action before calling openTable, because the screen
        // to open is taken from selectedMenuItems, possibly after a server round trip.
        MenuItem menuItem = menu.findItem(R.id.miSplitBill);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                selectedMenuItems = SelectedMenuItems.SplitBill;
                openTable();

                // Returning false does not consume the click, so the framework still passes the
                // item on to onOptionsItemSelected.
                return false;

            }
        });

        menuItem = menu.findItem(R.id.miTableTransfer);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                selectedMenuItems = SelectedMenuItems.TableTransfer;
                openTable();

                return false;

            }
        });

        menuItem = menu.findItem(R.id.miDiscount);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                selectedMenuItems = SelectedMenuItems.Discount;
                openTable();

                return false;

            }
        });

        // Asks the server for bill print data and prints it from the response handler; no offline
        // check is made here.
        menuItem = menu.findItem(R.id.miPrintBill);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                getAskForBill();

                return false;

            }
        });

        // Requests the captain-order lines and prints them when there is at least one.
        menuItem = menu.findItem(R.id.miPrintCO);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                getDataPrintCO();

                return false;

            }
        });

        menuItem = menu.findItem(R.id.miPrintOrdered);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // optInt sends 0 when tableData has no "rechnr".
                startActivity(new Intent(OrderedActivity.this, PrintOrderedActivity.class).putExtra("rechnr", tableData.optInt("rechnr")));

                return false;

            }
        });

        menuItem = menu.findItem(R.id.miBack);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                onBackPressed();
                return false;

            }
        });

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onBackPressed() {

        // Leaving asks for confirmation first; only the positive button goes on to dismissOrdered.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Go back to tables selection page?")
                .setNegativeButton("", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dismissOrdered();

                    }
                })
                .create();
        alertDialog.show();

    }

    private void dismissOrdered() {

        // Puts "dismiss" on the intent this screen was started with and returns it as the result,
        // so the caller can tell a deliberate exit.
        setResult(RESULT_CANCELED, getIntent().putExtra("dismiss", true));
        // super.onBackPressed skips this class's override, which would only show the confirmation
        // dialog again.
        super.onBackPressed();
        finish();

    }

    /**
     * Results are routed by request code: a confirmed cancel, a confirmed table transfer and a
     * finished discount each act on the bill, while a cancelled discount or split-bill screen also
     * closes this one.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_CANCEL_ORDER_ACTIVITY_REQUEST_CODE) {

                try {

                    // "data" is the bill line chosen in the adapter, "cancelQty" the quantity
                    // picked there with 0 as default, and "cancelReason" a JSON record whose
                    // "char1" is the reason text sent to the server.
                    JSONObject articleData = new JSONObject(Objects.requireNonNull(data.getStringExtra("data")));
                    int cancelQty = data.getIntExtra("cancelQty", 0);

                    String reason = new JSONObject(Objects.requireNonNull(data.getStringExtra("cancelReason"))).getString("char1");
                    cancelItem(articleData, reason, cancelQty);

                } catch (JSONException e) {

                    e.printStackTrace();

                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }

            } else if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE) {

                try {

                    // The transfer runs only when the child reports updateTable as true and
                    // supplies a selected table; otherwise nothing happens.
                    if (data.hasExtra("updateTable") && data.getBooleanExtra("updateTable", false) && data.hasExtra("selectedTable")) {

                        JSONObject selectedTable = new JSONObject(Objects.requireNonNull(data.getStringExtra("selectedTable")));
                        transferTable(selectedTable);

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }

            } else if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE) {

                // After a discount the bill is reloaded straight away, without the table-plan
                // step.
                progressDialog.show();

                loadData();

            }

        } else if (resultCode == RESULT_CANCELED) {

            if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE) {

                // Flags "dataChanged" on this screen's intent before finishing.
                getIntent().putExtra("dataChanged", true);

                finish();

            } else if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_SPLIT_BILL_ACTIVITY_REQUEST_CODE) {

                getIntent().putExtra("dataChanged", true);

                finish();

            }

        }

    }

    /**
     * Moves the open bill to selectedTable through the transferTable service; refused in offline
     * mode.
     */
    private void transferTable(final JSONObject selectedTable) {

        if (programProperties.isOffline()) {

            Toast.makeText(this, "Only available on live mode", Toast.LENGTH_SHORT).show();

        } else {

            String webService = programProperties.getWebService() + "Restaurant/transferTable";
            RequestQueue queue = ProgramMethods.requestQueue(this);

            // The response goes to readTransferTableData, which switches tableData to the bill on
            // the target table.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        JSONObject jsonData = new JSONObject(response);

                        readTransferTableData(jsonData);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();

                    if (error.getLocalizedMessage() != null) {

                        Toast.makeText(OrderedActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(OrderedActivity.this, "Fail to transfer table_white, please try again", Toast.LENGTH_SHORT).show();

                    }

                }
            }) {
                // Headers carry the current table (number, bill rec-id, department, bill number,
                // waiter) next to the target (table number, bill rec-id or "0" when it has none,
                // waiter). getHeaders runs when Volley sends the request, and a JSONException
                // stops filling the map at the failing key while the request still goes out with
                // the headers put so far.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> header = new HashMap<>();

                    try {

                        header.put("inputUsername", programProperties.getUsername());
                        header.put("inputUserkey", programProperties.getUserkey());
                        header.put("", String.valueOf(tableData.getInt("belegung")));
                        header.put("currTischnr", String.valueOf(tableData.getInt("tischnr")));
                        header.put("recId", String.valueOf(tableData.getInt("rec-id")));
                        header.put("currDept", String.valueOf(tableData.getInt("departement")));
                        header.put("tischnr", String.valueOf(selectedTable.getInt("tischnr")));
                        header.put("bilrecid", selectedTable.has("rec-id") ? selectedTable.getString("rec-id") : "0");
                        header.put("rechnr", String.valueOf(tableData.getInt("rechnr")));
                        header.put("currWaiter", String.valueOf(tableData.getInt("kellner-nr")));
                        header.put("newWaiter", String.valueOf(selectedTable.getInt("kellner-nr")));

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                    return header;

                }
            };

            // DefaultRetryPolicy here allows one retry with backoff multiplier 1.0; Volley adds
            // timeout times multiplier for the retry, so a 10000 ms first attempt is followed by a
            // 20000 ms one. Every request in this class uses the same policy.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

            queue.add(stringRequest);

        }

    }

    /**
     * Only a "response" whose "outputOkFlag" parses as true replaces tableData;
     * Boolean.parseBoolean accepts "true" in any letter case and nothing else, and a false flag
     * does nothing visible.
     */
    private void readTransferTableData(JSONObject jsonData) {

        try {

            if (jsonData.has("response")) {

                if (Boolean.parseBoolean(jsonData.getJSONObject("response").getString("outputOkFlag"))) {

                    // The first "t-h-bill" of the response becomes tableData, so everything after
                    // this works on the target table's bill.
                    tableData = jsonData.getJSONObject("response").getJSONObject("tHBill").getJSONArray(
                            "t-h-bill").getJSONObject(0);

                    progressDialog.show();

                    loadData();

                }

            } else {

                Toast.makeText(this, jsonData.getString(""), Toast.LENGTH_SHORT).show();

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Offline, the screen for selectedMenuItems opens at once. Live, the openTable service is
     * asked first with department and table number, and readOpenTableData opens the screen only if
     * the server's bill number still matches.
     */
    private void openTable() {

        if (programProperties.isOffline()) {

            // With selectedMenuItems still None, no case matches and nothing opens.
            switch (selectedMenuItems) {

                case SplitBill: {

                    Intent intent = new Intent(this, SplitBillActivity.class);
                    intent.putExtra("tableData", tableData.toString());
                    startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_SPLIT_BILL_ACTIVITY_REQUEST_CODE);

                    break;

                }

                case TableTransfer: {

                    Intent intent = new Intent(this, TableTransferActivity.class);
                    intent.putExtra("tableData", tableData.toString());
                    startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE);

                    break;

                }

                case Discount: {

                    Intent intent = new Intent(this, DiscountActivity.class);
                    intent.putExtra("tableData", tableData.toString());
                    startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE);

                    break;

                }

            }

        } else {

            String webService = programProperties.getWebService() + "Restaurant/openTable";
            RequestQueue queue = ProgramMethods.requestQueue(OrderedActivity.this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        JSONObject jsonObjectResponse = new JSONObject(response);

                        readOpenTableData(jsonObjectResponse);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    volleyError.printStackTrace();

                    if (volleyError.getLocalizedMessage() != null) {

                        Toast.makeText(OrderedActivity.this, volleyError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(OrderedActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();

                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> header = new HashMap<>();

                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());

                    try {

                        String currDept = String.valueOf(tableData.getInt("departement"));
                        String tischnr = String.valueOf(tableData.getInt("tischnr"));

                        header.put("currDept", currDept);
                        header.put("tischnr", tischnr);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                    return header;

                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

            queue.add(stringRequest);

        }

    }

    /**
     * Compares the bill number this screen holds with the one the server returns for the table
     * before any child screen is opened.
     */
    private void readOpenTableData(JSONObject jsonObjectResponse) {

        if (jsonObjectResponse.has("response")) {

            try {

                if (Boolean.parseBoolean(jsonObjectResponse.getJSONObject("response").getString("outputOkFlag"))) {

                    // A tableData without "rechnr" counts as 0, so it matches only when the server
                    // also returns 0.
                    int LocalRechnr = tableData.has("rechnr") ? tableData.getInt("rechnr") : 0;
                    int ServerRechnr = jsonObjectResponse.getJSONObject("response").getInt("rechnr");

                    // E.g. local 57 and server 57 open the chosen screen, while local 57 and
                    // server 0 take the else branch.
                    if (LocalRechnr == ServerRechnr) {

                        switch (selectedMenuItems) {

                            case SplitBill: {

                                Intent intent = new Intent(this, SplitBillActivity.class);
                                intent.putExtra("tableData", tableData.toString());
                                startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_SPLIT_BILL_ACTIVITY_REQUEST_CODE);

                                break;

                            }

                            case TableTransfer: {

                                Intent intent = new Intent(this, TableTransferActivity.class);
                                intent.putExtra("tableData", tableData.toString());
                                startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE);

                                break;

                            }

                            case Discount: {

                                Intent intent = new Intent(this, DiscountActivity.class);
                                intent.putExtra("tableData", tableData.toString());
                                startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE);

                                break;

                            }

                        }

                    } else {

                        Toast.makeText(this, "The bill has been closed for this table. This page will be automatically closed.", Toast.LENGTH_SHORT).show();

                        // Closes this screen with "dismiss" set, like the back confirmation does,
                        // after the toast tells the user the bill was closed.
                        getIntent().putExtra("dismiss", true);
                        setResult(RESULT_CANCELED, getIntent());
                        finish();

                    }

                }

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            try {

                Toast.makeText(OrderedActivity.this, jsonObjectResponse.getString(""), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Sends a cancel of cancelQty units of one bill line together with its reason; refused
     * offline. A line without "rec-id" is caught by the outer catch and no request is sent.
     */
    private void cancelItem(JSONObject articleData, String cancelReason, int cancelQty) {

        try {

            if (programProperties.isOffline()) {

                Toast.makeText(this, "Available only on live mode", Toast.LENGTH_SHORT).show();

            } else {

                // Read before the request is built so the anonymous class can capture it as a
                // final value.
                final int recId = articleData.getInt("rec-id");

                String webService = programProperties.getWebService() + "Restaurant/cancelItem";
                RequestQueue queue = ProgramMethods.requestQueue(this);

                StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject jsonData = new JSONObject(response);

                            readCancelItemData(jsonData);

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                        if (error.getLocalizedMessage() != null) {

                            Toast.makeText(OrderedActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(OrderedActivity.this, "Fail to cancel item", Toast.LENGTH_SHORT).show();

                        }

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> header = new HashMap<>();

                        try {

                            header.put("inputUsername", programProperties.getUsername());
                            header.put("inputUserkey", programProperties.getUserkey());
                            header.put("languageCode", String.valueOf(programProperties.getLanguageNr()));
                            // Read when Volley asks for the headers, so this is tableData's
                            // "rec-id" at send time, not at the moment cancelItem was called.
                            header.put("billRecId", String.valueOf(tableData.getInt("rec-id")));
                            header.put("billLineRecId", String.valueOf(recId));
                            header.put("cancelStr", cancelReason);
                            header.put("itemQty", String.valueOf(cancelQty));
                            header.put("userInit", programProperties.getUserinit());

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }

                        return header;

                    }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

                queue.add(stringRequest);

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * On success the whole chain reloads from prepareTablePlan, so the opening time and the bill
     * lines refresh together.
     */
    private void readCancelItemData(JSONObject jsonData) {

        if (jsonData.has("response")) {

            try {

                // A response whose flag is not true gets a generic toast and no reload.
                if (Boolean.parseBoolean(jsonData.getJSONObject("response").getString("outputOkFlag"))) {

                    progressDialog.show();

                    prepareTablePlan();

                } else {

                    Toast.makeText(OrderedActivity.this, "Server response error", Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            try {

                Toast.makeText(OrderedActivity.this, jsonData.getString(""), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {

                progressDialog.dismiss();

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Offline, only tables 3 and 6 have bundled bill files and any other table shows just what
     * tableData already holds. Live, the getBill service is called with the bill number; both
     * paths end in readData.
     */
    private void loadData() {

        if (programProperties.isOffline()) {

            String fileName = null;

            try {

                if (tableData.getInt("tischnr") == 3) {

                    fileName = "getBill3.json";

                } else if (tableData.getInt("tischnr") == 6) {

                    fileName = "getBill6.json";

                }

                if (fileName != null) {

                    InputStream is = getAssets().open(fileName);

                    // available() sizes the buffer and a single read fills it; readData runs
                    // unless that read reports end of stream.
                    int size = is.available();
                    byte[] buffer = new byte[size];

                    int result = is.read(buffer);
                    is.close();

                    if (result != -1) {

                        String json = new String(buffer, "UTF-8");
                        JSONObject response = new JSONObject(json);

                        readData(response);

                    }

                } else {

                    // No file exists for this table, so the dialog is closed here because
                    // readData, which normally closes it, is not reached.
                    progressDialog.dismiss();
                    Toast.makeText(this, "Bill data only available on live mode", Toast.LENGTH_SHORT).show();

                    displayInfo();

                }

            } catch (JSONException | IOException e) {

                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            String webService = programProperties.getWebService() + "Restaurant/getBill";
            RequestQueue queue = ProgramMethods.requestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        readData(jsonObject);

                    } catch (JSONException e) {

                        progressDialog.dismiss();

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    progressDialog.dismiss();
                    error.printStackTrace();

                    if (error.getLocalizedMessage() != null) {

                        Toast.makeText(OrderedActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(OrderedActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> header = new HashMap<>();
                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());
                    // Both flags go out as the string "false".
                    header.put("doubleCurrency", Boolean.toString(false));

                    try {

                        header.put("rechnr", String.valueOf(tableData.getInt("rechnr")));

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                    // The department here comes from programProperties, not from selectedDept.
                    header.put("currDept", String.valueOf(programProperties.getDeptNum()));
                    header.put("availTHBill", Boolean.toString(false));

                    return header;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

            queue.add(stringRequest);

        }

    }

    /**
     * Takes a getBill response, from asset or server: copies the bill header into tableData,
     * updates the header views, and rebuilds the list with every row collapsed.
     */
    private void readData(JSONObject jsonObject) {

        try {

            // A missing "response" or flag throws JSONException, caught below with a toast; the
            // dialog is still dismissed at the end.
            if (Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {

                tHBillLine = jsonObject.getJSONObject("response").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");

                tHBill = jsonObject.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");

                JSONObject tHBillObject;

                // An empty "t-h-bill" leaves tableData, the header views and recidBill as they
                // were, while the line list is still rebuilt.
                if (tHBill.length() > 0) {

                    tHBillObject = tHBill.getJSONObject(0);

                    // Later requests and child screens read these keys from tableData, so they are
                    // refreshed from the server's copy of the bill.
                    tableData.put("rec-id", tHBillObject.get("rec-id"));
                    tableData.put("resnr", tHBillObject.get("resnr"));
                    tableData.put("reslinnr", tHBillObject.get("reslinnr"));
                    tableData.put("bilname", tHBillObject.get("bilname"));
                    tableData.put("tischnr", tHBillObject.get("tischnr"));
                    tableData.put("belegung", tHBillObject.get("belegung"));
                    tableData.put("saldo", tHBillObject.get("saldo"));
                    // "currRoom" sits directly under "response", not inside the bill header.
                    tableData.put("currRoom", jsonObject.getJSONObject("response").get("currRoom"));

                    displayInfo();

                    // This is the value askForBill later sends as "hbrecid".
                    recidBill = tHBillObject.getInt("rec-id");

                }

                tHBillLineDisplay = new JSONArray();

                for (int i = 0; i < tHBillLine.length(); i++) {

                    JSONObject jsonObjectTHBLD = tHBillLine.getJSONObject(i);
                    // The flag is put on the same objects held in tHBillLine; resetting it to
                    // false collapses every row after a reload.
                    jsonObjectTHBLD.put("selected", false);

                    tHBillLineDisplay.put(jsonObjectTHBLD);

                }

                // A new adapter is set on every load rather than the old one being updated.
                OrderedAdapter orderedAdapter = new OrderedAdapter(tHBillLineDisplay);
                recyclerView.setAdapter(orderedAdapter);
                orderedAdapter.notifyDataSetChanged();

            } else {

                Toast.makeText(OrderedActivity.this, "Server response error", Toast.LENGTH_SHORT).show();

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }

        // Runs after both the success and the error path, so a finished readData never leaves the
        // dialog up.
        if (progressDialog != null) {

            if (progressDialog.isShowing()) {

                progressDialog.dismiss();

            }

        }

    }

    /**
     * Loads the table plan, from the "prepareTablePlan.json" asset offline or the prepareTablePlan
     * service live, and hands it to readTablePlanData, which continues with loadData.
     */
    private void prepareTablePlan() {

        if (programProperties.isOffline()) {

            try {

                // An IO or JSON failure on this offline path is shown as a toast and loadData is
                // not called, so the chain stops here.
                InputStream is = getAssets().open("prepareTablePlan.json");

                int size = is.available();
                byte[] buffer = new byte[size];

                int result = is.read(buffer);
                is.close();

                if (result != -1) {

                    String json = new String(buffer, "UTF-8");
                    JSONObject response = new JSONObject(json);

                    readTablePlanData(response);

                }

            } catch (IOException | JSONException e) {

                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            String webService = programProperties.getWebService() + "Restaurant/prepareTablePlan";

            RequestQueue queue = ProgramMethods.requestQueue(OrderedActivity.this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        readTablePlanData(jsonObject);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    volleyError.printStackTrace();

                    if (volleyError.getLocalizedMessage() != null) {

                        Toast.makeText(OrderedActivity.this, volleyError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(OrderedActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();

                    }

                    // A failed table-plan request still loads the bill, so only the opening time
                    // is missing from the header.
                    loadData();

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> header = new HashMap<>();
                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());
                    // Sent with fixed values; the department again comes from programProperties.
                    header.put("curr-waiter", "1");
                    header.put("dept", String.valueOf(programProperties.getDeptNum()));
                    header.put("inpChecksum", "");

                    return header;

                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

            queue.add(stringRequest);

        }

    }

    /**
     * Looks up the table-plan entry for this table and copies its opening date and time into
     * tableData for displayInfo, then loads the bill.
     */
    private void readTablePlanData(JSONObject jsonObject) {

        if (jsonObject.has("response")) {

            try {

                // A response without this path throws, caught below, and the loop is skipped.
                JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONObject("tQueasy").getJSONArray("t-queasy");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject tQueasies = jsonArray.getJSONObject(i);

                    // Only entries with key 31 and a number2 equal to this table's "tischnr"
                    // count, and the first match ends the scan.
                    if (tQueasies.getInt("key") == 31) {

                        int number2 = tQueasies.getInt("number2");

                        if (tableData.getInt("tischnr") == number2) {

                            // A missing "date1" is stored as an empty string.
                            if (tQueasies.has("date1")) {

                                tableData.put("dateOpened", tQueasies.getString("date1"));

                            } else {

                                tableData.put("dateOpened", "");

                            }

                            // "number3" becomes "timeOpened", which displayInfo adds to the parsed
                            // opening date.
                            tableData.put("timeOpened", tQueasies.getInt("number3"));

                            break;

                        }

                    }

                }

            } catch (JSONException e) {

                progressDialog.dismiss();

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            try {

                Toast.makeText(OrderedActivity.this, jsonObject.getString(""), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {

                progressDialog.dismiss();

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        }

        // Reached from every branch above, including after a caught JSONException, so the bill is
        // loaded after the table plan whatever the plan response held.
        loadData();

    }

    /**
     * Asks the server to prepare the bill of recidBill and prints the returned data while the
     * printer read loop has not been stopped.
     */
    private void getAskForBill() {

        String webService = programProperties.getWebService() + "Restaurant/askForBill";

        RequestQueue queue = ProgramMethods.requestQueue(OrderedActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // Kept in a field because createBill reads dataPrintBill, not the response
                    // parameter.
                    dataPrintBill = new JSONObject(response);

                    try {

                        // stopWorker starts false, so printing is tried even when no printer was
                        // connected; sendData then shows its reconnect toast.
                        if (!stopWorker) {

                            sendData(true);

                        }

                    } catch (IOException e) {

                        e.printStackTrace();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                volleyError.printStackTrace();

                if (volleyError.getLocalizedMessage() != null) {

                    Toast.makeText(OrderedActivity.this, volleyError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(OrderedActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();

                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> header = new HashMap<>();
                header.put("inputUsername", programProperties.getUsername());
                header.put("inputUserkey", programProperties.getUserkey());
                // 0 here means readData has not yet seen a bill header.
                header.put("hbrecid", String.valueOf(recidBill));
                header.put("userInit", programProperties.getUserinit());

                return header;

            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

        queue.add(stringRequest);

    }

    /**
     * Requests the captain-order lines for this bill and prints them when the list is non-empty.
     */
    private void getDataPrintCO() {

        String webService = programProperties.getWebService() + "Restaurant/printCaptainOrder";

        RequestQueue queue = ProgramMethods.requestQueue(OrderedActivity.this);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    dataPrintCO = new JSONObject(response);

                    // An empty "co-line-list" prints nothing and shows no message.
                    if (dataPrintCO.getJSONObject("response").getJSONObject("coLineList").getJSONArray("co-line-list").length() > 0) {

                        try {

                            if (!stopWorker) {

                                sendDataCO();

                            }

                        } catch (IOException e) {

                            e.printStackTrace();

                        }

                    }

                } catch (JSONException e) {

                    progressDialog.dismiss();

                    e.printStackTrace();
                    Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                progressDialog.dismiss();

                volleyError.printStackTrace();

                if (volleyError.getLocalizedMessage() != null) {

                    Toast.makeText(OrderedActivity.this, volleyError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(OrderedActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();

                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> header = new HashMap<>();

                try {

                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());
                    // Fixed flag values sent as strings with every captain-order request.
                    header.put("closeIt", "true");
                    header.put("reprintIt", "false");
                    header.put("prOrder", "99");
                    // getString turns the numeric "rechnr" into its string form.
                    header.put("hBillRechnr", tableData.getString("rechnr"));
                    header.put("currDept", String.valueOf(programProperties.getDeptNum()));

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                return header;

            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

        queue.add(stringRequest);

    }

    /**
     * Fills the header from tableData: guest, table, the chair field from "belegung", room,
     * balance and time since opening. A JSONException is shown as a toast and leaves the fields
     * after it unchanged.
     */
    private void displayInfo() {

        try {

            // Lower-cases and then capitalises each word, e.g. "GUEST NAME" becomes "Guest Name";
            // a missing "bilname" gives an empty string and so the "- " placeholder.
            String guestName = WordUtils.capitalize((tableData.has("bilname") ? tableData.getString("bilname") : "").toLowerCase());

            if (!guestName.equals("null") && !guestName.trim().equals("")) {

                txtGuest.setText(guestName);

            } else {

                txtGuest.setText("- ");

            }

            // Both getInt calls throw when the key is missing, which skips every field after them.
            String tischnr = String.valueOf(tableData.getInt("tischnr"));
            txtTable.setText(tischnr);
            txtChair.setText(String.valueOf(tableData.getInt("belegung")));

            String currRoom;

            if (tableData.has("currRoom")) {

                currRoom = tableData.getString("currRoom");

            } else {

                currRoom = "";

            }

            // A JSON null read with getString comes back as the text "null", which this check
            // treats as no room.
            if (!currRoom.equals("null") && !currRoom.trim().equals("")) {

                txtRoom.setText(currRoom);

            } else {

                txtRoom.setText("-");

            }

            if (tableData.has("saldo")) {

                // Groups thousands and keeps up to three decimals, e.g. 1234567.5 shows as
                // "1,234,567.5" and 250000 as "250,000", using the default locale's symbols.
                String saldo = new DecimalFormat("###,###.###").format(tableData.getDouble("saldo"));
                txtAmount.setText(saldo);

            } else {

                txtAmount.setText("0");

            }

            String dateOpened = null;

            if (tableData.has("dateOpened")) {

                dateOpened = tableData.getString("dateOpened");

            }

            int timeOpened;

            if (tableData.has("timeOpened")) {

                timeOpened = tableData.getInt("timeOpened");

            } else {

                timeOpened = 0;

            }

            // The duration is shown only when both a date and a non-zero time are known; otherwise
            // txtDuration keeps "-".
            if (dateOpened != null && timeOpened != 0) {

                // timeOpened is given in seconds
                long openedMillis = ProgramMethods.dateFrom(dateOpened, "yyyy-MM-dd").getTime() + timeOpened * 1000;
                long elapsedMillis = new Date().getTime() - openedMillis;
                // Whole hours, rounded down: an elapsedMillis of 12600000 gives 3.
                long hours = elapsedMillis / 1000L / 3600L;

                // One-digit hour counts get a leading zero, so 3 becomes "03" while 12 stays "12".
                String duration = (String.valueOf(hours).length() == 1 ? "0" + String.valueOf(hours) : String.valueOf(hours)) + ":"
                        + String.format("", Long.valueOf(elapsedMillis));
                txtDuration.setText(duration);

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Asks the splitItem service to split one bill line by qty; refused offline. The response goes
     * to readSplitItemData, which reloads on success.
     */
    private void splitItem(final int recId, final int qty) {

        if (programProperties.isOffline()) {

            Toast.makeText(this, "Available only on live mode", Toast.LENGTH_SHORT).show();

        } else {

            String webService = programProperties.getWebService() + "Restaurant/splitItem";
            RequestQueue queue = ProgramMethods.requestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, webService, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        JSONObject jsonData = new JSONObject(response);

                        readSplitItemData(jsonData);

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();

                    if (error.getLocalizedMessage() != null) {

                        Toast.makeText(OrderedActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(OrderedActivity.this, "Fail to split item", Toast.LENGTH_SHORT).show();

                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> header = new HashMap<>();
                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());
                    // recId and qty arrive as final parameters; unlike cancelItem, nothing from
                    // tableData is sent.
                    header.put("recId", String.valueOf(recId));
                    header.put("splitQty", String.valueOf(qty));

                    return header;

                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

            queue.add(stringRequest);

        }

    }

    private void readSplitItemData(JSONObject jsonData) {

        if (jsonData.has("response")) {

            try {

                // Same handling as readCancelItemData: a true flag reloads from prepareTablePlan,
                // anything else gets a generic toast.
                if (Boolean.parseBoolean(jsonData.getJSONObject("response").getString("outputOkFlag"))) {

                    progressDialog.show();

                    prepareTablePlan();

                } else {

                    Toast.makeText(OrderedActivity.this, "Server response error", Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        } else {

            try {

                Toast.makeText(OrderedActivity.this, jsonData.getString(""), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Created while the activity is constructed, on the main thread, so its runnables run on the
     * main looper; runnable is replaced each time onResume schedules a check.
     */
    Handler handlerKPStatus = new Handler();
    Runnable runnable;

    /**
     * Shows tHBillLineDisplay rows with article, quantity and unit price; each row expands to
     * offer cancel and split, and its expanded state lives in the row's "selected" flag so reused
     * views show the right state.
     */
    private class OrderedAdapter extends RecyclerView.Adapter<OrderedAdapter.OrderedViewHolder> {

        private JSONArray dataList = new JSONArray();

        /**
         * Keeps the array itself, so flag changes made here are seen through tHBillLineDisplay.
         */
        OrderedAdapter(JSONArray jsonArray) {

            this.dataList = jsonArray;

        }

        @NonNull
        @Override
        public OrderedViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(OrderedActivity.this).inflate(R.layout.ordered_cell, parent, false);
            return new OrderedViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull final OrderedViewHolder holder, int position) {

            try {

                // data is captured by the click listeners below, which use this bind-time object;
                // only the expand toggle writes back through getAdapterPosition.
                final JSONObject data = dataList.getJSONObject(position);
                final int dataQty = data.getInt("");

                holder.txtArticle.setText(data.getString("bezeich"));
                holder.txtQty.setText(String.valueOf(data.getInt("")));

                DecimalFormat format = new DecimalFormat();
                format.setMaximumFractionDigits(2);
                holder.txtPrice.setText(format.format(data.getDouble("epreis")));

                // setExpanded restores the row's state when a view is reused for another position.
                holder.expandableLayout.setExpanded(data.getBoolean("selected"));

                // Rows whose quantity is zero or negative hide the toggle, so their cancel and
                // split actions cannot be opened.
                if (dataQty <= 0) {

                    holder.button.setVisibility(View.INVISIBLE);

                } else {

                    holder.button.setVisibility(View.VISIBLE);

                }

                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            // The stored flag, not the view, decides the direction: a collapsed
                            // row rotates the arrow from 0 to 180 degrees and expands, an expanded
                            // row rotates back and collapses.
                            boolean selected = data.getBoolean("selected");

                            if (selected) {

                                createRotateAnimator(holder.button, 180f, 0f).start();
                                holder.expandableLayout.collapse();

                            } else {

                                createRotateAnimator(holder.button, 0f, 180f).start();
                                holder.expandableLayout.expand();

                            }

                            // Writing the flipped flag keeps the state across rebinds.
                            dataList.getJSONObject(holder.getAdapterPosition()).put("selected", !selected);

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                });

                // A cancel needs an access check and a reason from CancelOrderActivity; the
                // request itself is sent later from onActivityResult through cancelItem.
                holder.linearLayoutCancelItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            final int dataQty = data.getInt("");

                            // Only lines with more than one unit ask how many to cancel; a line of
                            // quantity 1 goes straight on with its whole quantity.
                            if (dataQty > 1) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(OrderedActivity.this);
                                builder.setTitle("Cancel Item");
                                builder.setMessage("Enter quantity to cancel:");

                                final EditText txtQty = new EditText(OrderedActivity.this);
                                // Signed input is allowed here, so negative values reach the range
                                // check below.
                                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                txtQty.setSingleLine(true);

                                FrameLayout container = new FrameLayout(OrderedActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);

                                txtQty.setLayoutParams(params);
                                container.addView(txtQty);

                                builder.setView(container);
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Log.d(TAG, "onClick: Item Cancelation Canceled");

                                    }
                                });
                                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {

                                            // Empty or non-numeric text throws
                                            // NumberFormatException, which is only logged, and the
                                            // dialog closes without a message.
                                            int cancelQty = Integer.parseInt(txtQty.getText().toString());

                                            // The accepted range is 0 to dataQty: with dataQty 4,
                                            // values 0 to 4 go on, while 5 or -1 show "Invalid
                                            // number of qty".
                                            if (cancelQty >= 0) {

                                                if (cancelQty <= dataQty) {

                                                    // userHasAccess decides with the permissions from
                                                    // programProperties; when it returns false nothing
                                                    // is opened here.
                                                    if (ProgramMethods.userHasAccess(OrderedActivity.this, 52, 2, programProperties.getUserPermissions())) {

                                                        Intent intentCancelOrderActivity = new Intent(OrderedActivity.this, CancelOrderActivity.class);
                                                        intentCancelOrderActivity.putExtra("data", data.toString());
                                                        intentCancelOrderActivity.putExtra("cancelQty", cancelQty);
                                                        startActivityForResult(intentCancelOrderActivity, ProgramProperties.ORDERED_ACTIVITY_TO_CANCEL_ORDER_ACTIVITY_REQUEST_CODE);

                                                    }

                                                } else {

                                                    Toast.makeText(OrderedActivity.this, "Invalid number of qty", Toast.LENGTH_SHORT).show();

                                                }

                                            } else {

                                                Toast.makeText(OrderedActivity.this, "Invalid number of qty", Toast.LENGTH_SHORT).show();

                                            }

                                        } catch (NumberFormatException e) {

                                            e.printStackTrace();

                                        }

                                    }
                                });
                                builder.show();

                            } else {

                                if (ProgramMethods.userHasAccess(OrderedActivity.this, 52, 2, programProperties.getUserPermissions())) {

                                    Intent intentCancelOrderActivity = new Intent(OrderedActivity.this, CancelOrderActivity.class);
                                    intentCancelOrderActivity.putExtra("data", data.toString());
                                    intentCancelOrderActivity.putExtra("cancelQty", dataQty);
                                    startActivityForResult(intentCancelOrderActivity, ProgramProperties.ORDERED_ACTIVITY_TO_CANCEL_ORDER_ACTIVITY_REQUEST_CODE);

                                }

                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                });

                // A split needs a value of at least the line's absolute quantity and greater than
                // 1; valid values go straight to splitItem.
                holder.linearLayoutSplitItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            final int dataQty = data.getInt("");
                            System.out.println(data.getInt(""));

                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderedActivity.this);
                            builder.setTitle("Split Item");
                            builder.setMessage("Enter splitter value:");

                            final EditText txtSplit = new EditText(OrderedActivity.this);
                            txtSplit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            txtSplit.setSingleLine(true);

                            FrameLayout container = new FrameLayout(OrderedActivity.this);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);

                            txtSplit.setLayoutParams(params);
                            container.addView(txtSplit);

                            builder.setView(container);
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Log.d(TAG, "onClick: Cancel Split Button Event");

                                }
                            });
                            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The pattern allows an optional minus and 1 to 9 digits, so
                                    // empty text is rejected with a toast and parseInt below
                                    // cannot overflow.
                                    if (!txtSplit.getText().toString().matches("-?[0-9]{1,9}")) {

                                        Toast.makeText(OrderedActivity.this, "Invalid split quantity value", Toast.LENGTH_SHORT).show();

                                    } else {

                                        Integer splitQty = Integer.parseInt(txtSplit.getText().toString());

                                        // With dataQty 3, 2 is rejected while 3 and 5 are sent;
                                        // with dataQty 1, 1 fails the greater-than-1 check and 2
                                        // is sent.
                                        if (splitQty < Math.abs(dataQty)) {

                                            Toast.makeText(OrderedActivity.this, "Please insert a valid numeric value to split", Toast.LENGTH_SHORT).show();

                                        } else if (splitQty >= Math.abs(dataQty)) {

                                            if (splitQty > 1) {

                                                try {

                                                    int recId = data.getInt("rec-id");
                                                    splitItem(recId, splitQty);

                                                } catch (JSONException e) {

                                                    e.printStackTrace();
                                                    Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                                }

                                            } else {

                                                Toast.makeText(OrderedActivity.this, "Please insert a valid numeric value to split", Toast.LENGTH_SHORT).show();

                                            }

                                        }

                                    }

                                }
                            });
                            builder.show();

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }
                });

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(OrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        public int getItemCount() {

            return dataList.length();

        }

        /**
         * Quick 100 ms rotation for the expand toggle; the interpolator comes from ProgramMethods.
         */
        private ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {

            ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
            animator.setDuration(100);
            animator.setInterpolator(ProgramMethods.createInterpolator(8));

            return animator;

        }

        /**
         * Looks up the row's views once and sets their typeface, so binding only fills in values
         * and listeners.
         */
        private class OrderedViewHolder extends RecyclerView.ViewHolder {

            TextView txtQty, txtArticle, txtPrice;
            RelativeLayout button;
            ExpandableLayout expandableLayout;

            LinearLayout linearLayoutSplitItem, linearLayoutCancelItem;
            TextView textViewSplitItem, textViewCancelItem;

            OrderedViewHolder(@NonNull View itemView) {
                super(itemView);

                txtQty = itemView.findViewById(R.id.txtQty);
                txtArticle = itemView.findViewById(R.id.txtArticle);
                txtPrice = itemView.findViewById(R.id.txtPrice);
                button = itemView.findViewById(R.id.button);

                txtQty.setTypeface(EasyFonts.robotoMedium(OrderedActivity.this));
                txtArticle.setTypeface(EasyFonts.robotoMedium(OrderedActivity.this));
                txtPrice.setTypeface(EasyFonts.robotoMedium(OrderedActivity.this));

                expandableLayout = itemView.findViewById(R.id.expandableLayout);

                linearLayoutSplitItem = itemView.findViewById(R.id.linearLayoutSplitItem);
                linearLayoutCancelItem = itemView.findViewById(R.id.linearLayoutCancelItem);

                textViewSplitItem = itemView.findViewById(R.id.textViewSplitItem);
                textViewSplitItem.setTypeface(EasyFonts.robotoMedium(OrderedActivity.this));

                textViewCancelItem = itemView.findViewById(R.id.textViewCancelItem);
                textViewCancelItem.setTypeface(EasyFonts.robotoMedium(OrderedActivity.this));

            }

        }

    }

    /**
     * Asks checkKitchenPrinter about this bill and department and recolours the status button; it
     * runs once for each time onResume schedules it.
     */
    private void checkDataKPStatus() {

        RequestQueue requestQueue = ProgramMethods.requestQueue(this);

        String webService = programProperties.getWebService() + "Restaurant/checkKitchenPrinter";

        // With a null body Volley sends a plain GET and parses the reply into a JSONObject.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, webService, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    System.out.println("response : " + response.toString());

                    dataKitchenPrinter = response.getJSONObject("response").getJSONObject("tlist").getJSONArray("tlist");
                    // Reset before the scan, so a response without a pending entry turns the flag
                    // back off.
                    isKPStatusAvailable = false;

                    for (int i = 0; i < dataKitchenPrinter.length(); i++) {

                        JSONObject item = dataKitchenPrinter.getJSONObject(i);

                        // An entry is pending when either flag is false, and the first pending
                        // entry ends the scan.
                        if (!item.getBoolean("send-tprint") || !item.getBoolean("printed")) {

                            isKPStatusAvailable = true;
                            break;

                        }

                    }

                    // The first tint marks pending kitchen orders; the second is the one set in
                    // onCreate.
                    floatingActionButtonKPStatus.setBackgroundTintList(isKPStatusAvailable ? ColorStateList.valueOf(0xFFE53935) : ColorStateList.valueOf(0xFF43A047));

                } catch (JSONException e) {

                    e.printStackTrace();
                    progressDialog.dismiss();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                progressDialog.dismiss();

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> header = new HashMap<>();

                try {

                    header.put("inputUsername", programProperties.getUsername());
                    header.put("inputUserkey", programProperties.getUserkey());
                    // The bill number comes from tableData and the department from selectedDept's
                    // "num".
                    header.put("billno", String.valueOf(tableData.getInt("rechnr")));
                    header.put("pvILanguage", "1");
                    header.put("depart", String.valueOf(selectedDept.getInt("num")));

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                return header;

            }

        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        // Caching is off so every check asks the server instead of reusing an earlier reply.
        jsonObjectRequest.setShouldCache(false);

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Started in onCreate; its onStartCommand runs findBTPrinter on a new thread.
     */
    private class FindBluetoothDevice extends Service {

        /**
         * Set in onCreate and onDestroy; nothing here reads it.
         */
        private boolean isRunning = false;

        @Override
        public void onCreate() {
            super.onCreate();

            isRunning = true;

            System.out.println("Searching device..");

        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    findBTPrinter();
                    System.out.println("Searching device..");

                }
            });
            thread.start();

            // START_STICKY asks Android to recreate the service after it is killed; the direct
            // call in onCreate ignores this value.
            return START_STICKY;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            isRunning = false;

            System.out.println("Stop searching device..");

        }

        /**
         * No binding is offered.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

    }

    /**
     * Runs on the search thread: lists the bonded devices, then reconnects the device stored under
     * "printer_connected" and saves it again once connected. Any exception, such as a null default
     * adapter on a device without Bluetooth, ends in a logged catch.
     */
    private void findBTPrinter() {

        try {

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The enable request is fired without waiting for its result; request code 0 is not
            // handled in onActivityResult, and the bonded list is read right away.
            if (!mBluetoothAdapter.isEnabled()) {

                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);

            }

            // With no bonded devices dataDeviceList keeps whatever it held before.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {

                dataDeviceList = new JSONArray();

                int i = 0;
                for (BluetoothDevice device : pairedDevices) {

                    JSONObject deviceData = new JSONObject();
                    deviceData.put("device_name", device.getName());
                    deviceData.put("device_address", device.getAddress());
                    deviceData.put("device_type", device.getType());
                    // The object stored under "device" is the BluetoothDevice; when the record is
                    // saved as a string this entry becomes that object's text form.
                    deviceData.put("device", device);

                    deviceData.put("device_status_open", false);

                    // i counts from 0, so entries land at 0, 1, 2 and so on in iteration order.
                    dataDeviceList.put(i, deviceData);
                    i++;

                }

            }

            try {

                // "{}" is the default when nothing is stored; it fails the has() check below and
                // no connection is tried.
                JSONObject deviceConnected = new JSONObject(Objects.requireNonNull(sharedPreferences.getString("printer_connected", "{}")));

                if (deviceConnected.has("device_address") && deviceConnected.has("device")) {

                    int selectedIndex = -1;

                    // Matches by address; if no device matches, selectedIndex stays -1,
                    // getJSONObject(-1) below throws JSONException and no connection is attempted.
                    for (int i = 0; i < dataDeviceList.length(); i++) {

                        JSONObject deviceData = dataDeviceList.getJSONObject(i);

                        if (deviceData.getString("device_address").equals(deviceConnected.getString("device_address"))) {

                            selectedIndex = i;
                            break;

                        }

                    }

                    try {

                        // An existing connection is closed and the stored printer cleared before
                        // reconnecting; the record is saved again only if the new connect
                        // succeeds.
                        if (mOutputStream != null) {

                            closeBTPrinter();

                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", "{}");
                            editor.apply();

                        }

                        JSONObject deviceData = dataDeviceList.getJSONObject(selectedIndex);
                        mDevice = (BluetoothDevice) deviceData.get("device");

                        try {

                            mSocket = null;
                            String uuid = "";
                            UUID applicationUUID = UUID.fromString(uuid);
                            mSocket = mDevice.createRfcommSocketToServiceRecord(applicationUUID);

                            // connect() blocks until the link is made or fails, which is why this
                            // runs off the main thread; a failure is logged by the catch below.
                            mSocket.connect();

                            mOutputStream = mSocket.getOutputStream();
                            mInputStream = mSocket.getInputStream();

                            // The read loop starts only after both streams exist.
                            beginListenForData();

                            // this.selectedIndex is the field; the local of the same name is the
                            // match found above.
                            this.selectedIndex = selectedIndex;
                            deviceData.put("device_status_open", true);

                            dataDeviceList.put(selectedIndex, deviceData);

                            // Saving the record with "device_status_open" true lets a later start
                            // reconnect to the same address.
                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", deviceData.toString());
                            editor.apply();

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

            } catch (JSONException e) {

                e.printStackTrace();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Starts a worker thread that polls the printer's input stream and splits incoming bytes into
     * newline-terminated lines.
     */
    private void beginListenForData() {

        try {

            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Reset so a new connection starts with an empty line buffer and a running loop.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            Thread workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends on interrupt, on stopWorker set by closeBTPrinter, or after an
                    // IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            // available() is polled, so the loop keeps spinning while no bytes
                            // arrive.
                            int bytesAvailable = mInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];

                                    // On a newline the bytes gathered so far are copied out and
                                    // decoded as US-ASCII, and the position is reset; the newline
                                    // itself is not stored.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                    } else {

                                        // Every other byte is appended; readBuffer holds 1024
                                        // bytes per line.
                                        readBuffer[readBufferPosition++] = b;

                                    }

                                }

                            }

                        } catch (IOException ex) {

                            // A read error stops the loop.
                            stopWorker = true;

                        }

                    }

                }

            });

            workerThread.start();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Builds the bill text with createBill and writes it to the printer socket after a one-second
     * pause; failures show a toast asking to reconnect the printer in Printer Setting.
     */
    void sendData(boolean isBill) throws IOException {

        try {

            // A null or broken mSocket raises here; the stream is cleared and a toast shown, but
            // the method goes on, and the second block repeats the lookup and handles the same
            // failure in its own catch.
            mOutputStream = mSocket.getOutputStream();

        } catch (IOException | NullPointerException e) {

            e.printStackTrace();

            Toast.makeText(this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_SHORT).show();

            mOutputStream = null;

        }

        try {

            try {

                // The pause blocks the calling thread; both callers are Volley response listeners.
                Thread.sleep(1000);

            } catch (InterruptedException e) {

                e.printStackTrace();

            }

            // The stream is fetched from mSocket again after the pause.
            mOutputStream = mSocket.getOutputStream();
            String msg = createBill();

            System.out.println("PRINT RESULT : " + "\n" + msg);

            mOutputStream.write(new byte[]{});
            mOutputStream.write(msg.getBytes());
            // getBytes() uses the platform default charset, and flush pushes the text out to the
            // printer.
            mOutputStream.flush();

        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Same as sendData for the captain order, except that it returns as soon as the first stream
     * lookup fails.
     */
    void sendDataCO() throws IOException {

        try {

            mOutputStream = mSocket.getOutputStream();

        } catch (IOException | NullPointerException e) {

            e.printStackTrace();

            Toast.makeText(this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_LONG).show();

            return;

        }

        try {

            try {

                Thread.sleep(1000);

            } catch (InterruptedException e) {

                e.printStackTrace();

            }

            // Fetched again after the pause, as in sendData.
            mOutputStream = mSocket.getOutputStream();
            String msg = createBillCO();

            System.out.println("PRINT RESULT : " + "\n" + msg);

            mOutputStream.write(new byte[]{});
            mOutputStream.write(msg.getBytes());
            mOutputStream.flush();

        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(this, "An error occur when print data, please connect / reconnect device in Printer Setting", Toast.LENGTH_LONG).show();

        }

    }

    // close the connection to bluetooth printer.
    void closeBTPrinter() {

        // Sets stopWorker first so the read loop exits, then closes output, input and socket in
        // that order.
        try {

            stopWorker = true;

            // When mOutputStream is null, this close throws NullPointerException, the catch logs
            // it, and the lines after it are skipped.
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();

            // Nulling the fields lets findBTPrinter see that no stream is open.
            mOutputStream = null;
            mInputStream = null;
            mSocket = null;

            System.out.println("Bluetooth Closed");

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Formats the askForBill response as a receipt 32 characters wide: header lines, one line per
     * article, then subtotal, service, tax and total.
     */
    String createBill() {

        // Returned unchanged, one line of 32 spaces, when dataPrintBill is null or lacks the
        // header or detail arrays; a failure after the builder is replaced returns the text built
        // so far.
        StringBuilder textAlignLeft = new StringBuilder("                                ");

        try {

            JSONArray jsonArrayHeaderBill = dataPrintBill.getJSONObject("response").getJSONObject("headerBill").getJSONArray("header-bill");
            JSONObject jsonObjectHeaderBill = jsonArrayHeaderBill.getJSONObject(0);

            JSONArray jsonArray = dataPrintBill.getJSONObject("response").getJSONObject("detailBill").getJSONArray("detail-bill");

            textAlignLeft = new StringBuilder();

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.insert(0, jsonObjectHeaderBill.getString("bill-date"));
            stringBuilder.insert(stringBuilder.length(), " ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString("bill-time"));
            stringBuilder.insert(stringBuilder.length(), " ");
            stringBuilder.insert(stringBuilder.length(), "Bill No ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString("bill-no"));

            // Each header line goes through checkLengthChar32, the 32-column helper, before it is
            // appended.
            String dateTime = ProgramMethods.checkLengthChar32(stringBuilder.toString());

            textAlignLeft.insert(textAlignLeft.length(), dateTime);
            textAlignLeft.insert(textAlignLeft.length(), "\n\n");

            stringBuilder = new StringBuilder();
            stringBuilder.insert(0, jsonObjectHeaderBill.getString("outlet-name"));

            String outletName = ProgramMethods.checkLengthChar32(stringBuilder.toString());
            textAlignLeft.insert(textAlignLeft.length(), outletName);
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            stringBuilder = new StringBuilder();
            stringBuilder.insert(0, "Table ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString("table-no"));
            stringBuilder.insert(stringBuilder.length(), " ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString(""));
            stringBuilder.insert(stringBuilder.length(), " ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString("user-init"));

            String userInit = ProgramMethods.checkLengthChar32(stringBuilder.toString());
            textAlignLeft.insert(textAlignLeft.length(), userInit);
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            stringBuilder = new StringBuilder();
            stringBuilder.insert(0, "Guest ");
            stringBuilder.insert(stringBuilder.length(), jsonObjectHeaderBill.getString("guest-name"));

            String guestInfo = ProgramMethods.checkLengthChar32(stringBuilder.toString());
            textAlignLeft.insert(textAlignLeft.length(), guestInfo);
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            stringBuilder = new StringBuilder();

            stringBuilder.insert(0, jsonObjectHeaderBill.getString("guest-info"));
            guestInfo = ProgramMethods.checkLengthChar32(stringBuilder.toString());
            textAlignLeft.insert(textAlignLeft.length(), guestInfo);

            textAlignLeft.insert(textAlignLeft.length(), "\n\n");

            for (int i = 0; i < jsonArray.length(); i++) {

                String articleQty = jsonArray.getJSONObject(i).getString("article-qty");
                String articleName = jsonArray.getJSONObject(i).getString("article-name");
                String articlePrice = jsonArray.getJSONObject(i).getString("article-price");

                stringBuilder = new StringBuilder();

                stringBuilder.insert(0, articleQty);
                // One-character quantities get two spaces and longer ones one, so the name starts
                // in column 3 for quantities of one or two characters, e.g. "2  " and "12 ".
                stringBuilder.insert(stringBuilder.length(), articleQty.length() == 1 ? "  " : " ");
                stringBuilder.insert(stringBuilder.length(), ProgramMethods.checkLengthChar(articleName, 15));

                String textLeft = stringBuilder.toString();

                stringBuilder = new StringBuilder();
                // insertToEndChar places the price after the left text on the same line.
                stringBuilder.insert(0, ProgramMethods.insertToEndChar(textLeft, articlePrice));
                stringBuilder.insert(stringBuilder.length(), "\n");

                textAlignLeft.insert(textAlignLeft.length(), stringBuilder.toString());

            }

            // Stays true only when every quantity string has one character; "10" or "-1" makes it
            // false.
            boolean quantLessThanTen = true;

            for (int i = 0; i < jsonArray.length(); i++) {

                String articleQty = jsonArray.getJSONObject(i).getString("article-qty");

                if (articleQty.length() > 1) {

                    quantLessThanTen = false;
                    break;

                }

            }

            // Totals labels get two leading spaces, or three when any quantity is longer, e.g. "
            // Subtotal" or "   Subtotal".
            String txtSubtotal = quantLessThanTen ? "  Subtotal" : "   Subtotal";
            textAlignLeft.insert(textAlignLeft.length(), ProgramMethods.insertToEndChar(txtSubtotal, jsonObjectHeaderBill.getString("subtotal")));
            textAlignLeft.insert(textAlignLeft.length(), "\n\n");

            txtSubtotal = quantLessThanTen ? "  SERVICE CHARGE" : "   SERVICE CHARGE";

            stringBuilder = new StringBuilder();
            textAlignLeft.insert(textAlignLeft.length(), ProgramMethods.insertToEndChar(txtSubtotal, jsonObjectHeaderBill.getString("service")));
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            txtSubtotal = quantLessThanTen ? "  GOVERNMENT TAX" : "   GOVERNMENT TAX";
            textAlignLeft.insert(textAlignLeft.length(), ProgramMethods.insertToEndChar(txtSubtotal, jsonObjectHeaderBill.getString("")));
            textAlignLeft.insert(textAlignLeft.length(), "\n");
            // leftPad of "-" to 32 with "-" yields a rule of 32 dashes, the receipt width.
            textAlignLeft.insert(textAlignLeft.length(), StringUtils.leftPad("-", 32, "-"));
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            txtSubtotal = quantLessThanTen ? "  TOTAL" : "   TOTAL";
            textAlignLeft.insert(textAlignLeft.length(), ProgramMethods.insertToEndChar(txtSubtotal, jsonObjectHeaderBill.getString("grandtotal")));
            // Four newlines end the receipt after the total.
            textAlignLeft.insert(textAlignLeft.length(), "\n\n\n\n");

        } catch (JSONException | NullPointerException e) {

            e.printStackTrace();

        }

        return textAlignLeft.toString();

    }

    /**
     * Formats the captain order from tableData and dataPrintCO: a table line, a guest line, a
     * 32-dash rule and one line per "co-line-list" entry.
     */
    String createBillCO() {

        // Same fallback as createBill: 32 spaces when dataPrintCO is null or lacks the list.
        StringBuilder textAlignLeft = new StringBuilder("                                ");

        try {

            // Reads the current tableData, so a transfer or reload done earlier shows on the
            // print.
            JSONObject jsonObject = this.tableData;

            JSONArray jsonArray = dataPrintCO.getJSONObject("response").getJSONObject("coLineList").getJSONArray("co-line-list");

            textAlignLeft = new StringBuilder();

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.insert(0, "Table ");
            stringBuilder.insert(stringBuilder.length(), jsonObject.getString("tischnr"));
            stringBuilder.insert(stringBuilder.length(), "");
            stringBuilder.insert(stringBuilder.length(), jsonObject.getString("belegung"));

            String coTableNo = ProgramMethods.checkLengthChar32(stringBuilder.toString());

            textAlignLeft.insert(textAlignLeft.length(), coTableNo);
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            stringBuilder = new StringBuilder();
            stringBuilder.insert(0, "Guest ");
            // optString gives an empty name when "bilname" is missing, where getString would
            // throw.
            stringBuilder.insert(stringBuilder.length(), jsonObject.optString("bilname"));

            String guestInfo = ProgramMethods.checkLengthChar32(stringBuilder.toString());

            textAlignLeft.insert(textAlignLeft.length(), guestInfo);
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            textAlignLeft.insert(textAlignLeft.length(), StringUtils.leftPad("-", 32, "-"));
            textAlignLeft.insert(textAlignLeft.length(), "\n");

            for (int i = 0; i < jsonArray.length(); i++) {

                final String articleNumber = jsonArray.getJSONObject(i).getString("");
                final String articleName = jsonArray.getJSONObject(i).getString("");

                stringBuilder = new StringBuilder();

                stringBuilder.insert(0, articleNumber);
                // Same column rule as the bill lines, with the second value passed through
                // checkLengthChar with a limit of 70.
                stringBuilder.insert(stringBuilder.length(), articleNumber.length() == 1 ? "  " : " ");
                stringBuilder.insert(stringBuilder.length(), ProgramMethods.checkLengthChar(articleName, 70));
                stringBuilder.insert(stringBuilder.length(), "\n");

                textAlignLeft.insert(textAlignLeft.length(), stringBuilder.toString());

            }

            textAlignLeft.insert(textAlignLeft.length(), "\n\n\n\n");

        } catch (JSONException | NullPointerException e) {

            e.printStackTrace();

        }

        return textAlignLeft.toString();

    }

}

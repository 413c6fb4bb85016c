/*
 * Runs the tablet order screen for one table: it lists the bill's posted lines, a category and
 * article picker, pending new lines and a quantity keypad, and sends each change to the restaurant
 * web service as a Volley request. onCreate takes the table, department and open-table JSON from
 * the intent, onPostCreate loads the bill and articles, and each reply goes to a read method that
 * updates tableData, the shared arrays and the adapters. Posting, split bill, transfer and
 * discount first pass through openTable, whose reply confirms the bill before readOpenTableData
 * acts on an intent flag. Bill and captain-order text is written to a Bluetooth printer socket.
 */
package seldefen.com.vhpordertaker.tablet.table;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.adapter.recyclerview.AdapterRecyclerviewCustomInstructions;
import seldefen.com.vhpordertaker.adapter.recyclerview.AdapterRecyclerviewText;
import seldefen.com.vhpordertaker.ordered.DiscountActivity;
import seldefen.com.vhpordertaker.ordered.KitchenPrinterStatusActivity;
import seldefen.com.vhpordertaker.ordered.TableTransferActivity;

/**
 * All screen state lives in fields shared by the listeners and the reply handlers. Arrays are
 * swapped wholesale on reload while list entries are edited in place, and each adapter asks its
 * listener for counts and rows on every redraw, so assigning a new array to a field and calling
 * notifyDataSetChanged is all a redraw needs.
 */
public class MenuActivity extends AppCompatActivity {

    //Data Declaration
    private Intent intentService;
    /**
     * The ordered list's spinner is driven by getBill; the category and article spinners are both
     * driven by getArticle, because one reply fills both lists.
     */
    private SwipeRefreshLayout refreshLayoutOrdered, refreshLayoutCategory, refreshLayoutArticle;
    /**
     * dataNewOrder holds lines picked but not yet posted; dataOrdered holds the lines of the last
     * getBill; filteredDataArticle is what the article list shows and shares its objects with
     * dataArticle; dataSplitBill is the prepareSplitBill result, with dataSplitBillMaster and
     * dataSplitBillSplit as filtered views over those same objects; selectedCustomInstruction is
     * the working instruction selection shared by the edit popup and the instruction dialog.
     */
    private JSONArray dataNewOrder = new JSONArray(), dataOrdered = new JSONArray(), dataCategory = new JSONArray(),
            filteredDataCategory = new JSONArray(), dataArticle = new JSONArray(), filteredDataArticle = new JSONArray(),
            reqList = new JSONArray(), displayReqList = new JSONArray(),
            selectedCustomInstruction = new JSONArray(), dataDeviceList = new JSONArray(),
            dataKitchenPrinter = new JSONArray(), dataCancelReason = new JSONArray(),
            dataSplitBillMaster = new JSONArray(), dataSplitBillSplit = new JSONArray(),
            dataSplitBill = new JSONArray();
    /**
     * tableData starts as the intent extra and is overwritten key by key by readDataBill and
     * readOpenTableData, so later request headers carry the latest bill values; openTableData is
     * read only for the room in displayInfo; selectedCancelReason is the cancel dialog's current
     * choice and is empty when nothing is chosen.
     */
    private JSONObject selectedCancelReason = new JSONObject(), tableData = new JSONObject(), selectedDept = new JSONObject(),
            openTableData = new JSONObject(), dataPrintBill = new JSONObject(), responsePostData = new JSONObject();
    private TextView textViewGuestName, textViewTable, textViewPax, textViewRoom, textViewTime, textViewBalance, textViewConfirmOrder,
            textViewCalQTY;
    private ImageView imageViewSplitBill, imageViewTableTransfer, imageViewDiscount, imageViewPrintBill,
            imageViewPrintCO, imageViewCheckKPStatus;
    private Button buttonCal0, buttonCal1, buttonCal2, buttonCal3, buttonCal4, buttonCal5, buttonCal6, buttonCal7,
            buttonCal8, buttonCal9, buttonCalPlusMinus, buttonCalB, buttonCalC;
    /**
     * The four adapters share one class; judging by the listener's count and bind callbacks, their
     * rows and sizes come from the listener and the activity's arrays rather than from data kept
     * in the adapter.
     */
    private AdapterRecyclerviewText adapterRecyclerviewNewOrder, adapterRecyclerviewOrdered, adapterRecyclerviewCategory,
            adapterRecyclerviewArticle;
    private ProgramProperties programProperties;
    /**
     * One blocking progress dialog is reused by openTable, postItems, splitItem and cancelItem;
     * the matching read methods or error handlers dismiss it.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferencesDevice;
    /**
     * stringBuilderCalQTY is the keypad's working text and qty its committed copy; when no
     * quantity has been typed, every add-item path turns that into quantity 1, and both are reset
     * together after a line is added.
     */
    private StringBuilder stringBuilderCalQTY = new StringBuilder();
    /**
     * miscPassword is set by readDataArticle from the article reply and stays null until that
     * reply has been read; the misc-article dialogs compare it, upper-cased, with the sha1 of the
     * typed password.
     */
    private String qty = "", miscPassword;
    /**
     * indexCategory -1 means no category is highlighted. idCustomInstruction is lowered before
     * each custom instruction is made, so ids run 9998, 9997 and downward for the life of the
     * activity and never repeat within it.
     */
    private int indexCategory = -1, idCustomInstruction = 9999;
    private Dialog dialogSplitBill;
    /**
     * mDevice, the two streams and mSocket below describe the single printer connection opened by
     * findBTPrinter; closeBTPrinter closes and clears them.
     */
    private BluetoothDevice mDevice;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * handlerCheckKPStatus is set only by the delayed runnable posted in onResume and cleared in
     * onStop and onUserLeaveHint.
     */
    private boolean isKPStatusAvailable = false, handlerCheckKPStatus = false;
    /**
     * readBufferPosition counts the bytes of the current incoming printer line held in readBuffer;
     * beginListenForData resets both before its thread starts.
     */
    private int readBufferPosition;
    private byte[] readBuffer;
    /**
     * volatile because the reader thread loops on it while the main thread sets it in
     * closeBTPrinter and reads it before printing.
     */
    private volatile boolean stopWorker;
    /**
     * The last printCaptainOrder reply; createBillCO reads it, so it has to be assigned before
     * sendDataCO runs, as getDataPrintCO does.
     */
    private JSONObject dataPrintCO;

    private BluetoothSocket mSocket;
    /**
     * An instance of the inner service built by the activity itself, used only to call
     * onStartCommand directly.
     */
    private FindBluetoothDevice findBluetoothDevice;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread's looper.
     */
    private Handler handlerKPStatus = new Handler();
    /**
     * Kept in a field so the lifecycle methods can remove the same runnable they posted.
     */
    private Runnable runnable;

    /**
     * Passed through openTable to readOpenTableData to choose what follows a confirmed bill; they
     * are not activity request codes.
     */
    private final static int INTENT_FLAG_POSTING_ITEM = 1,
            INTENT_FLAG_SPLIT_BILL = 2,
            INTENT_FLAG_TABLE_TRANSFER = 3,
            INTENT_FLAG_DISCOUNT = 4;

    /**
     * Views and adapters are all set up before displayInfo at the end reads tableData into them;
     * the network loads wait for onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablet_activity_menu);
        // Every request takes its web service base, username, userkey, department and permissions
        // from this object, built over the orderTakerPref preferences.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", MODE_PRIVATE));
        // Indeterminate, so it shows only a spinner and the message, never a percentage.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        // findBTPrinter reads and writes the last connected printer under printer_connected in
        // this separate preference file.
        sharedPreferencesDevice = getSharedPreferences("orderTakerDevicePref", MODE_PRIVATE);
        //Get data from previous activity
        try {
            // Each extra is a JSON string. A missing extra makes requireNonNull throw
            // NullPointerException, which this JSONException catch does not handle; malformed JSON
            // stops at that extra and leaves it and the ones after it as the empty objects from
            // their field declarations.
            tableData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("tableData")));
            selectedDept = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("selectedDept")));
            openTableData = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("openTable")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so that the up arrow leads to onSupportNavigateUp.
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.title);
        title.setText(String.format("", selectedDept.optString("depart", ""), tableData.optString("rechnr", "")));
        //Init recyclerview
        RecyclerView recyclerViewNewOrder = findViewById(R.id.recyclerview_new_order);
        RecyclerView recyclerViewOrdered = findViewById(R.id.recyclerview_ordered);
        RecyclerView recyclerViewCategory = findViewById(R.id.recyclerview_category);
        RecyclerView recyclerViewArticle = findViewById(R.id.recyclerview_article);

        //Init Calculator
        buttonCal0 = findViewById(R.id.button_calculator_0);
        buttonCal1 = findViewById(R.id.button_calculator_1);
        buttonCal2 = findViewById(R.id.button_calculator_2);
        buttonCal3 = findViewById(R.id.button_calculator_3);
        buttonCal4 = findViewById(R.id.button_calculator_4);
        buttonCal5 = findViewById(R.id.button_calculator_5);
        buttonCal6 = findViewById(R.id.button_calculator_6);
        buttonCal7 = findViewById(R.id.button_calculator_7);
        buttonCal8 = findViewById(R.id.button_calculator_8);
        buttonCal9 = findViewById(R.id.button_calculator_9);
        buttonCalPlusMinus = findViewById(R.id.button_calculator_plus_min);
        buttonCalB = findViewById(R.id.button_calculator_b);
        buttonCalC = findViewById(R.id.button_calculator_c);
        textViewCalQTY = findViewById(R.id.textview_calculator_qty);
        // All thirteen keypad buttons share one listener that tells them apart by identity.
        buttonCal0.setOnClickListener(onClickListenerCalculator);
        buttonCal1.setOnClickListener(onClickListenerCalculator);
        buttonCal2.setOnClickListener(onClickListenerCalculator);
        buttonCal3.setOnClickListener(onClickListenerCalculator);
        buttonCal4.setOnClickListener(onClickListenerCalculator);
        buttonCal5.setOnClickListener(onClickListenerCalculator);
        buttonCal6.setOnClickListener(onClickListenerCalculator);
        buttonCal7.setOnClickListener(onClickListenerCalculator);
        buttonCal8.setOnClickListener(onClickListenerCalculator);
        buttonCal9.setOnClickListener(onClickListenerCalculator);
        buttonCalPlusMinus.setOnClickListener(onClickListenerCalculator);
        buttonCalB.setOnClickListener(onClickListenerCalculator);
        buttonCalC.setOnClickListener(onClickListenerCalculator);

        //Bottom Action Bar
        imageViewSplitBill = findViewById(R.id.imageview_menu_split_bill);
        imageViewTableTransfer = findViewById(R.id.imageview_menu_table_transfer);
        imageViewDiscount = findViewById(R.id.imageview_menu_discount);
        imageViewPrintBill = findViewById(R.id.imageview_menu_print_bill);
        imageViewPrintCO = findViewById(R.id.imageview_menu_print_co);
        imageViewCheckKPStatus = findViewById(R.id.imageview_check_kp_status);

        refreshLayoutOrdered = findViewById(R.id.swiperefresh_ordered);
        refreshLayoutCategory = findViewById(R.id.swiperefresh_category);
        refreshLayoutArticle = findViewById(R.id.swiperefresh_article);

        textViewGuestName = findViewById(R.id.textview_info_guestname);
        textViewTable = findViewById(R.id.textview_info_table);
        textViewPax = findViewById(R.id.textview_info_pax);
        textViewRoom = findViewById(R.id.textview_info_room);
        textViewTime = findViewById(R.id.textview_time);
        textViewBalance = findViewById(R.id.textview_balance);
        textViewConfirmOrder = findViewById(R.id.textview_confirm_order);
        //Set layout, adapter, and data to each recyclerview
        recyclerViewNewOrder.setHasFixedSize(true);
        // Each list gets a fixed-size linear layout and its own adapter instance; the listener
        // below tells the lists apart by the RecyclerView it is handed.
        recyclerViewNewOrder.setLayoutManager(new LinearLayoutManager(this));
        adapterRecyclerviewNewOrder = new AdapterRecyclerviewText(recyclerViewNewOrder);
        recyclerViewNewOrder.setAdapter(adapterRecyclerviewNewOrder);

        recyclerViewOrdered.setHasFixedSize(true);
        recyclerViewOrdered.setLayoutManager(new LinearLayoutManager(this));
        adapterRecyclerviewOrdered = new AdapterRecyclerviewText(recyclerViewOrdered);
        recyclerViewOrdered.setAdapter(adapterRecyclerviewOrdered);

        recyclerViewCategory.setHasFixedSize(true);
        recyclerViewCategory.setLayoutManager(new LinearLayoutManager(this));
        adapterRecyclerviewCategory = new AdapterRecyclerviewText(recyclerViewCategory);
        recyclerViewCategory.setAdapter(adapterRecyclerviewCategory);

        recyclerViewArticle.setHasFixedSize(true);
        recyclerViewArticle.setLayoutManager(new LinearLayoutManager(this));
        adapterRecyclerviewArticle = new AdapterRecyclerviewText(recyclerViewArticle);
        recyclerViewArticle.setAdapter(adapterRecyclerviewArticle);

        //Recyclerview on item clicked listener
        AdapterRecyclerviewText.OnRecyclerViewListener onRecyclerViewListener = new AdapterRecyclerviewText.OnRecyclerViewListener() {

            // The listener supplies click, count and bind behaviour for each list it is attached
            // to by comparing the RecyclerView argument with the four local views; for counting,
            // any view not matched earlier falls through to filteredDataArticle.
            @Override
            public void OnRecyclerViewItemClicked(RecyclerView recyclerView,
                                                  AdapterRecyclerviewText.Holder holder, int position) {
                // A tapped pending line opens an edit popup under its row. The popup works on the
                // very JSONObject held in dataNewOrder, and writes quantity and remarks into it
                // only when Save is pressed.
                if (recyclerView == recyclerViewNewOrder) {
                    try {
                        JSONObject object = dataNewOrder.getJSONObject(position);
                        //Init popup menu options
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = layoutInflater.inflate(R.layout.popup_menu_options_new_order, null);
                        PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        popupWindow.setBackgroundDrawable(getDrawable(R.drawable.ic_arrow_back_white));
                        // Set an elevation value for popup window
                        popupWindow.setElevation(10);
                        // Focusable so the quantity EditText inside the popup can receive keyboard
                        // input.
                        popupWindow.setFocusable(true);
                        //Init popup layout view
                        TextView textViewTitle = view.findViewById(R.id.title), textViewPrice = view.findViewById(R.id.textview_dialog_price),
                                textViewRemark = view.findViewById(R.id.textview_dialog_remark);
                        ImageView imageViewPlusMin = view.findViewById(R.id.imageview_dialog_plus_min);
                        EditText editTextQty = view.findViewById(R.id.edittext_dialog_qty);
                        Button buttonMin = view.findViewById(R.id.button_dialog_min), buttonPlus = view.findViewById(R.id.button_dialog_plus),
                                buttonCancel = view.findViewById(R.id.button_dialog_cancel_order), buttonSave = view.findViewById(R.id.button_dialog_save_changes);
                        LinearLayout linearLayoutRemark = view.findViewById(R.id.linearlayout_dialog_remark);
                        //Set popup layout view
                        textViewTitle.setText(object.getString("bezeich"));
                        editTextQty.setText(object.getString("qty"));
                        // The price is shown from epreis1 through formatAmount.
                        textViewPrice.setText(String.format("ITEM PRICE : %s", ProgramMethods.formatAmount(object.getDouble("epreis1"), ",", "")));
                        try {
                            // Loads the line's saved instructions into the shared
                            // selectedCustomInstruction so the instruction dialog starts from
                            // them; if parsing fails the previous selection remains.
                            selectedCustomInstruction = new JSONArray(object.getString("custom_remark"));
                            StringBuilder stringBuilder = new StringBuilder();
                            // Names are separated by a comma and a space, with no separator after
                            // the last name.
                            for (int x = 0; x < selectedCustomInstruction.length(); x++) {
                                stringBuilder.append(selectedCustomInstruction.getJSONObject(x).getString("bezeich"));
                                if (x == selectedCustomInstruction.length() - 1) {
                                    stringBuilder.append("");
                                } else {
                                    stringBuilder.append(", ");
                                }
                            }
                            textViewRemark.setText(stringBuilder.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //Popup event listener
                        View.OnClickListener onClickListener = v -> {
                            // The three quantity controls do nothing while the box is blank, which
                            // keeps Integer.parseInt away from empty text.
                            if ((v == buttonMin || v == buttonPlus || v == imageViewPlusMin) && editTextQty.getText().toString().trim().equals("")) {
                                return;
                            }
                            // Minus stops at 1 and leaves a negative value unchanged, plus has no
                            // upper bound, and the sign control negates, so 3 becomes -3 and -3
                            // becomes 3.
                            if (v == buttonMin) {
                                int qty = Integer.parseInt(editTextQty.getText().toString());
                                if (qty > 1) {
                                    editTextQty.setText(String.valueOf(qty - 1));
                                }
                            } else if (v == buttonPlus) {
                                int qty = Integer.parseInt(editTextQty.getText().toString());
                                editTextQty.setText(String.valueOf(qty + 1));
                            } else if (v == imageViewPlusMin) {
                                int qty = Integer.parseInt(editTextQty.getText().toString()) * -1;
                                editTextQty.setText(String.valueOf(qty));
                            } else if (v == buttonCancel) {
                                // Cancel removes the pending line by the position captured when
                                // the popup opened, and hides Confirm Order once no pending line
                                // is left.
                                dataNewOrder.remove(position);
                                popupWindow.dismiss();
                                adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                if (dataNewOrder.length() == 0) {
                                    textViewConfirmOrder.setVisibility(View.GONE);
                                }
                            } else if (v == buttonSave) {
                                // Save stores the quantity as an int and the selection as its JSON
                                // text, puts the object back at its position and empties
                                // selectedCustomInstruction for the next popup; a blank box makes
                                // Save do nothing and leaves the popup open.
                                try {
                                    if (!editTextQty.getText().toString().trim().equals("")) {
                                        object.put("qty", Integer.parseInt(editTextQty.getText().toString()));
                                        object.put("custom_remark", selectedCustomInstruction.toString());
                                        dataNewOrder.put(position, object);
                                        popupWindow.dismiss();
                                        adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                        selectedCustomInstruction = new JSONArray();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (v == linearLayoutRemark) {
                                // Remark opens the instruction dialog, which edits
                                // selectedCustomInstruction in place; its dismiss listener only
                                // refreshes the remark text shown here, and the line itself
                                // changes when Save is pressed.
                                showPopUpOrderInstructions((dialog) -> {
                                    try {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int x = 0; x < selectedCustomInstruction.length(); x++) {
                                            stringBuilder.append(selectedCustomInstruction.getJSONObject(x).getString("bezeich"));
                                            if (x == selectedCustomInstruction.length() - 1) {
                                                stringBuilder.append("");
                                            } else {
                                                stringBuilder.append(", ");
                                            }
                                        }
                                        textViewRemark.setText(stringBuilder.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        };

                        //Set click listener
                        buttonMin.setOnClickListener(onClickListener);
                        buttonPlus.setOnClickListener(onClickListener);
                        buttonCancel.setOnClickListener(onClickListener);
                        buttonSave.setOnClickListener(onClickListener);
                        imageViewPlusMin.setOnClickListener(onClickListener);
                        linearLayoutRemark.setOnClickListener(onClickListener);
                        // The popup is anchored under the row's subtitle view.
                        popupWindow.showAsDropDown(holder.textViewSubtitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewCategory) {
                    try {
                        // The category branch remembers the position for highlighting and rebuilds
                        // filteredDataArticle from dataArticle with filterArray, using an integer
                        // read from the category; both lists are redrawn so the old highlight is
                        // cleared.
                        indexCategory = position;
                        int id = filteredDataCategory.getJSONObject(indexCategory).getInt("");
                        filteredDataArticle = ProgramMethods.filterArray(dataArticle, "", String.valueOf(id), true);
                        adapterRecyclerviewCategory.notifyDataSetChanged();
                        adapterRecyclerviewArticle.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewArticle) {
                    try {
                        // The article is deep-copied by parsing its JSON text again, so fields
                        // added for the order never touch the entry shown in the article list.
                        JSONObject object = new JSONObject(filteredDataArticle.getJSONObject(position).toString());
                        System.out.println(object.toString());
                        // Nothing is added unless userHasAccess allows it for the given permission
                        // codes. Then bezaendern and epreis1 pick one of four paths: changeable
                        // with a price asks a password and a name, changeable at zero asks a
                        // password, a name and a price, fixed at zero asks only a price, and any
                        // other article, negative prices included, is added at once.
                        if (ProgramMethods.userHasAccess(MenuActivity.this, 19, 2, programProperties.getUserPermissions())) {
                            double price = object.getDouble("epreis1");
                            boolean changeable = object.getBoolean("bezaendern");
                            if (changeable && price > 0) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle("Authentication Required");
                                builder.setMessage("Please insert authentication password to continue.");
                                // A single-line field wrapped in a FrameLayout so that side
                                // margins can be applied; every input dialog in this class uses
                                // the same layout pattern.
                                final EditText editText = new EditText(MenuActivity.this);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                editText.setSingleLine(true);
                                FrameLayout container = new FrameLayout(MenuActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                editText.setLayoutParams(params);
                                container.addView(editText);
                                builder.setView(container);
                                builder.setNegativeButton("Cancel", (dialog, which) -> Log.d("ContentValues", "onClick: " + "Authentication Canceled"));
                                // The typed text is hashed with sha1 and compared with the
                                // upper-cased miscPassword; on a mismatch the dialog just closes
                                // and nothing is added.
                                builder.setPositiveButton("", (dialog, which) -> {
                                    if (sha1(editText.getText().toString()).equals(miscPassword.toUpperCase())) {
                                        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                        builder2.setTitle("Miscellaneous Article");
                                        builder2.setMessage("Please insert article name.");
                                        final EditText editText2 = new EditText(MenuActivity.this);
                                        editText2.setInputType(InputType.TYPE_CLASS_TEXT);
                                        editText2.setSingleLine(true);
                                        FrameLayout container2 = new FrameLayout(MenuActivity.this);
                                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT);
                                        params2.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        params2.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        editText2.setLayoutParams(params2);
                                        container2.addView(editText2);
                                        builder2.setView(container2);
                                        builder2.setNegativeButton("Cancel", (dialog3, which3) -> Log.d("ContentValues", "onClick: " + "Miscellaneous Article Canceled"));
                                        builder2.setPositiveButton("Save", (dialog2, which2) -> {
                                            String input = editText2.getText().toString();
                                            try {
                                                // The misc line keeps every field of the article,
                                                // its price included, takes the typed name and is
                                                // flagged additionalArticle; with no keypad entry
                                                // the quantity is 1, otherwise the keypad value, so
                                                // '-2' becomes -2.
                                                JSONObject object2 = new JSONObject(object.toString());
                                                object2.put("bezeich", input);
                                                object2.put("selected", true);
                                                object2.put("qty", qty.equals("") ? 1 : Integer.parseInt(qty));
                                                object2.put("additionalArticle", true);
                                                // Appending at the end keeps lines in the order they
                                                // were picked, which is also the order in which they
                                                // are posted.
                                                dataNewOrder.put(object2);
                                                adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                                // The keypad is reset so the next article defaults
                                                // to 1 again, and Confirm Order is shown if it was
                                                // hidden.
                                                stringBuilderCalQTY = new StringBuilder();
                                                qty = "";
                                                textViewCalQTY.setText(String.format("QTY : %s", qty));
                                                if (textViewConfirmOrder.getVisibility() == View.GONE) {
                                                    textViewConfirmOrder.setVisibility(View.VISIBLE);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        builder2.show();
                                    }
                                });
                                builder.show();
                            } else if (changeable && price == 0) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle("Authentication Required");
                                builder.setMessage("Please insert authentication password to continue.");
                                final EditText editText = new EditText(MenuActivity.this);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                editText.setSingleLine(true);
                                FrameLayout container = new FrameLayout(MenuActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                editText.setLayoutParams(params);
                                container.addView(editText);
                                builder.setView(container);
                                builder.setNegativeButton("Cancel", (dialog, which) -> Log.d("ContentValues", "onClick: " + "Authentication Canceled"));
                                // Same password check as the priced path; only the dialog that
                                // follows differs.
                                builder.setPositiveButton("", (dialog, which) -> {
                                    if (sha1(editText.getText().toString()).equals(miscPassword.toUpperCase())) {
                                        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                        builder2.setTitle("Miscellaneous Article");
                                        builder2.setMessage("Please insert article name.");
                                        final EditText editText2 = new EditText(MenuActivity.this);
                                        editText2.setInputType(InputType.TYPE_CLASS_TEXT);
                                        editText2.setHint("Article name...");
                                        editText2.setSingleLine(true);
                                        final EditText editText3 = new EditText(MenuActivity.this);
                                        // The price field accepts digits and a decimal point only.
                                        editText3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        editText3.setHint("25.000");
                                        editText3.setSingleLine(true);
                                        LinearLayout linearLayout = new LinearLayout(MenuActivity.this);
                                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params2.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        params2.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        editText2.setLayoutParams(params2);
                                        linearLayout.addView(editText2);
                                        editText3.setLayoutParams(params2);
                                        linearLayout.addView(editText3);
                                        builder2.setView(linearLayout);
                                        builder2.setNegativeButton("Cancel", (dialog3, which3) -> Log.d("ContentValues", "onClick: " + "Miscellaneous Article Canceled"));
                                        builder2.setPositiveButton("Save", (dialog2, which2) -> {
                                            // Both the name and the price have to be filled in
                                            // before a line is built.
                                            if (editText2.getText().toString().trim().equals("") || editText3.getText().toString().trim().equals("")) {
                                                Toast.makeText(MenuActivity.this, "Article name and Price cannot be empty", Toast.LENGTH_SHORT).show();
                                            } else {
                                                String input = editText2.getText().toString();
                                                double epreis1_input = Double.parseDouble(editText3.getText().toString());
                                                try {
                                                    // Besides the new name and price this copy carries
                                                    // additionalArticle and epreis0, while the priced
                                                    // misc path sets only additionalArticle.
                                                    JSONObject object2 = new JSONObject(object.toString());
                                                    object2.put("bezeich", input);
                                                    object2.put("epreis1", epreis1_input);
                                                    object2.put("selected", true);
                                                    object2.put("additionalArticle", true);
                                                    object2.put("qty", qty.equals("") ? 1 : Integer.parseInt(qty));
                                                    object2.put("epreis0", true);
                                                    dataNewOrder.put(object2);
                                                    adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                                    stringBuilderCalQTY = new StringBuilder();
                                                    qty = "";
                                                    textViewCalQTY.setText(String.format("QTY : %s", qty));
                                                    if (textViewConfirmOrder.getVisibility() == View.GONE) {
                                                        textViewConfirmOrder.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        builder2.show();
                                    }
                                });
                                builder.show();
                            } else if (price == 0) {
                                // A fixed article without a price needs no password, only a price
                                // for this order.
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                builder.setTitle("Item With No Price");
                                builder.setMessage("Please insert the price for this item.");
                                final EditText editText = new EditText(MenuActivity.this);
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                editText.setSingleLine(true);
                                FrameLayout container = new FrameLayout(MenuActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                editText.setLayoutParams(params);
                                container.addView(editText);
                                builder.setView(container);
                                builder.setNegativeButton("Cancel", (dialog, which) -> Log.d("ContentValues", "onClick: " + "Authentication Canceled"));
                                builder.setPositiveButton("", (dialog, which) -> {
                                    try {
                                        // Only a blank price is refused; the typed value replaces
                                        // epreis1 and epreis0 is set, while the article keeps its
                                        // own name and gets no additionalArticle flag.
                                        if (editText.getText().toString().trim().equals("")) {
                                            Toast.makeText(MenuActivity.this, "Price cannot be empty", Toast.LENGTH_SHORT).show();
                                        } else {
                                            double price_input = Double.parseDouble(editText.getText().toString());
                                            JSONObject object2 = new JSONObject(object.toString());
                                            object2.put("epreis1", price_input);
                                            object2.put("selected", true);
                                            object2.put("epreis0", true);
                                            object2.put("qty", qty.equals("") ? 1 : Integer.parseInt(qty));
                                            dataNewOrder.put(object2);
                                            adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                            stringBuilderCalQTY = new StringBuilder();
                                            qty = "";
                                            textViewCalQTY.setText(String.format("QTY : %s", qty));
                                            if (textViewConfirmOrder.getVisibility() == View.GONE) {
                                                textViewConfirmOrder.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                builder.show();
                            } else {
                                // Ordinary articles are copied again from filteredDataArticle,
                                // marked selected and given the keypad quantity, or 1 when none
                                // was typed.
                                JSONObject object1 = new JSONObject(filteredDataArticle.getJSONObject(position).toString());
                                object1.put("selected", true);
                                object1.put("qty", qty.equals("") ? 1 : Integer.parseInt(qty));
                                dataNewOrder.put(object1);
                                adapterRecyclerviewNewOrder.notifyDataSetChanged();
                                stringBuilderCalQTY = new StringBuilder();
                                qty = "";
                                textViewCalQTY.setText(String.format("QTY : %s", qty));
                                if (textViewConfirmOrder.getVisibility() == View.GONE) {
                                    textViewConfirmOrder.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewOrdered) {
                    // A tapped posted line shows a two-item menu under its row.
                    try {
                        JSONObject object = dataOrdered.getJSONObject(position);
                        PopupMenu popupMenu = new PopupMenu(MenuActivity.this, holder.textViewSubtitle);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_tablet_options_ordered, popupMenu.getMenu());
                        popupMenu.getMenu().getItem(0).setIcon(R.drawable.split_item);
                        popupMenu.getMenu().getItem(1).setIcon(R.drawable.cancel_item);

                        popupMenu.setOnMenuItemClickListener(item -> {
                            // The action is chosen by the item's title text, and any title other
                            // than Split This Item leads to cancelling.
                            if (item.getTitle().equals("Split This Item")) {
                                showPopUpSplitItem(object);
                            } else {
                                try {
                                    // When the integer read from the line is above 1, the number
                                    // to cancel is asked first and stored on the line as the
                                    // cancelQty text; otherwise the reason dialog opens at once
                                    // and its Save uses 1.
                                    if (object.getInt("") > 1) {
                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MenuActivity.this);
                                        builder.setTitle("Enter Quantity");
                                        builder.setMessage("Cancelled Quantity :");
                                        final EditText editText = new EditText(MenuActivity.this);
                                        // Signed input, so a negative count can be typed and is
                                        // passed on unchanged.
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                        editText.setSingleLine(true);
                                        FrameLayout container = new FrameLayout(MenuActivity.this);
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT);
                                        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                        editText.setLayoutParams(params);
                                        container.addView(editText);
                                        builder.setView(container);
                                        builder.setNegativeButton("Cancel", (dialog, which) -> Log.d("ContentValues", "onClick: " + "Cancel Button Event"));
                                        builder.setPositiveButton("", (dialog, which) -> {
                                            try {
                                                // cancelQty is stored on the dataOrdered object
                                                // itself and stays there until the next bill load
                                                // replaces the list.
                                                object.put("cancelQty", editText.getText().toString());
                                                showPopUpCancelItem(object);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        showPopUpCancelItem(object);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        });
                        popupMenu.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Counts come straight from the backing arrays, so swapping a field such as
            // dataOrdered and notifying is enough to resize a list.
            @Override
            public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                if (recyclerView == recyclerViewNewOrder) {
                    return dataNewOrder.length();
                } else if (recyclerView == recyclerViewOrdered) {
                    return dataOrdered.length();
                } else if (recyclerView == recyclerViewCategory) {
                    return filteredDataCategory.length();
                } else {
                    return filteredDataArticle.length();
                }
            }

            // Rows are recycled, so each branch sets visibility, colours and drawables every time
            // instead of relying on a fresh row.
            @Override
            public void OnRecyclerViewItemBind(RecyclerView recyclerView,
                                               AdapterRecyclerviewText.Holder holder, int position) {
                if (recyclerView == recyclerViewNewOrder) {
                    holder.textViewSubtitle.setVisibility(View.VISIBLE);
                    holder.textViewDetail.setVisibility(View.VISIBLE);
                    try {
                        JSONObject object = dataNewOrder.getJSONObject(position);
                        holder.textView.setText(String.format("", object.getString("qty"), object.getString("bezeich")));
                        //Detail
                        try {
                            StringBuilder stringBuilder = new StringBuilder();
                            // Instructions are stored as JSON text and parsed on every bind; the
                            // detail view is hidden when the array is empty.
                            JSONArray request = new JSONArray(object.getString("custom_remark"));
                            if (request.length() == 0) {
                                holder.textViewDetail.setVisibility(View.GONE);
                            } else {
                                for (int x = 0; x < request.length(); x++) {
                                    stringBuilder.append(request.getJSONObject(x).getString("bezeich"));
                                    if (x == request.length() - 1) {
                                        stringBuilder.append("");
                                    } else {
                                        stringBuilder.append(", ");
                                    }
                                }
                            }
                            holder.textViewDetail.setText(stringBuilder.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewOrdered) {
                    holder.textViewSubtitle.setVisibility(View.VISIBLE);
                    holder.textViewDetail.setVisibility(View.VISIBLE);
                    try {
                        JSONObject object = dataOrdered.getJSONObject(position);
                        holder.textView.setText(String.format("", object.getString(""), object.getString("bezeich")));
                        // Posted lines show their epreis through formatAmount and the server's
                        // request-str as the detail line.
                        holder.textViewSubtitle.setText(ProgramMethods.formatAmount(object.getDouble("epreis"), ",", ""));
                        holder.textViewDetail.setText(object.getString("request-str"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewCategory) {
                    holder.textViewSubtitle.setVisibility(View.GONE);
                    holder.textViewDetail.setVisibility(View.GONE);
                    // White first, because a recycled row may still carry another category's
                    // colour.
                    holder.itemView.setBackgroundColor(Color.WHITE);
                    try {
                        JSONObject object = filteredDataCategory.getJSONObject(position);
                        holder.textView.setText(object.getString("bezeich"));
                        // The highlighted category is red with a check icon. Others take colours
                        // from getMapBackground: an empty fibukonto uses entry 0 with white text,
                        // otherwise the number before the first semicolon picks the entry, so
                        // '2;10' uses entry 2 when there are at least 3 entries and entry 0 when
                        // there are fewer.
                        if (indexCategory == position) {
                            holder.itemView.setBackgroundColor(ContextCompat.getColor(MenuActivity.this, R.color.colorRed5));
                            holder.textView.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorWhite));
                            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_check_white), null);
                        } else {
                            //Unchecked
                            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            if (object.getString("fibukonto").equals("")) {
                                holder.itemView.setBackgroundColor(Color.parseColor(programProperties.getMapBackground().getJSONObject(0).getString("background")));
                                holder.textView.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorWhite));
                            } else {
                                String fibukonto = object.getString("fibukonto");
                                int pos = Integer.parseInt(fibukonto.split(";")[0]);
                                if (pos >= programProperties.getMapBackground().length()) {
                                    pos = 0;
                                }
                                holder.itemView.setBackgroundColor(Color.parseColor(programProperties.getMapBackground().getJSONObject(pos).getString("background")));
                                holder.textView.setTextColor(Color.parseColor(programProperties.getMapBackground().getJSONObject(pos).getString("text")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (recyclerView == recyclerViewArticle) {
                    holder.textViewSubtitle.setVisibility(View.GONE);
                    holder.textViewDetail.setVisibility(View.GONE);
                    try {
                        JSONObject object = filteredDataArticle.getJSONObject(position);
                        holder.textView.setText(object.getString("bezeich"));
                        // Articles are drawn with white text on a fixed green background.
                        holder.textView.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorWhite));
                        holder.itemView.setBackgroundResource(R.color.colorLightGreen8);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        //Set onrecyclerview listener
        adapterRecyclerviewOrdered.setOnRecyclerViewListener(onRecyclerViewListener);
        // Attaches the shared listener; the adapter calls it back for counts, rows and taps.
        adapterRecyclerviewNewOrder.setOnRecyclerViewListener(onRecyclerViewListener);

        //Bottom action bar onclick listener
        imageViewSplitBill.setOnClickListener(onClickListenerBottomAction);
        // All six bottom-bar icons share one listener.
        imageViewTableTransfer.setOnClickListener(onClickListenerBottomAction);
        imageViewDiscount.setOnClickListener(onClickListenerBottomAction);
        imageViewPrintBill.setOnClickListener(onClickListenerBottomAction);
        imageViewPrintCO.setOnClickListener(onClickListenerBottomAction);
        imageViewCheckKPStatus.setOnClickListener(onClickListenerBottomAction);

        //Refresh layout
        refreshLayoutOrdered.setOnRefreshListener(this::getBill);
        // Pulling the posted list reloads the bill; pulling either picker list reloads categories
        // and articles together, since one request returns both.
        refreshLayoutCategory.setOnRefreshListener(() -> {
            refreshLayoutCategory.setRefreshing(true);
            getArticle();
        });
        refreshLayoutArticle.setOnRefreshListener(() -> {
            refreshLayoutArticle.setRefreshing(true);
            getArticle();
        });
        //Posting Item/Confirm Order
        textViewConfirmOrder.setOnClickListener(v -> new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Confirm Order")
                .setMessage("Are you sure you want to confirm this order?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Confirm Order asks first, then posts the pending lines directly when
                    // tableData has no rechnr or one of 0 or less, and goes through openTable when
                    // rechnr is positive so the bill is checked to be still open before posting.
                    int intentFlag = INTENT_FLAG_POSTING_ITEM;
                    if (tableData.has("rechnr")) {
                        try {
                            if (tableData.getInt("rechnr") <= 0) {
                                //POSTING ITEM
                                JSONObject requestObject;
                                JSONArray request = new JSONArray();
                                // Each pending line becomes an entry with rec-id, description,
                                // qty, special-request text, price and a running number starting
                                // at 1; lines without a specialRequest array contribute no request
                                // names.
                                for (int i = 0; i < dataNewOrder.length(); i++) {
                                    JSONObject object = new JSONObject();
                                    int recId = dataNewOrder.getJSONObject(i).getInt("rec-id");
                                    String description = dataNewOrder.getJSONObject(i).getString("bezeich");
                                    double price = dataNewOrder.getJSONObject(i).getDouble("epreis1");
                                    int qty = dataNewOrder.getJSONObject(i).getInt("qty");
                                    JSONArray specialRequest;
                                    if (dataNewOrder.getJSONObject(i).has("specialRequest")) {
                                        specialRequest = dataNewOrder.getJSONObject(i).getJSONArray("specialRequest");
                                    } else {
                                        specialRequest = new JSONArray();
                                    }
                                    String specialRequestText = "";
                                    for (int x = 0; x < specialRequest.length(); x++) {
                                        String requestName = specialRequest.getJSONObject(x).getString("bezeich");
                                        if (specialRequestText.length() == 0) {
                                            specialRequestText = requestName;
                                        } else {
                                            specialRequestText = String.format("", specialRequestText, requestName);
                                        }
                                    }
                                    object.put("rec-id", recId);
                                    object.put("description", description);
                                    object.put("qty", qty);
                                    object.put("special-request", specialRequestText);
                                    object.put("price", price);
                                    object.put("", i + 1);

                                    request.put(object);
                                }

                                // Nested as request, then menuList, then menu-list, which is the
                                // body postItems sends.
                                JSONObject object2 = new JSONObject();
                                object2.put("menu-list", request);

                                JSONObject object3 = new JSONObject();
                                object3.put("menuList", object2);

                                requestObject = new JSONObject();
                                requestObject.put("request", object3);
                                // runOnUiThread runs the post immediately here, because dialog
                                // button callbacks already run on the main thread.
                                runOnUiThread(() -> {
                                    System.out.println("Request Posting : " + requestObject.toString());
                                    postItems(requestObject);
                                });
                            } else {
                                //OPEN TABLE
                                openTable(intentFlag);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Same request building as above, used when tableData has no rechnr at
                        // all.
                        try {
                            //POSTING ITEM
                            JSONObject requestObject;
                            JSONArray request = new JSONArray();
                            for (int i = 0; i < dataNewOrder.length(); i++) {
                                JSONObject object = new JSONObject();
                                int recId = dataNewOrder.getJSONObject(i).getInt("rec-id");
                                String description = dataNewOrder.getJSONObject(i).getString("bezeich");
                                double price = dataNewOrder.getJSONObject(i).getDouble("epreis1");
                                int qty = dataNewOrder.getJSONObject(i).getInt("qty");
                                JSONArray specialRequest;
                                if (dataNewOrder.getJSONObject(i).has("specialRequest")) {
                                    specialRequest = dataNewOrder.getJSONObject(i).getJSONArray("specialRequest");
                                } else {
                                    specialRequest = new JSONArray();
                                }
                                String specialRequestText = "";
                                for (int x = 0; x < specialRequest.length(); x++) {
                                    String requestName = specialRequest.getJSONObject(x).getString("bezeich");
                                    if (specialRequestText.length() == 0) {
                                        specialRequestText = requestName;
                                    } else {
                                        specialRequestText = String.format("", specialRequestText, requestName);
                                    }
                                }
                                object.put("rec-id", recId);
                                object.put("description", description);
                                object.put("qty", qty);
                                object.put("special-request", specialRequestText);
                                object.put("price", price);
                                object.put("", i + 1);

                                request.put(object);
                            }

                            JSONObject object2 = new JSONObject();
                            object2.put("menu-list", request);

                            JSONObject object3 = new JSONObject();
                            object3.put("menuList", object2);

                            requestObject = new JSONObject();
                            requestObject.put("request", object3);
                            runOnUiThread(() -> {
                                System.out.println("Request Posting : " + requestObject.toString());
                                postItems(requestObject);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show());

        // Fills the header from the intent's tableData before any server data arrives;
        // readDataBill calls it again after each bill load.
        displayInfo();

        //Search for bluetooth printer
        intentService = new Intent(this, FindBluetoothDevice.class);
        startService(intentService);
        findBluetoothDevice = new FindBluetoothDevice();
        findBluetoothDevice.onStartCommand(intentService, 0, 1);
        System.out.println("r table data : " + tableData.toString());
        System.out.println("r selectedDept : " + selectedDept.toString());
    }

    /**
     * Runs after onCreate, so every view exists; the bill and the article lists are requested in
     * parallel and each reply stops its own spinners.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Get Bill
        getBill();
        //Get Category and Article from server
        refreshLayoutArticle.setRefreshing(true);
        refreshLayoutCategory.setRefreshing(true);
        getArticle();
    }

    /**
     * Digits are accepted only while the text holds 3 characters or fewer, so at most 4 fit, a
     * leading minus included; backspace and clear always work. A 0 typed before any other digit is
     * ignored, so no quantity starts with 0.
     */
    private View.OnClickListener onClickListenerCalculator = v -> {
        if (stringBuilderCalQTY.length() <= 3 || v == buttonCalB || v == buttonCalC) {
            if (buttonCal0 == v) {
                if (!stringBuilderCalQTY.toString().equals("")) {
                    stringBuilderCalQTY.append(0);
                    qty = stringBuilderCalQTY.toString();
                    textViewCalQTY.setText(String.format("QTY : %s", qty));
                }
            } else if (buttonCal1 == v) {
                stringBuilderCalQTY.append(1);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal2 == v) {
                stringBuilderCalQTY.append(2);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal3 == v) {
                stringBuilderCalQTY.append(3);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal4 == v) {
                stringBuilderCalQTY.append(4);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal5 == v) {
                stringBuilderCalQTY.append(5);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal6 == v) {
                stringBuilderCalQTY.append(6);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal7 == v) {
                stringBuilderCalQTY.append(7);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal8 == v) {
                stringBuilderCalQTY.append(8);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCal9 == v) {
                stringBuilderCalQTY.append(9);
                qty = stringBuilderCalQTY.toString();
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            } else if (buttonCalPlusMinus == v) {
                // The sign key negates the committed qty and rebuilds the text from it, so '12'
                // becomes '-12', which still leaves room for one more digit; it does nothing
                // before a quantity is typed.
                if (!qty.equals("")) {
                    int currentQty = Integer.parseInt(qty) * -1;
                    qty = String.valueOf(currentQty);
                    stringBuilderCalQTY = new StringBuilder(qty);
                    textViewCalQTY.setText(String.format("QTY : %s", qty));
                }
            } else if (buttonCalB == v) {
                // Backspace drops the last character and also clears a lone minus sign, so '-5'
                // goes to nothing rather than '-', which Integer.parseInt would reject.
                if (!stringBuilderCalQTY.toString().equals("")) {
                    stringBuilderCalQTY = stringBuilderCalQTY.deleteCharAt(stringBuilderCalQTY.length() - 1);
                    if (stringBuilderCalQTY.toString().equals("-")) {
                        stringBuilderCalQTY = new StringBuilder();
                    }
                    qty = stringBuilderCalQTY.toString().equals("") ? "" : stringBuilderCalQTY.toString();
                    textViewCalQTY.setText(String.format("QTY : %s", qty));
                }
            } else if (buttonCalC == v) {
                // Clear resets both the working text and qty, so the next article falls back to
                // quantity 1.
                stringBuilderCalQTY = new StringBuilder();
                qty = "";
                textViewCalQTY.setText(String.format("QTY : %s", qty));
            }
        }
    };

    /**
     * Split bill opens its dialog directly, table transfer and discount go through openTable so
     * the next screen gets fresh bill data, both print icons ask for confirmation first, and the
     * status icon opens KitchenPrinterStatusActivity with rechnr, departement and the department
     * JSON.
     */
    private View.OnClickListener onClickListenerBottomAction = v -> {
        if (v == imageViewSplitBill) {
            showPopUpSplitBill();
        } else if (v == imageViewTableTransfer) {
            openTable(INTENT_FLAG_TABLE_TRANSFER);
        } else if (v == imageViewDiscount) {
            openTable(INTENT_FLAG_DISCOUNT);
        } else if (v == imageViewPrintBill) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmation");
            builder.setMessage("Print this bill?");
            builder.setPositiveButton("Print", (dialog, which) -> getAskForBill());
            builder.setNegativeButton("", (dialog, which) -> dialog.dismiss());
            builder.show();
        } else if (v == imageViewPrintCO) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmation");
            builder.setMessage("Print Captain Order?");
            builder.setPositiveButton("Print", (dialog, which) -> getDataPrintCO());
            builder.setNegativeButton("", (dialog, which) -> dialog.dismiss());
            builder.show();
        } else if (v == imageViewCheckKPStatus) {
            Intent intentKitchenPrinterStatusActivity = new Intent(MenuActivity.this, KitchenPrinterStatusActivity.class);
            intentKitchenPrinterStatusActivity.putExtra("rechnr", tableData.optString("rechnr"));
            intentKitchenPrinterStatusActivity.putExtra("depart", tableData.optString("departement"));
            intentKitchenPrinterStatusActivity.putExtra("selectedDept", selectedDept.toString());
            startActivity(intentKitchenPrinterStatusActivity);
        }
    };

    /**
     * Stops the service, closes the printer socket together with its reader loop, and removes any
     * pending status runnable.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(intentService);
        closeBTPrinter();

        handlerKPStatus.removeCallbacks(runnable);
    }

    /**
     * Posts a one-second runnable that only sets handlerCheckKPStatus; it is not posted again
     * while the flag is already true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!handlerCheckKPStatus) {
            runnable = () -> handlerCheckKPStatus = true;
            handlerKPStatus.postDelayed(runnable, 1000);
        }
    }

    /**
     * Removes the pending runnable and clears the flag so the next onResume posts it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handlerKPStatus.removeCallbacks(runnable);
        handlerCheckKPStatus = false;
    }

    /**
     * Same cleanup when the user leaves through Home or a similar action.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        handlerKPStatus.removeCallbacks(runnable);
        handlerCheckKPStatus = false;
    }

    /**
     * Only RESULT_OK replies are handled: table transfer sends the chosen table to transferTable
     * when updateTable is true, and discount reloads the bill to show the new amounts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE) {
                //Table Transfer
                try {
                    if (data.hasExtra("updateTable") && data.getBooleanExtra("updateTable", false)) {
                        if (data.hasExtra("selectedTable")) {
                            // selectedTable comes back as JSON text; its tischnr, kellner-nr and
                            // rec-id feed the transfer headers.
                            transferTable(new JSONObject(Objects.requireNonNull(data.getStringExtra("selectedTable"))));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE) {
                //Discount
                getBill();
            }
        }
    }

    //func get bill from server
    private void getBill() {
        // Shows the spinner, GETs the bill and hands the parsed reply to readDataBill; every
        // failure path turns the spinner off.
        refreshLayoutOrdered.setRefreshing(true);
        String webService = programProperties.getWebService() + "Restaurant/getBill";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readDataBill(jsonObject);
                    } catch (JSONException e) {
                        refreshLayoutOrdered.setRefreshing(false);
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    refreshLayoutOrdered.setRefreshing(false);
                    error.printStackTrace();
                    Toast.makeText(MenuActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // Parameters travel as HTTP headers. If tableData has no integer rechnr, the
                // JSONException ends the try block before that last header, and the request is
                // still sent without it.
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("inputUsername", programProperties.getUsername());
                    headers.put("inputUserkey", programProperties.getUserkey());
                    headers.put("doubleCurrency", Boolean.toString(false));
                    headers.put("currDept", String.valueOf(programProperties.getDeptNum()));
                    headers.put("availTHBill", Boolean.toString(false));
                    headers.put("rechnr", String.valueOf(tableData.getInt("rechnr")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return headers;
            }
        };
        // Timeout REQUEST_TIME_OUT, one retry and a backoff multiplier of 1.0, so the retry waits
        // as long as the first try; every request in this class uses this same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    //func get articles from server
    private void getArticle() {
        // One GET returns categories, articles, the instruction list and miscPassword; callers
        // turn the spinners on, and both reply paths turn them off.
        String webService = programProperties.getWebService() + "Restaurant/getRestaurantArticles";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readDataArticle(jsonObject);
                    } catch (JSONException e) {
                        if (refreshLayoutCategory.isRefreshing()) {
                            refreshLayoutCategory.setRefreshing(false);
                        }
                        if (refreshLayoutArticle.isRefreshing()) {
                            refreshLayoutArticle.setRefreshing(false);
                        }
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    refreshLayoutCategory.setRefreshing(false);
                    refreshLayoutArticle.setRefreshing(false);
                    error.printStackTrace();
                    Toast.makeText(MenuActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("arttype", "0");
                headers.put("casetype", "1");
                headers.put("dept", String.valueOf(programProperties.getDeptNum()));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    //Func Open Table from server
    private void openTable(final int intentFlag) {
        // Shows the blocking dialog, GETs openTable for the table's departement and tischnr, and
        // passes the reply with the flag to readOpenTableData, which dismisses the dialog first.
        progressDialog.show();
        String webService = programProperties.getWebService() + "Restaurant/openTable";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readOpenTableData(jsonObject, intentFlag);
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    // A Volley error can carry no message, so a fixed fallback text is shown
                    // instead.
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(MenuActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MenuActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                try {
                    // Both values are read before either header is set, so if either is missing
                    // neither header is sent and the request goes out without them.
                    String departement = String.valueOf(tableData.getInt("departement"));
                    String tischnr = String.valueOf(tableData.getInt("tischnr"));
                    headers.put("currDept", departement);
                    headers.put("tischnr", tischnr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * POSTs the menu list as JSON; Volley parses the reply into a JSONObject and passes it to
     * readPostData.
     */
    private void postItems(final JSONObject postObject) {
        progressDialog.show();
        String webService = programProperties.getWebService() + "Restaurant/postItem";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, webService, postObject,
                this::readPostData,
                error -> {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(MenuActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MenuActivity.this, "Fail to post item", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("languageCode", String.valueOf(programProperties.getLanguageNr()));
                // Optional bill fields default to '0'. If tischnr, departement or belegung is
                // missing, the JSONException skips every header after it in this block, but
                // userInit, guestnr and Accept below are still added.
                try {
                    if (tableData.has("rec-id")) {
                        headers.put("recId", String.valueOf(tableData.getInt("rec-id")));
                    } else {
                        headers.put("recId", "0");
                    }
                    headers.put("tischnr", String.valueOf(tableData.getInt("tischnr")));
                    headers.put("currDept", String.valueOf(tableData.getInt("departement")));
                    headers.put("gname", tableData.has("bilname") ? tableData.getString("bilname") : "");
                    headers.put("", String.valueOf(tableData.getInt("belegung")));
                    if (tableData.has("currRoom")) {
                        headers.put("currRoom", tableData.getString("currRoom"));
                    } else {
                        headers.put("currRoom", "0");
                    }
                    if (tableData.has("resnr")) {
                        headers.put("resnr", String.valueOf(tableData.getInt("resnr")));
                    } else {
                        headers.put("resnr", "0");
                    }
                    if (tableData.has("reslinnr")) {
                        headers.put("reslinnr", String.valueOf(tableData.getInt("reslinnr")));
                    } else {
                        headers.put("reslinnr", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                headers.put("userInit", programProperties.getUserinit());
                headers.put("guestnr", "0");
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                // The body is the same object serialised as UTF-8 and declared as
                // application/json.
                return postObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Sends the line's rec-id and the split quantity as headers; readSplitItemData reloads the
     * bill on success.
     */
    private void splitItem(final int recId, final int qty) {
        progressDialog.show();
        String webService = programProperties.getWebService() + "Restaurant/splitItem";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readSplitItemData(jsonObject);
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(MenuActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MenuActivity.this, "Fail to split item", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("recId", String.valueOf(recId));
                headers.put("splitQty", String.valueOf(qty));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    private void cancelItem(final JSONObject object, final String cancelStr, final int cancelQty) {
        try {
            progressDialog.show();
            // The line's rec-id is read before the request is built, so a line without one sends
            // nothing.
            final int itemRecid = object.getInt("rec-id");
            String webService = programProperties.getWebService() + "Restaurant/cancelItem";
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);
            StringRequest request = new StringRequest(Request.Method.GET, webService,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            readCancelItemData(jsonObject);
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        progressDialog.dismiss();
                        error.printStackTrace();
                        if (error.getLocalizedMessage() != null) {
                            Toast.makeText(MenuActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MenuActivity.this, "Fail to cancel item", Toast.LENGTH_SHORT).show();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    try {
                        headers.put("inputUsername", programProperties.getUsername());
                        headers.put("inputUserkey", programProperties.getUserkey());
                        headers.put("languageCode", String.valueOf(programProperties.getLanguageNr()));
                        // If tableData has no rec-id, this header and all the ones after it are
                        // skipped and the request still goes out.
                        headers.put("billRecId", String.valueOf(tableData.getInt("rec-id")));
                        headers.put("billLineRecId", String.valueOf(itemRecid));
                        headers.put("cancelStr", cancelStr);
                        headers.put("itemQty", String.valueOf(cancelQty));
                        headers.put("userInit", programProperties.getUserinit());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return headers;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //func get data captain order printer
    private void getDataPrintCO() {
        // Requests the captain-order lines for the current rechnr and prints only when
        // co-line-list is non-empty. stopWorker starts false, so printing is tried even if no
        // printer was ever connected, and sendDataCO then reports the missing socket.
        String webService = programProperties.getWebService() + "Restaurant/printCaptainOrder";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        dataPrintCO = new JSONObject(response);
                        if (dataPrintCO.getJSONObject("response").getJSONObject("coLineList").getJSONArray("co-line-list").length() > 0) {
                            if (!stopWorker) {
                                sendDataCO();
                            }
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("inputUsername", programProperties.getUsername());
                    headers.put("inputUserkey", programProperties.getUserkey());
                    headers.put("closeIt", "true");
                    headers.put("reprintIt", "false");
                    headers.put("prOrder", "99");
                    // The bill is identified here by rechnr read as text, whereas getBill sends it
                    // after reading it as an int.
                    headers.put("hBillRechnr", tableData.getString("rechnr"));
                    headers.put("currDept", String.valueOf(programProperties.getDeptNum()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    //func get data print bill
    private void getAskForBill() {
        // Fetches header and detail data for the bill whose rec-id is in tableData, 0 when absent,
        // and passes it to sendData unless the reader loop has stopped.
        String webService = programProperties.getWebService() + "Restaurant/askForBill";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        dataPrintBill = new JSONObject(response);
                        try {
                            if (!stopWorker) {
                                sendData(true);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Fail to load data", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("hbrecid", String.valueOf(tableData.optInt("rec-id", 0)));
                headers.put("userInit", programProperties.getUserinit());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * POSTs the selected lines of one sub-bill; readPostSplitBillData then closes the split dialog
     * and reloads the bill on success.
     */
    private void postSplitBill(final JSONObject postObject) {
        String webService = programProperties.getWebService() + "Restaurant/splitBill";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, webService, postObject,
                this::readPostSplitBillData,
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Fail to post Split Bill data", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                return postObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Moves the current bill to the table picked in TableTransferActivity; the headers pair the
     * current and new tischnr and kellner-nr, and bilrecid is the picked table's rec-id, or '0'
     * when it has none.
     */
    private void transferTable(final JSONObject object) {
        String webService = programProperties.getWebService() + "Restaurant/transferTable";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        readTransferTableData(responseObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Fail to transfer table_white, please try again", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("inputUsername", programProperties.getUsername());
                    headers.put("inputUserkey", programProperties.getUserkey());
                    headers.put("", String.valueOf(tableData.getInt("belegung")));
                    headers.put("currTischnr", String.valueOf(tableData.getInt("tischnr")));
                    headers.put("recId", String.valueOf(tableData.getInt("rec-id")));
                    headers.put("currDept", String.valueOf(tableData.getInt("departement")));
                    headers.put("tischnr", String.valueOf(object.getInt("tischnr")));
                    if (object.has("rec-id")) {
                        headers.put("bilrecid", object.getString("rec-id"));
                    } else {
                        headers.put("bilrecid", "0");
                    }
                    headers.put("rechnr", String.valueOf(tableData.getInt("rechnr")));
                    headers.put("currWaiter", String.valueOf(tableData.getInt("kellner-nr")));
                    headers.put("newWaiter", String.valueOf(object.getInt("kellner-nr")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Both dialogs close before the reply is read, so the split dialog closes even when the server
     * refuses the split; a reply without response shows a message taken from the reply.
     */
    private void readPostSplitBillData(JSONObject splitObject) {
        progressDialog.dismiss();
        dialogSplitBill.dismiss();
        if (splitObject.has("response")) {
            try {
                // outputOkFlag is text, and Boolean.parseBoolean accepts only 'true', ignoring
                // case, so anything else counts as failure; the other read methods except
                // readDataArticle use the same test.
                if (Boolean.parseBoolean(splitObject.getJSONObject("response").getString("outputOkFlag"))) {
                    getBill();
                } else {
                    Toast.makeText(MenuActivity.this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(MenuActivity.this, splitObject.getString(""), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the category, article and instruction arrays from one reply and resets the highlight;
     * the lists redraw once at the end.
     */
    private void readDataArticle(JSONObject object) {
        //Sort Category & Article data
        //Update UI
        try {
            // miscPassword is taken first, so if a later part of the reply fails to parse the
            // password is kept while the lists may be only partly filled.
            miscPassword = object.getJSONObject("response").getString("miscPassword");
            JSONArray jsonArray = object.getJSONObject("response").getJSONObject("").getJSONArray("");
            // Categories are sorted by fibukonto and written by index into both the full and the
            // filtered array, replacing entries at the same positions from an earlier load; both
            // arrays hold the same objects.
            jsonArray = ProgramMethods.sortJSONArrayBy("fibukonto", jsonArray);
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject category = jsonArray.getJSONObject(x);
                category.put("selected", false);
                dataCategory.put(x, category);
                filteredDataCategory.put(x, category);
            }

            JSONArray jsonArray1 = object.getJSONObject("response").getJSONObject("tHArtikel").getJSONArray("t-h-artikel");
            // Articles are sorted by bezeich and given order defaults: unselected, quantity 0, not
            // customised, and an empty custom_remark array that the new-order bind later parses.
            jsonArray1 = ProgramMethods.sortJSONArrayBy("bezeich", jsonArray1);

            for (int x = 0; x < jsonArray1.length(); x++) {
                JSONObject object1 = jsonArray1.getJSONObject(x);
                JSONArray customRemark = new JSONArray();
                object1.put("selected", false);
                object1.put("qty", 0);
                object1.put("customize", false);
                object1.put("custom_remark", customRemark);
                dataArticle.put(x, object1);
                filteredDataArticle.put(x, object1);
            }


            JSONArray reqArray = object.getJSONObject("response").getJSONObject("reqList").getJSONArray("req-list");
            // reqList is rebuilt from scratch on each load and is what the instruction dialog
            // copies each time it opens.
            reqList = new JSONArray();
            for (int x = 0; x < reqArray.length(); x++) {
                JSONObject object1 = reqArray.getJSONObject(x);
                object1.put("selected", false);
                reqList.put(object1);
            }

            // Clears the highlight, since positions may have changed after sorting.
            indexCategory = -1;
            adapterRecyclerviewCategory.notifyDataSetChanged();
            adapterRecyclerviewArticle.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        // The spinners are turned off whether or not parsing succeeded.
        if (refreshLayoutCategory.isRefreshing()) {
            refreshLayoutCategory.setRefreshing(false);
        }
        if (refreshLayoutArticle.isRefreshing()) {
            refreshLayoutArticle.setRefreshing(false);
        }
    }

    /**
     * Only a true outputOkFlag is accepted. The first t-h-bill entry refreshes tableData and the
     * header, and dataOrdered is replaced by the bill lines, each marked unselected; an empty
     * t-h-bill leaves tableData as it was.
     */
    private void readDataBill(JSONObject object) {
        try {
            if (Boolean.parseBoolean(object.getJSONObject("response").getString("outputOkFlag"))) {
                JSONArray billLineArray = object.getJSONObject("response").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");
                JSONArray billArray = object.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                if (billArray.length() > 0) {
                    JSONObject billData = billArray.getJSONObject(0);
                    tableData.put("rec-id", billData.get("rec-id"));
                    tableData.put("resnr", billData.get("resnr"));
                    tableData.put("reslinnr", billData.get("reslinnr"));
                    tableData.put("bilname", billData.get("bilname"));
                    tableData.put("tischnr", billData.get("tischnr"));
                    tableData.put("belegung", billData.get("belegung"));
                    tableData.put("saldo", billData.get("saldo"));
                    // currRoom comes from the reply's response object, not from the bill entry.
                    tableData.put("currRoom", object.getJSONObject("response").get("currRoom"));
                    displayInfo();
                    billData.getInt("rec-id");
                }
                dataOrdered = new JSONArray();
                for (int x = 0; x < billLineArray.length(); x++) {
                    JSONObject billLine = billLineArray.getJSONObject(x);
                    billLine.put("selected", false);
                    dataOrdered.put(billLine);
                }
                adapterRecyclerviewNewOrder.notifyDataSetChanged();
                adapterRecyclerviewOrdered.notifyDataSetChanged();
            } else {
                Toast.makeText(MenuActivity.this, "Server response error", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        // The spinner stops on every path through this method.
        refreshLayoutOrdered.setRefreshing(false);
    }

    /**
     * Checks that the table's bill is still the one this screen holds before acting: no bill or a
     * different rechnr closes the screen, and the split dialog too when splitting; otherwise
     * tableData is refreshed and the flag picks posting, split bill, transfer or discount.
     */
    private void readOpenTableData(JSONObject object, final int intentFlag) {
        progressDialog.dismiss();
        if (object.has("response")) {
            try {
                if (Boolean.parseBoolean(object.getJSONObject("response").getString("outputOkFlag"))) {
                    JSONObject billObject = new JSONObject();
                    JSONArray billArray = object.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                    if (billArray.length() > 0) {
                        //Get Bill Data
                        billObject = object.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill").getJSONObject(0);
                        int rechnr = billObject.getInt("rechnr");
                        // A mismatch such as 120 in tableData against 121 from the server ends the
                        // screen without acting on the flag.
                        if (tableData.getInt("rechnr") != rechnr) {
                            if (intentFlag == INTENT_FLAG_SPLIT_BILL) {
                                dialogSplitBill.dismiss();
                            }
                            Toast.makeText(MenuActivity.this, "The bill has been closed for this table_white, This page will be automatically closed.", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        tableData.put("currRoom", object.getJSONObject("response").getString("currRoom"));
                        tableData.put("rec-id", billObject.get("rec-id"));
                        tableData.put("resnr", billObject.get("resnr"));
                        tableData.put("reslinnr", billObject.get("reslinnr"));
                        tableData.put("bilname", billObject.get("bilname"));
                        tableData.put("tischnr", billObject.get("tischnr"));
                        tableData.put("belegung", billObject.get("belegung"));
                        tableData.put("saldo", billObject.get("saldo"));
                    } else {
                        if (intentFlag == INTENT_FLAG_SPLIT_BILL) {
                            dialogSplitBill.dismiss();
                        }
                        //Close This Page
                        Toast.makeText(MenuActivity.this, "The bill has been closed for this table_white, This page will be automatically closed.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // Posting repeats the request building used by Confirm Order, over the same
                    // dataNewOrder.
                    if (intentFlag == INTENT_FLAG_POSTING_ITEM) {
                        //Posting Item/Confirm Order
                        JSONObject requestObject;
                        JSONArray request = new JSONArray();
                        for (int i = 0; i < dataNewOrder.length(); i++) {
                            JSONObject object1 = new JSONObject();
                            int recId = dataNewOrder.getJSONObject(i).getInt("rec-id");
                            String description = dataNewOrder.getJSONObject(i).getString("bezeich");
                            double price = dataNewOrder.getJSONObject(i).getDouble("epreis1");
                            int qty = dataNewOrder.getJSONObject(i).getInt("qty");
                            JSONArray specialRequest;
                            if (dataNewOrder.getJSONObject(i).has("specialRequest")) {
                                specialRequest = dataNewOrder.getJSONObject(i).getJSONArray("specialRequest");
                            } else {
                                specialRequest = new JSONArray();
                            }
                            String specialRequestText = "";
                            for (int x = 0; x < specialRequest.length(); x++) {
                                String requestName = specialRequest.getJSONObject(x).getString("bezeich");
                                if (specialRequestText.length() == 0) {
                                    specialRequestText = requestName;
                                } else {
                                    specialRequestText = String.format("", specialRequestText, requestName);
                                }
                            }
                            object1.put("rec-id", recId);
                            object1.put("description", description);
                            object1.put("qty", qty);
                            object1.put("special-request", specialRequestText);
                            object1.put("price", price);
                            object1.put("", i + 1);

                            request.put(object1);
                        }

                        JSONObject object2 = new JSONObject();
                        object2.put("menu-list", request);

                        JSONObject object3 = new JSONObject();
                        object3.put("menuList", object2);

                        requestObject = new JSONObject();
                        requestObject.put("request", object3);

                        postItems(requestObject);
                    } else if (intentFlag == INTENT_FLAG_SPLIT_BILL) {
                        //Split Bill
                        try {
                            // Sends only lines that are in dataSplitBillSplit, the sub-bill on
                            // screen, and flagged selected, each copied by reparsing so the
                            // request holds its own objects.
                            JSONObject requestObject;
                            JSONArray request = new JSONArray();
                            for (int i = 0; i < dataSplitBillSplit.length(); i++) {
                                JSONObject billLine = new JSONObject(dataSplitBillSplit.getJSONObject(i).toString());
                                if (billLine.getBoolean("selected")) {
                                    request.put(billLine);
                                }
                            }

                            JSONObject object2 = new JSONObject();
                            object2.put("split-bill-list", request);

                            JSONObject object3 = new JSONObject();
                            object3.put("splitBillList", object2);

                            requestObject = new JSONObject();
                            requestObject.put("request", object3);

                            postSplitBill(requestObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (intentFlag == INTENT_FLAG_TABLE_TRANSFER) {
                        //Table transfer
                        Intent intent = new Intent(this, TableTransferActivity.class);
                        // The transfer and discount screens get the refreshed tableData and answer
                        // through onActivityResult with their request codes.
                        intent.putExtra("tableData", tableData.toString());
                        startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_TABLE_TRANSFER_ACTIVITY_REQUEST_CODE);
                    } else if (intentFlag == INTENT_FLAG_DISCOUNT) {
                        Intent intent = new Intent(this, DiscountActivity.class);
                        intent.putExtra("tableData", tableData.toString());
                        startActivityForResult(intent, ProgramProperties.ORDERED_ACTIVITY_TO_DISCOUNT_ACTIVITY_REQUEST_CODE);
                    }
                } else {
                    // A false outputOkFlag leaves the pending lines and the split dialog as they
                    // are; only the progress dialog has closed.
                    Toast.makeText(MenuActivity.this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(MenuActivity.this, object.getString(""), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On success the reply is kept in responsePostData, the bill is reloaded, the pending list and
     * Confirm Order are cleared, and a captain-order print is offered; on failure the pending
     * lines stay for another try.
     */
    private void readPostData(JSONObject postDataObject) {
        progressDialog.dismiss();
        if (postDataObject.has("response")) {
            try {
                if (Boolean.parseBoolean(postDataObject.getJSONObject("response").getString("outputOkFlag"))) {
                    responsePostData = new JSONObject(postDataObject.toString());
                    // getBill is asynchronous and its handler redraws both lists, so clearing
                    // dataNewOrder after the call still shows an empty pending list.
                    getBill();
                    dataNewOrder = new JSONArray();
                    adapterRecyclerviewNewOrder.notifyDataSetChanged();
                    textViewConfirmOrder.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                    builder.setTitle("Confirmation");
                    builder.setMessage("Print Order Checker?");
                    builder.setPositiveButton("YES", (dialog, which) -> getDataPrintCO());
                    builder.setNegativeButton("", (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else {
                    Toast.makeText(MenuActivity.this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(MenuActivity.this, postDataObject.getString(""), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the bill on success so the split lines appear; other outcomes only show a toast.
     */
    private void readSplitItemData(JSONObject splitDataObject) {
        progressDialog.dismiss();
        if (splitDataObject.has("response")) {
            try {
                if (Boolean.parseBoolean(splitDataObject.getJSONObject("response").getString("outputOkFlag"))) {
                    getBill();
                } else {
                    Toast.makeText(MenuActivity.this, "Server response error", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(MenuActivity.this, splitDataObject.getString(""), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A successful cancel reloads the bill and clears the chosen reason.
     */
    private void readCancelItemData(JSONObject cancelObject) {
        progressDialog.dismiss();
        if (cancelObject.has("response")) {
            try {
                if (Boolean.parseBoolean(cancelObject.getJSONObject("response").getString("outputOkFlag"))) {
                    getBill();
                    selectedCancelReason = new JSONObject();
                } else {
                    Toast.makeText(MenuActivity.this, "Server response error", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Toast.makeText(MenuActivity.this, cancelObject.getString(""), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On success copies the open date and time values and reloads the bill; a false flag shows
     * nothing.
     */
    private void readTransferTableData(JSONObject tableTransferObject) {
        try {
            if (tableTransferObject.has("response")) {
                if (Boolean.parseBoolean(tableTransferObject.getJSONObject("response").getString("outputOkFlag"))) {
                    String dateOpen = tableData.optString("dateOpened", "");
                    int timeOpen = tableData.optInt("timeOpened", 0);
                    tableData.put("dataOpened", dateOpen);
                    tableData.put("timeOpened", timeOpen);
                    getBill();
                }
            } else {
                Toast.makeText(MenuActivity.this, tableTransferObject.getString(""), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows hours since the table opened: dateOpened is parsed as yyyy-MM-dd, with the current
     * time used when it does not parse, and timeOpened seconds are added. With the parsed date
     * plus 36000 s lying 2.5 hours in the past, diff is 9,000,000 ms and hour is 2, shown as 02.
     */
    private void displayInfo() {
        //Update UI
        String dateOpen = tableData.optString("dateOpened", "");
        int timeOpen = tableData.optInt("timeOpened", 0);
        Date date = ProgramMethods.dateFrom(dateOpen, "yyyy-MM-dd");
        long result = date == null ? System.currentTimeMillis() : date.getTime();
        // timeOpen * 1000 is int arithmetic; a time of day up to 86399 s gives at most 86,399,000,
        // well within int range.
        result += timeOpen * 1000;
        Date date1 = new Date();
        long diff = date1.getTime() - result;
        //Elapsed time since the table was opened
        long hour = (diff / 1000) / 3600;
        String mile = String.format("", diff);
        // Pads only one-digit hours, so 5 shows as 05 and 12 stays 12.
        String hourConverted = String.valueOf(hour).length() == 1 ? "0" + hour : String.valueOf(hour);
        String formattedDate = hourConverted + ":" + mile;
        //Set data to views
        textViewGuestName.setText(tableData.optString("bilname", ""));
        textViewTable.setText(tableData.optString("tischnr", ""));
        textViewPax.setText(tableData.optString("belegung", ""));
        // The room comes from the intent's openTableData, not from the currRoom that bill loads
        // write into tableData.
        textViewRoom.setText(openTableData.optString("currRoom", ""));
        textViewTime.setText(formattedDate);
        // saldo falls back to 0 when tableData has none.
        textViewBalance.setText(ProgramMethods.formatAmount(tableData.optDouble("saldo", 0), ",", ""));
    }

    /**
     * Lets the user tick instructions for a pending line by editing the shared
     * selectedCustomInstruction; the caller's dismiss listener reads the result, and Save merely
     * dismisses.
     */
    private void showPopUpOrderInstructions(DialogInterface.OnDismissListener onDismissListener) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Custom_AlertDialog_Transparent);
        dialog.setContentView(R.layout.tablet_dialog_custom_instruction);
        dialog.setOnDismissListener(onDismissListener);
        // 40% of the screen width, for example 480 px on a 1200 px wide screen.
        int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.4);
        Objects.requireNonNull(dialog.getWindow()).setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText editTextInstruction = dialog.findViewById(R.id.edittext_custom_instructions);
        LinearLayout linearLayoutCustomInstruction = dialog.findViewById(R.id.container_custom_instructions);
        TextView textViewCustomInstruction = dialog.findViewById(R.id.textview_custom_instruction),
                textViewAddCustomInstruction = dialog.findViewById(R.id.textview_add_custom_instructions),
                textViewSave = dialog.findViewById(R.id.textview_save);
        try {
            // displayReqList is a fresh copy of reqList each time, so ticks never leak back into
            // reqList; reqListCopy is a second copy used only for the existence check below.
            displayReqList = new JSONArray(reqList.toString());
            JSONArray reqListCopy = new JSONArray(displayReqList.toString());
            //ADD SELECTED ITEM TO LIST IF NOT EXIST
            for (int x = 0; x < selectedCustomInstruction.length(); x++) {
                // Chosen entries absent from the server list, such as custom ones, are appended so
                // they can still be seen and unticked; entries are matched by the integer the
                // loops call id.
                JSONObject object = selectedCustomInstruction.getJSONObject(x);
                boolean isExist = false;
                for (int y = 0; y < reqListCopy.length(); y++) {
                    JSONObject object1 = reqListCopy.getJSONObject(y);
                    int id1 = object.getInt("");
                    int id2 = object1.getInt("");
                    if (id1 == id2) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    displayReqList.put(object);
                }
            }

            // Ticks each displayed entry whose id is in the selection; the others keep selected
            // false as set by readDataArticle.
            for (int x = 0; x < displayReqList.length(); x++) {
                JSONObject object = displayReqList.getJSONObject(x);
                for (int y = 0; y < selectedCustomInstruction.length(); y++) {
                    int objId = object.getInt("");
                    int id1 = selectedCustomInstruction.getJSONObject(y).getInt("");
                    if (objId == id1) {
                        object.put("selected", true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerview_custom_instructions);
        Objects.requireNonNull(recyclerView).setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        AdapterRecyclerviewCustomInstructions adapterRecyclerview = new AdapterRecyclerviewCustomInstructions(recyclerView);
        recyclerView.setAdapter(adapterRecyclerview);
        adapterRecyclerview.setOnRecyclerViewListener(new AdapterRecyclerviewCustomInstructions.OnRecyclerViewListener() {

            @Override
            public void OnRecyclerViewItemClicked(RecyclerView recyclerView,
                                                  AdapterRecyclerviewCustomInstructions.Holder holder,
                                                  int position) {
                try {
                    // Flips the row's tick, then removes the entry with the same id from the
                    // selection or, if none matched, appends the row's object, the same instance
                    // displayReqList holds.
                    JSONObject object = displayReqList.getJSONObject(position);
                    boolean status = object.getBoolean("selected");
                    object.put("selected", !status);
                    displayReqList.put(position, object);
                    //Check if it is already exist in selectedCustomInstruction variable
                    boolean isExist = false;
                    for (int x = 0; x < selectedCustomInstruction.length(); x++) {
                        int id = object.getInt("");
                        int id2 = selectedCustomInstruction.getJSONObject(x).getInt("");
                        if (id == id2) {
                            //IF EXIST
                            selectedCustomInstruction.remove(x);
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        selectedCustomInstruction.put(object);
                    }
                    adapterRecyclerview.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                // The count follows displayReqList, which grows as custom entries are added.
                return displayReqList.length();
            }

            @Override
            public void OnRecyclerViewItemBind(RecyclerView recyclerView,
                                               AdapterRecyclerviewCustomInstructions.Holder holder,
                                               int position) {
                try {
                    holder.textViewSubtitle.setVisibility(View.GONE);
                    JSONObject object = displayReqList.getJSONObject(position);
                    holder.textView.setText(object.getString("bezeich"));
                    if (object.getBoolean("selected")) {
                        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_check_black), null);
                    } else {
                        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Save only dismisses; the dismiss listener passed in by the caller does the follow-up.
        textViewSave.setOnClickListener(v -> dialog.dismiss());
        textViewAddCustomInstruction.setOnClickListener(v -> {
            //Add custom user input instruction
            try {
                // Each custom instruction takes the next lower idCustomInstruction, starts ticked,
                // joins both the selection and the shown list, and the input row hides again; the
                // text is trimmed, and empty input still makes an entry.
                JSONObject customInstruction = new JSONObject();
                idCustomInstruction -= 1;
                customInstruction.put("bezeich", editTextInstruction.getText().toString().trim());
                customInstruction.put("", idCustomInstruction);
                customInstruction.put("", idCustomInstruction);
                customInstruction.put("selected", true);
                selectedCustomInstruction.put(customInstruction);
                displayReqList.put(customInstruction);
                adapterRecyclerview.notifyDataSetChanged();
                editTextInstruction.setText("");
                linearLayoutCustomInstruction.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Toggles the custom input row between shown and hidden.
        textViewCustomInstruction.setOnClickListener(v -> {
            if (linearLayoutCustomInstruction.getVisibility() == View.GONE) {
                linearLayoutCustomInstruction.setVisibility(View.VISIBLE);
            } else {
                linearLayoutCustomInstruction.setVisibility(View.GONE);
            }
        });
        dialog.show();
    }

    /**
     * Asks for a split value and calls splitItem only when it is above 1 and at least the absolute
     * value of the integer read from the line; with 3 read, 2 is refused and 4 is sent, and with 1
     * read, 1 is refused.
     */
    private void showPopUpSplitItem(JSONObject object) {
        try {
            final int qty = object.getInt("");
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Split Item");
            builder.setMessage("Enter splitter value:");
            final EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setSingleLine(true);
            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            editText.setLayoutParams(params);
            container.addView(editText);
            builder.setView(container);
            builder.setNegativeButton("Cancel", (dialog, which) -> Log.d("ContentValues", "onClick: " + "Cancel Split Button Event"));
            builder.setPositiveButton("", (dialog, which) -> {
                // Empty text is refused before parsing, so Integer.parseInt never sees it.
                if (editText.getText().toString().length() == 0) {
                    Toast.makeText(this, "Invalid split quantity value", Toast.LENGTH_SHORT).show();
                } else {
                    int val = Integer.parseInt(editText.getText().toString());
                    if (val < Math.abs(qty)) {
                        //NOT SPLITTABLE
                        Toast.makeText(this, "Please insert a valid numeric value to split", Toast.LENGTH_SHORT).show();
                    } else if (val >= Math.abs(qty) && val > 1) {
                        try {
                            splitItem(object.getInt("rec-id"), val);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Please insert a valid numeric value to split", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects a cancel reason, picked from ProgramProperties.cancelReasonList or typed in, then
     * calls cancelItem; selectedCancelReason holds the choice and is reset whenever the dialog is
     * dismissed.
     */
    private void showPopUpCancelItem(JSONObject object) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Custom_AlertDialog_Transparent);
        dialog.setContentView(R.layout.tablet_dialog_custom_cancel_reason);
        dialog.setOnDismissListener(dismissedDialog -> selectedCancelReason = new JSONObject());
        // Same 40% width as the instruction dialog.
        int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.4);
        Objects.requireNonNull(dialog.getWindow()).setLayout(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        try {
            // Copies the shared reason list so this dialog never changes it.
            dataCancelReason = new JSONArray(ProgramProperties.cancelReasonList.toString());
            EditText editTextCustomCancelReason = dialog.findViewById(R.id.edittext_custom_reason);
            LinearLayout linearLayoutCustomCancelReason = dialog.findViewById(R.id.container_custom_reason);
            TextView textViewCustomCancelReason = dialog.findViewById(R.id.textview_custom_reason),
                    textViewAddCustomCancelReason = dialog.findViewById(R.id.textview_add_custom_reason),
                    textViewSave = dialog.findViewById(R.id.textview_save);
            // The custom row starts hidden and unticked every time the dialog opens.
            linearLayoutCustomCancelReason.setVisibility(View.GONE);
            textViewCustomCancelReason.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            RecyclerView recyclerView = dialog.findViewById(R.id.recyclerview_custom_reason);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            AdapterRecyclerviewCustomInstructions adapterRecyclerview = new AdapterRecyclerviewCustomInstructions(recyclerView);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapterRecyclerview);
            adapterRecyclerview.setOnRecyclerViewListener(new AdapterRecyclerviewCustomInstructions.OnRecyclerViewListener() {

                @Override
                public void OnRecyclerViewItemClicked(RecyclerView recyclerView,
                                                      AdapterRecyclerviewCustomInstructions.Holder holder, int position) {
                    try {
                        // A listed reason replaces any typed one and hides the custom row.
                        JSONObject object = dataCancelReason.getJSONObject(position);
                        selectedCancelReason = new JSONObject(object.toString());
                        adapterRecyclerview.notifyDataSetChanged();
                        textViewCustomCancelReason.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        linearLayoutCustomCancelReason.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                    return dataCancelReason.length();
                }

                @Override
                public void OnRecyclerViewItemBind(RecyclerView recyclerView,
                                                   AdapterRecyclerviewCustomInstructions.Holder holder, int position) {
                    try {
                        JSONObject object = dataCancelReason.getJSONObject(position);
                        holder.textView.setText(object.getString("char1"));
                        // A row is ticked when its number1 equals the chosen reason's number1; a
                        // typed reason uses 999.
                        if (object.getInt("number1") == selectedCancelReason.getInt("number1")) {
                            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_check_black), null);
                        } else {
                            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Tapping the custom label opens the input row, or, if it is already open, clears the
            // choice and closes it.
            textViewCustomCancelReason.setOnClickListener(v -> {
                if (linearLayoutCustomCancelReason.getVisibility() == View.GONE) {
                    linearLayoutCustomCancelReason.setVisibility(View.VISIBLE);
                } else {
                    selectedCancelReason = new JSONObject();
                    textViewCustomCancelReason.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    linearLayoutCustomCancelReason.setVisibility(View.GONE);
                }
            });
            textViewAddCustomCancelReason.setOnClickListener(v -> {
                // A typed reason becomes the choice with number1 999 and its text as char1, and
                // the custom label gets the tick; blank input is refused.
                String input = editTextCustomCancelReason.getText().toString();
                if (input.trim().equals("")) {
                    Toast.makeText(MenuActivity.this, "Please input custom cancel reason", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        selectedCancelReason = new JSONObject();
                        selectedCancelReason.put("number1", 999);
                        selectedCancelReason.put("char1", editTextCustomCancelReason.getText().toString());
                        textViewCustomCancelReason.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_check_black), null);
                        adapterRecyclerview.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            textViewSave.setOnClickListener(v -> {
                // Save needs a choice: an empty selectedCancelReason serialises as {} and is
                // refused. The quantity is cancelQty when the ordered menu stored it, read with
                // getInt so numeric text converts, otherwise 1, and cancelItem receives a copy of
                // the line.
                try {
                    if (selectedCancelReason.toString().equals("{}")) {
                        Toast.makeText(MenuActivity.this, "Select Cancel Reason", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject object1 = new JSONObject(Objects.requireNonNull(object.toString()));
                        int cancelQty = object.has("cancelQty") ? object.getInt("cancelQty") : 1;
                        dialog.dismiss();
                        cancelItem(object1, selectedCancelReason.getString("char1"), cancelQty);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            System.out.println(dataCancelReason.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.show();
    }

    /**
     * Builds a dialog with the main bill beside one numbered sub-bill; tapping a line moves it
     * across, the arrows change which sub-bill is shown, and Save goes through openTable to post
     * that sub-bill. Lines come from a prepareSplitBill request fired while the dialog opens.
     */
    private void showPopUpSplitBill() {
        dialogSplitBill = new Dialog(this, R.style.Theme_Custom_AlertDialog_Transparent);
        dialogSplitBill.setContentView(R.layout.tablet_dialog_custom_split_bill);
        // No dismiss listener, so closing the dialog keeps the split arrays until the next
        // prepareSplitBill reply replaces them.
        dialogSplitBill.setOnDismissListener(null);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 80% width and 70% height, for example 960 by 560 px on a 1200 by 800 screen.
        int screenWidth = (int) (displayMetrics.widthPixels * 0.8);
        int screenHeight = (int) (displayMetrics.heightPixels * 0.7);
        Objects.requireNonNull(dialogSplitBill.getWindow()).setLayout(screenWidth, screenHeight);
        // A one-element array lets the listeners change the sub-bill number, since captured locals
        // must be effectively final; it starts at 1 and never drops below 1.
        final int[] countSubBill = {1};
        ImageView imageViewPrev = dialogSplitBill.findViewById(R.id.imageViewPrevBill),
                imageViewNext = dialogSplitBill.findViewById(R.id.imageViewNextBill);
        RecyclerView recyclerViewMainBill = dialogSplitBill.findViewById(R.id.recyclerview_main_bill),
                recyclerViewSplitBill = dialogSplitBill.findViewById(R.id.recyclerview_split_bill);
        TextView textViewSplitBill = dialogSplitBill.findViewById(R.id.textViewSplitBill),
                textViewBalance = dialogSplitBill.findViewById(R.id.textview_balance),
                textViewSave = dialogSplitBill.findViewById(R.id.textview_save);
        textViewSplitBill.setText(String.valueOf(countSubBill[0]));
        //Init Main Bill Recyclerview
        recyclerViewMainBill.setHasFixedSize(true);
        AdapterRecyclerviewCustomInstructions adapterRecyclerviewMainBill = new AdapterRecyclerviewCustomInstructions(recyclerViewMainBill);
        recyclerViewMainBill.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewMainBill.setAdapter(adapterRecyclerviewMainBill);
        //Init Split Bill Recyclerview
        recyclerViewSplitBill.setHasFixedSize(true);

        AdapterRecyclerviewCustomInstructions adapterRecyclerviewSplitBill = new AdapterRecyclerviewCustomInstructions(recyclerViewSplitBill);
        recyclerViewSplitBill.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewSplitBill.setAdapter(adapterRecyclerviewSplitBill);
        //OnRecyclerViewListener
        AdapterRecyclerviewCustomInstructions.OnRecyclerViewListener onRecyclerViewListener = new AdapterRecyclerviewCustomInstructions.OnRecyclerViewListener() {

            @Override
            public void OnRecyclerViewItemClicked(RecyclerView recyclerView,
                                                  AdapterRecyclerviewCustomInstructions.Holder holder, int position) {
                if (recyclerView == recyclerViewMainBill) {
                    //Main Bill
                    try {
                        // The tapped object is shared with dataSplitBill, so writing the shown
                        // sub-bill number into it moves the line; both views are then refiltered
                        // from dataSplitBill and the sub-bill total recomputed.
                        JSONObject object = dataSplitBillMaster.getJSONObject(position);
                        // True on every call, as the sub-bill number never falls below 1.
                        if (countSubBill[0] > 0) {
                            object.put("selected", true);
                            object.put("", countSubBill[0]);
                        }
                        dataSplitBillSplit = filterBill(dataSplitBill, countSubBill[0]);
                        dataSplitBillMaster = filterBill(dataSplitBill, 0);
                        adapterRecyclerviewMainBill.notifyDataSetChanged();
                        adapterRecyclerviewSplitBill.notifyDataSetChanged();
                        //CALCULATE TOTAL PRICE AND UPDATE TEXTVIEWBALANCE
                        DecimalFormat decimalFormat = new DecimalFormat();
                        // At most two decimals, so 12.5 shows as 12.5 and 3.14159 as 3.14.
                        decimalFormat.setMaximumFractionDigits(2);
                        double balance = calculateSplitBill();
                        textViewBalance.setText(decimalFormat.format(balance));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //Split Bill
                    try {
                        JSONObject object = dataSplitBillSplit.getJSONObject(position);
                        // Moving back writes 0, the main bill's number, but leaves selected true;
                        // such a line is no longer in dataSplitBillSplit, so Save does not send
                        // it.
                        if (countSubBill[0] > 0) {
                            object.put("selected", true);
                            object.put("", 0);
                        }
                        dataSplitBillSplit = filterBill(dataSplitBill, countSubBill[0]);
                        dataSplitBillMaster = filterBill(dataSplitBill, 0);
                        adapterRecyclerviewMainBill.notifyDataSetChanged();
                        adapterRecyclerviewSplitBill.notifyDataSetChanged();
                        //CALCULATE TOTAL PRICE AND UPDATE TEXTVIEWBALANCE
                        DecimalFormat decimalFormat = new DecimalFormat();
                        decimalFormat.setMaximumFractionDigits(2);
                        double balance = calculateSplitBill();
                        textViewBalance.setText(decimalFormat.format(balance));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                // Each side counts its own filtered array.
                return recyclerView == recyclerViewMainBill ? dataSplitBillMaster.length() : dataSplitBillSplit.length();
            }

            @Override
            public void OnRecyclerViewItemBind(RecyclerView recyclerView,
                                               AdapterRecyclerviewCustomInstructions.Holder holder, int position) {
                if (recyclerView == recyclerViewMainBill) {
                    //Main Bill
                    try {
                        JSONObject object = dataSplitBillMaster.getJSONObject(position);
                        holder.textView.setText(String.format("",
                                object.getInt(""),
                                object.getString("bezeich")));
                        // Main-bill rows are teal and sub-bill rows green, both with white text.
                        holder.itemView.setBackgroundResource(R.color.colorTeal8);
                        holder.textView.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorWhite));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //Split Bill
                    try {
                        JSONObject object = dataSplitBillSplit.getJSONObject(position);
                        holder.textView.setText(String.format("",
                                object.getInt(""),
                                object.getString("bezeich")));
                        holder.itemView.setBackgroundResource(R.color.colorLightGreen8);
                        holder.textView.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorWhite));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        adapterRecyclerviewMainBill.setOnRecyclerViewListener(onRecyclerViewListener);
        adapterRecyclerviewSplitBill.setOnRecyclerViewListener(onRecyclerViewListener);
        //OnClickEvent
        View.OnClickListener onClickListener = v -> {
            // Previous stops at sub-bill 1; next has no limit, so an empty sub-bill can be shown
            // with total 0. Only the sub-bill side is refiltered, since the main bill does not
            // change.
            if (v == imageViewPrev) {
                if (countSubBill[0] > 1) {
                    countSubBill[0] -= 1;
                    textViewSplitBill.setText(String.valueOf(countSubBill[0]));
                    dataSplitBillSplit = filterBill(dataSplitBill, countSubBill[0]);
                    adapterRecyclerviewSplitBill.notifyDataSetChanged();
                    //UPDATE TEXTVIEWBALANCE
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(2);
                    textViewBalance.setText(decimalFormat.format(calculateSplitBill()));
                }
            } else if (v == imageViewNext) {
                countSubBill[0] += 1;
                textViewSplitBill.setText(String.valueOf(countSubBill[0]));
                dataSplitBillSplit = filterBill(dataSplitBill, countSubBill[0]);
                adapterRecyclerviewSplitBill.notifyDataSetChanged();
                //UPDATE TEXTVIEWBALANCE
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);
                textViewBalance.setText(decimalFormat.format(calculateSplitBill()));
            } else if (v == textViewSave) {
                // Save re-checks the bill through openTable, whose reply posts the ticked lines of
                // the shown sub-bill.
                openTable(INTENT_FLAG_SPLIT_BILL);
            }
        };

        //Set onclick listener for each view
        imageViewPrev.setOnClickListener(onClickListener);
        imageViewNext.setOnClickListener(onClickListener);
        textViewSave.setOnClickListener(onClickListener);

        String webService = programProperties.getWebService() + "Restaurant/prepareSplitBill";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, webService,
                response -> {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Both views are emptied before parsing, so after a failed reply they hold
                        // no lines rather than those of an earlier opening.
                        dataSplitBillMaster = new JSONArray();
                        dataSplitBillSplit = new JSONArray();
                        if (object.has("response")) {
                            try {
                                if (Boolean.parseBoolean(object.getJSONObject("response").getString("outputOkFlag"))) {
                                    // Every line starts unselected; the two views are then
                                    // filtered on the sub-bill number each line arrived with, so
                                    // lines the reply already assigns appear under their number.
                                    dataSplitBill = object.getJSONObject("response").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");
                                    for (int i = 0; i < dataSplitBill.length(); i++) {
                                        JSONObject object1 = dataSplitBill.getJSONObject(i);
                                        object1.put("selected", false);
                                        dataSplitBillMaster.put(object1);
                                    }
                                    dataSplitBillMaster = filterBill(dataSplitBill, 0);
                                    dataSplitBillSplit = filterBill(dataSplitBill, countSubBill[0]);
                                    adapterRecyclerviewMainBill.notifyDataSetChanged();
                                    adapterRecyclerviewSplitBill.notifyDataSetChanged();
                                    //UPDATE TEXTVIEWBALANCE
                                    DecimalFormat decimalFormat = new DecimalFormat();
                                    decimalFormat.setMaximumFractionDigits(2);
                                    textViewBalance.setText(decimalFormat.format(calculateSplitBill()));
                                } else {
                                    Toast.makeText(MenuActivity.this, "Some input parameter has wrong values.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                Toast.makeText(MenuActivity.this, object.getString(""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(MenuActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MenuActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("dept", String.valueOf(programProperties.getDeptNum()));
                try {
                    // Without a tischnr the request still goes out, lacking that header.
                    headers.put("tischnr", String.valueOf(tableData.getInt("tischnr")));
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));
        requestQueue.add(request);
        // The dialog opens before the reply arrives and fills in when it does.
        dialogSplitBill.show();
    }

    /**
     * Up navigation finishes the activity through onBackPressed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    /**
     * Back finishes at once with no prompt, so pending lines in dataNewOrder are dropped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs on the service's background thread: lists bonded devices, and when printer_connected
     * names a saved address, closes any open link, opens an RFCOMM socket to the matching bonded
     * device, starts the reader loop and saves the device as connected.
     */
    private void findBTPrinter() {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth; the outer catch
            // absorbs the resulting exception.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                // When Bluetooth is off the system enable prompt is launched and the method
                // carries on without waiting for the answer.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // dataDeviceList is rebuilt only when at least one device is bonded; otherwise the
            // earlier list stays.
            if (pairedDevices.size() > 0) {
                dataDeviceList = new JSONArray();
                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject object = new JSONObject();
                    object.put("device_name", device.getName());
                    object.put("device_address", device.getAddress());
                    object.put("device_type", device.getType());
                    // The BluetoothDevice itself is stored so it can be read back with get and
                    // cast.
                    object.put("device", device);
                    object.put("device_status_open", false);
                    dataDeviceList.put(i, object);
                    i += 1;
                }
            }

            try {
                // Defaults to {} so a first run parses to an empty object and skips the reconnect.
                JSONObject object = new JSONObject(Objects.requireNonNull(sharedPreferencesDevice.getString("printer_connected", "{}")));
                if (object.has("device_address") && object.has("device")) {
                    //IF A PRINTER WAS CONNECTED BEFORE
                    int pos = -1;
                    // pos stays -1 when the saved address is no longer bonded; getJSONObject(-1)
                    // then throws and the JSONException catch below ends the attempt.
                    for (int i = 0; i < dataDeviceList.length(); i++) {
                        String deviceAddress = dataDeviceList.getJSONObject(i).getString("device_address");
                        if (deviceAddress.equals(object.getString("device_address"))) {
                            pos = i;
                            break;
                        }
                    }

                    //Check if it is already open
                    if (mOutputStream != null) {
                        //IF ALREADY OPEN
                        closeBTPrinter();
                        // After an existing link is closed the saved entry is cleared, so if the
                        // reconnect below fails nothing stays stored.
                        editor = sharedPreferencesDevice.edit();
                        editor.putString("printer_connected", "{}");
                        editor.apply();
                    }

                    JSONObject object1 = dataDeviceList.getJSONObject(pos);
                    mDevice = (BluetoothDevice) object1.get("device");
                    try {
                        mSocket = null;
                        UUID uuid = UUID.fromString("");

                        mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
                        // connect blocks until the link is made or fails, so this has to stay off
                        // the main thread; any failure is caught and leaves the device unmarked.
                        mSocket.connect();
                        mOutputStream = mSocket.getOutputStream();
                        mInputStream = mSocket.getInputStream();
                        // Reading starts before the device is marked open and saved.
                        beginListenForData();

                        // On success the entry is marked open and saved, so the next search
                        // reconnects to it.
                        object1.put("device_status_open", true);
                        dataDeviceList.put(pos, object1);
                        editor = sharedPreferencesDevice.edit();
                        editor.putString("printer_connected", object1.toString());
                        editor.apply();
                    } catch (Exception e) {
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
     * Starts a thread that polls the printer's input and splits it into lines at byte 10; each
     * finished line is decoded as US-ASCII and dropped, and the position resets.
     */
    private void beginListenForData() {
        try {
            final byte delimiter = 10; //This is the ASCII code for a newline character
            // Resetting these before the thread starts lets a new connection begin with an empty
            // buffer.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            Thread thread = new Thread(() -> {
                // The loop ends on interrupt, on stopWorker from closeBTPrinter, or on a read
                // IOException, which also sets stopWorker so the print paths see the link as
                // stopped.
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        // available() does not block, so the loop keeps cycling when no data
                        // arrives.
                        int bytesAvailable = mInputStream.available();
                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            mInputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                byte b = packetBytes[i];
                                if (b == delimiter) {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(
                                            readBuffer, 0,
                                            encodedBytes, 0,
                                            encodedBytes.length
                                    );
                                    new String(encodedBytes, StandardCharsets.US_ASCII);
                                    readBufferPosition = 0;
                                } else {
                                    // Bytes before the newline gather in the 1024-byte readBuffer.
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }

                    } catch (IOException ex) {
                        stopWorker = true;
                    }

                }
            });
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //func close bluetooth printer
    private void closeBTPrinter() {
        // Stops the reader loop first, then closes output, input and socket and clears them; if
        // nothing was opened the first close throws NullPointerException and the catch leaves the
        // fields unchanged.
        try {
            stopWorker = true;
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
            mOutputStream = null;
            mInputStream = null;
            mSocket = null;
            System.out.println("Bluetooth Closed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the bill text: takes the socket's stream, waits one second on the calling thread,
     * formats with createBill, writes an empty array and then the text in the platform default
     * charset, and flushes; any failure shows the reconnect toast.
     */
    private void sendData(final boolean isPrintBill) throws IOException {
        try {
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_SHORT).show();
            mOutputStream = null;
        }
        try {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mOutputStream = mSocket.getOutputStream();
            String result = createBill();
            System.out.println("PRINT RESULT : \n" + result);
            mOutputStream.write(new byte[]{});
            mOutputStream.write(result.getBytes());

            mOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as sendData for the captain order, except that a missing socket or a stream error ends
     * the method at once after a single toast.
     */
    private void sendDataCO() {
        try {
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_LONG).show();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, "An error occur when print data, please reconnect device in Printer Setting", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mOutputStream = mSocket.getOutputStream();
            String result = createBillCO();
            System.out.println("PRINT RESULT : \n" + result);
            mOutputStream.write(new byte[]{});
            mOutputStream.write(result.getBytes());

            mOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, "An error occur when print data, please connect / reconnect device in Printer Setting", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hashes the input's default-charset bytes with SHA-1 and passes the 20-byte digest, as a
     * positive BigInteger, to String.format; the misc-article dialogs compare the result with
     * miscPassword in upper case.
     */
    private static String sha1(String input) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (mDigest != null) {
            mDigest.reset();
        }
        byte[] result = mDigest.digest(input.getBytes());
        return String.format("%0" + (result.length * 2) + "", new BigInteger(1, result));
    }

    //func create captain order print data
    private String createBillCO() {
        // Builds the captain-order text: a table line with tischnr and belegung, a guest line, a
        // 32-dash rule, one line per co-line-list entry and four newlines at the end. It starts as
        // 32 spaces, which is what comes back if the reply cannot be read before the reset; a
        // later failure returns the text built so far.
        StringBuilder stringBuilder = new StringBuilder("                                ");
        JSONObject table = tableData;
        JSONArray array;
        try {
            array = dataPrintCO.getJSONObject("response").getJSONObject("coLineList").getJSONArray("co-line-list");
            stringBuilder = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            sb.insert(0, "Table ");
            sb.insert(sb.length(), table.getString("tischnr"));
            sb.insert(sb.length(), "");
            sb.insert(sb.length(), table.getString("belegung"));
            // Header lines pass through checkLengthChar32 before being appended.
            String tableInfo = ProgramMethods.checkLengthChar32(sb.toString());
            stringBuilder.insert(stringBuilder.length(), tableInfo);
            stringBuilder.insert(stringBuilder.length(), "\n");
            StringBuilder sb2 = new StringBuilder();
            sb2.insert(0, "Guest ");
            sb2.insert(sb2.length(), table.optString("bilname"));
            String guestName = ProgramMethods.checkLengthChar32(sb2.toString());
            stringBuilder.insert(stringBuilder.length(), guestName);
            stringBuilder.insert(stringBuilder.length(), "\n");
            // leftPad of a dash to 32 with dashes gives a rule of 32 dashes.
            stringBuilder.insert(stringBuilder.length(), StringUtils.leftPad("-", 32, "-"));
            stringBuilder.insert(stringBuilder.length(), "\n");
            for (int x = 0; x < array.length(); x++) {
                String qty = array.getJSONObject(x).getString("");
                String name = array.getJSONObject(x).getString("");
                StringBuilder sb3 = new StringBuilder();
                sb3.insert(0, qty);
                // One-character quantities get two spaces and longer ones one, so names line up
                // for quantities up to two characters: both 3 and 12 put the name at column 3.
                sb3.insert(sb3.length(), qty.length() == 1 ? "  " : " ");
                // Item names go through checkLengthChar with 70 here, while the bill uses 15.
                sb3.insert(sb3.length(), ProgramMethods.checkLengthChar(name, 70));
                sb3.insert(sb3.length(), "\n");
                stringBuilder.insert(stringBuilder.length(), sb3.toString());
            }

            stringBuilder.insert(stringBuilder.length(), "\n\n\n\n");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Builds the bill text from the askForBill reply: date, time and bill number, outlet, table
     * line, guest and guest info, one line per detail item with its price joined by
     * insertToEndChar, then subtotal, service charge, tax, a dash rule and total. The 32-space
     * fallback and partial text on failure work as in createBillCO.
     */
    private String createBill() {
        StringBuilder stringBuilder = new StringBuilder("                                ");
        JSONObject headerBill;
        JSONArray detailBill;
        try {
            headerBill = dataPrintBill.getJSONObject("response").getJSONObject("headerBill").getJSONArray("header-bill").getJSONObject(0);
            detailBill = dataPrintBill.getJSONObject("response").getJSONObject("detailBill").getJSONArray("detail-bill");
            stringBuilder = new StringBuilder();

            StringBuilder sb1 = new StringBuilder();
            sb1.insert(0, headerBill.getString("bill-date"));
            sb1.insert(sb1.length(), " ");
            sb1.insert(sb1.length(), headerBill.getString("bill-time"));
            sb1.insert(sb1.length(), " ");
            sb1.insert(sb1.length(), "Bill No ");
            sb1.insert(sb1.length(), headerBill.getString("bill-no"));
            String dateTime = ProgramMethods.checkLengthChar32(sb1.toString());
            stringBuilder.insert(stringBuilder.length(), dateTime);
            stringBuilder.insert(stringBuilder.length(), "\n\n");

            StringBuilder sb2 = new StringBuilder();
            sb2.insert(0, headerBill.getString("outlet-name"));
            String outletName = ProgramMethods.checkLengthChar32(sb2.toString());
            stringBuilder.insert(stringBuilder.length(), outletName);
            stringBuilder.insert(stringBuilder.length(), "\n");

            StringBuilder sb3 = new StringBuilder();
            sb3.insert(0, "Table ");
            sb3.insert(sb3.length(), headerBill.getString("table-no"));
            sb3.insert(sb3.length(), " ");
            sb3.insert(sb3.length(), headerBill.getString(""));
            sb3.insert(sb3.length(), " ");
            sb3.insert(sb3.length(), headerBill.getString("user-init"));
            String tableInfo = ProgramMethods.checkLengthChar32(sb3.toString());
            stringBuilder.insert(stringBuilder.length(), tableInfo);
            stringBuilder.insert(stringBuilder.length(), "\n");

            StringBuilder sb4 = new StringBuilder();
            sb4.insert(0, "Guest ");
            sb4.insert(sb4.length(), headerBill.getString("guest-name"));
            String guestName = ProgramMethods.checkLengthChar32(sb4.toString());
            stringBuilder.insert(stringBuilder.length(), guestName);
            stringBuilder.insert(stringBuilder.length(), "\n");

            StringBuilder sb5 = new StringBuilder();
            sb5.insert(0, headerBill.getString("guest-info"));
            String guestInfo = ProgramMethods.checkLengthChar32(sb5.toString());
            stringBuilder.insert(stringBuilder.length(), guestInfo);
            stringBuilder.insert(stringBuilder.length(), "\n\n");

            for (int x = 0; x < detailBill.length(); x++) {
                String qty = detailBill.getJSONObject(x).getString("article-qty");
                String name = detailBill.getJSONObject(x).getString("article-name");
                String price = detailBill.getJSONObject(x).getString("article-price");
                StringBuilder sb6 = new StringBuilder();
                sb6.insert(0, qty);
                // Same quantity spacing as the captain order, one or two spaces after the
                // quantity.
                sb6.insert(sb6.length(), qty.length() == 1 ? "  " : " ");
                sb6.insert(sb6.length(), ProgramMethods.checkLengthChar(name, 15));
                StringBuilder sb7 = new StringBuilder();
                sb7.insert(0, ProgramMethods.insertToEndChar(sb6.toString(), price));
                sb7.insert(sb7.length(), "\n");
                stringBuilder.insert(stringBuilder.length(), sb7.toString());
            }

            // Labels under the items get two leading spaces when every article-qty is one
            // character and three otherwise.
            boolean allQtySingleDigit = true;
            for (int x = 0; x < detailBill.length(); x++) {
                if (detailBill.getJSONObject(x).getString("article-qty").length() > 1) {
                    allQtySingleDigit = false;
                    break;
                }
            }
            String space = allQtySingleDigit ? "  " : "   ";
            stringBuilder.insert(
                    stringBuilder.length(),
                    ProgramMethods.insertToEndChar(space + "Subtotal", headerBill.getString("subtotal"))
            );
            stringBuilder.insert(stringBuilder.length(), "\n\n");
            stringBuilder.insert(
                    stringBuilder.length(),
                    ProgramMethods.insertToEndChar(space + "SERVICE CHARGE", headerBill.getString("service"))
            );
            stringBuilder.insert(stringBuilder.length(), "\n");

            stringBuilder.insert(
                    stringBuilder.length(),
                    ProgramMethods.insertToEndChar(space + "GOVERNMENT TAX", headerBill.getString(""))
            );

            stringBuilder.insert(stringBuilder.length(), "\n");
            stringBuilder.insert(stringBuilder.length(), StringUtils.leftPad("-", 32, "-"));
            stringBuilder.insert(stringBuilder.length(), "\n");

            stringBuilder.insert(
                    stringBuilder.length(),
                    ProgramMethods.insertToEndChar(space + "TOTAL", headerBill.getString("grandtotal"))
            );

            // Four newlines after the total end the text.
            stringBuilder.insert(stringBuilder.length(), "\n\n\n\n");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * A Service subclass whose onStartCommand runs findBTPrinter on a new thread and returns
     * START_STICKY; onBind returns null, so it cannot be bound. As an inner class it reaches the
     * activity's printer fields directly.
     */
    private class FindBluetoothDevice extends Service {

        private boolean isRunning = false;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            isRunning = true;
            System.out.println("Searching device..");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The thread runs findBTPrinter on the activity that created this instance.
            new Thread(() -> {
                findBTPrinter();
                System.out.println("Searching device..");
            }).start();
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            isRunning = false;
            System.out.println("Stop searching device..");
        }

    }

    /**
     * Sums betrag over the shown sub-bill; a line without a readable betrag is skipped, and an
     * empty sub-bill totals 0.
     */
    private double calculateSplitBill() {
        double total = 0;
        for (int i = 0; i < dataSplitBillSplit.length(); i++) {
            try {
                total += dataSplitBillSplit.getJSONObject(i).getDouble("betrag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Returns the entries of billArray whose sub-bill number equals splitPos, 0 for the main bill.
     * The result holds the same objects, not copies, which lets the split dialog's taps move
     * lines. A line without that number stops the scan, shows a toast and returns what was
     * gathered.
     */
    private JSONArray filterBill(JSONArray billArray, int splitPos) {
        JSONArray output = new JSONArray();
        try {
            for (int i = 0; i < billArray.length(); i++) {
                JSONObject object = billArray.getJSONObject(i);
                if (object.getInt("") == splitPos) {
                    output.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(MenuActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        return output;
    }
}

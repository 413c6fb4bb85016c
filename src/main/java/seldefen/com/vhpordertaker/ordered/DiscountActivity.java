/*
 * Lets the user pick rows of a table's bill, apply a percentage discount to them through the web
 * service, and post the result. onPostCreate calls loadData, which gets the rows, bill and article
 * entries from a bundled asset or from prepareDiscount and hands them to readData; readData fills
 * menuDisplay, which the adapter shows. Row checkboxes, three radio buttons grouped by umsatzart,
 * the select-all box and a debounced percentage field each mark rows through their selected and
 * prtflag keys and call calculateDiscount, whose reply sets the totals and enables miPost. Posting
 * confirms, calls openTable to compare bill numbers, then calls postDiscount, and the screen
 * finishes with RESULT_OK on success.
 */
package seldefen.com.vhpordertaker.ordered;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

/**
 * The activity is itself the change listener for chkAll only; the radio buttons and the row
 * checkboxes use their own anonymous listeners.
 */
public class DiscountActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener  {

    /**
     * Totals from the last calculation, formatted with at most two fraction digits; the post menu
     * handler parses txtDiscount and txtBalance back from this text before it shows its dialog.
     */
    private TextView txtAmount, txtDiscount, txtBalance;
    /**
     * The percentage field; its text goes out as the procent header in both calculateDiscount and
     * postDiscount, and MinMaxFilter keeps it within -100 to 100.
     */
    private EditText editDiscount;
    /**
     * A clickable text that recalculates from the rows marked selected; the sign button, the
     * debounced text watcher and every row checkbox reach it through performClick.
     */
    private TextView btnDiscount;
    private RecyclerView recyclerView;
    /**
     * The select-all box; readCalculateDiscountData sets it with its listener detached after each
     * calculation.
     */
    private CheckBox chkAll;
    private DiscountAdapter discountAdapter;

    /**
     * Rows of the prepareDiscount reply. readData adds these same row objects to menuDisplay, so a
     * change to a menuDisplay row is also a change here.
     */
    private JSONArray MENU = new JSONArray();
    /**
     * The adapter's data and the shared selection state. Each row carries selected, which
     * btnDiscount and posting read, and after a bulk selection or a row tick also prtflag, which
     * the radio buttons and chkAll read.
     */
    private JSONArray menuDisplay = new JSONArray();
    /**
     * Entries carrying artnr and umsatzart; the radio buttons match them to menuDisplay rows by
     * artnr to decide which rows join a group.
     */
    private JSONArray tHArtikel = new JSONArray();
    /**
     * Only the first entry is read, for its rec-id in postDiscount.
     */
    private JSONArray tHBill = new JSONArray();

    /**
     * Parsed from the tableData intent extra and read for tischnr, departement and rechnr. It
     * stays null when the extra is absent or does not parse, and every later use expects it to be
     * set.
     */
    private JSONObject tableData;
    /**
     * Created in onCreateOptionsMenu, starts disabled, and is switched on only by a calculation
     * reply whose balance and discount are both nonzero.
     */
    MenuItem miPost;
    private RadioButton buttonFood, buttonBvrg, buttonOther;

    private ProgramProperties programProperties;

    /**
     * Article numbers from the prepareDiscount reply. The bulk selections, by radio button or by
     * chkAll, leave rows with any of these artnr values unselected with prtflag 0.
     */
    int discArt1, discArt2, discArt3;

    /**
     * The one-shot timer of the latest edit to editDiscount; each new edit cancels it and makes a
     * new one.
     */
    private Timer timerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        // Settings read throughout the screen: offline mode, the web service base address, user
        // name and key, department number and user initials.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref",MODE_PRIVATE));
        if(getSupportActionBar() != null){
            ActionBar actionBar;
            actionBar = getSupportActionBar();
            // DISPLAY_SHOW_CUSTOM shows common_toolbar_layout instead of the default title, which
            // is why Title and Subtitle are looked up right after setCustomView.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.common_toolbar_layout);
            TextView textTitle = findViewById(R.id.Title);
            TextView textSubtitle = findViewById(R.id.Subtitle);
            textTitle.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
            textSubtitle.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
            // The title is the application's label, looked up from its resource id.
            textTitle.setText(getString(getApplicationInfo().labelRes));
            textSubtitle.setText("Discount");
        }
        if(getIntent().hasExtra("tableData")){
            try {
                // A parse failure only shows a toast, so the screen opens with tableData still
                // null.
                tableData = new JSONObject(getIntent().getStringExtra("tableData"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DiscountActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        buttonFood = findViewById(R.id.buttonFood);
        buttonFood.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // Selecting Food rebuilds the whole selection from scratch; unchecking does nothing here,
        // since the button that becomes checked runs its own listener.
        buttonFood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    try {
                        // Every row is cleared first, including prtflag, so that the prtflag
                        // filter below sends only the rows of this group.
                        for(int i = 0; i<menuDisplay.length(); i++){
                            menuDisplay.getJSONObject(i).put("selected", false);
                            menuDisplay.getJSONObject(i).put("prtflag", 0);

                        }
                        for(int i = 0; i<tHArtikel.length(); i++){
                            JSONObject objArt = tHArtikel.getJSONObject(i);
                            // Example: rows with artnr 10, 20 and 30; tHArtikel gives artnr 10
                            // umsatzart 3, artnr 20 umsatzart 5 and artnr 30 umsatzart 4; discArt1
                            // is 20. Row 10 becomes selected with prtflag 1, row 20 matches but
                            // stays out as a discArt row, and row 30 is not in this group, so only
                            // row 10 is sent.
                            if(objArt.getInt("umsatzart") == 3 || objArt.getInt("umsatzart") == 5){
                                //mungkin jadi disc
                                int arti = objArt.getInt("artnr");
                                // Each matching entry is compared with every row, so a row matched
                                // by two entries is simply set twice to the same values.
                                for(int x = 0; x<menuDisplay.length(); x++){
                                    JSONObject objMnu = menuDisplay.getJSONObject(x);
                                    if(objMnu.getInt("artnr") == arti){
                                        if(objMnu.getInt("artnr") == discArt1 || objMnu.getInt("artnr") == discArt2 || objMnu.getInt("artnr") == discArt3){
                                            //tdk ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 0);
                                        }else{
                                            //ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 1);
                                            menuDisplay.getJSONObject(x).put("selected", true);
                                        }
                                    }
                                }
                            }
                        }
                        // Each sent row is a copy made by serialising and reparsing it, so the
                        // request is a snapshot apart from menuDisplay. A group with no rows sends
                        // an empty list, which still asks for new totals.
                        JSONArray newSend = new JSONArray();
                        for(int i = 0; i<menuDisplay.length(); i++){
                            JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                            if(obj.getInt("prtflag")==1){
                                newSend.put(obj);
                            }
                        }
                        // The body has the shape {"request":{"MENU":{"MENU":[rows]}}}, the same in
                        // every request this screen builds.
                        JSONObject jsonSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newSend)));
                        calculateDiscount(jsonSend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        buttonBvrg = findViewById(R.id.buttonBvrg);
        buttonBvrg.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // The same procedure as the Food button, for umsatzart 3 or 6; rows of umsatzart 3 are
        // selected by either button.
        buttonBvrg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    try {
                        for(int i = 0; i<menuDisplay.length(); i++){
                            menuDisplay.getJSONObject(i).put("selected", false);
                            menuDisplay.getJSONObject(i).put("prtflag", 0);

                        }
                        for(int i = 0; i<tHArtikel.length(); i++){
                            JSONObject objArt = tHArtikel.getJSONObject(i);
                            if(objArt.getInt("umsatzart") == 3 || objArt.getInt("umsatzart") == 6){
                                //mungkin jadi disc
                                int arti = objArt.getInt("artnr");
                                for(int x = 0; x<menuDisplay.length(); x++){
                                    JSONObject objMnu = menuDisplay.getJSONObject(x);
                                    if(objMnu.getInt("artnr") == arti){
                                        if(objMnu.getInt("artnr") == discArt1 || objMnu.getInt("artnr") == discArt2 || objMnu.getInt("artnr") == discArt3){
                                            //tdk ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 0);
                                        }else{
                                            //ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 1);
                                            menuDisplay.getJSONObject(x).put("selected", true);
                                        }
                                    }
                                }
                            }
                        }
                        JSONArray newSend = new JSONArray();
                        for(int i = 0; i<menuDisplay.length(); i++){
                            JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                            if(obj.getInt("prtflag")==1){
                                newSend.put(obj);
                            }
                        }
                        JSONObject jsonSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newSend)));
                        calculateDiscount(jsonSend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        buttonOther = findViewById(R.id.buttonOther);
        buttonOther.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // The same procedure again, for umsatzart 4 only.
        buttonOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    try {
                        for(int i = 0; i<menuDisplay.length(); i++){
                            menuDisplay.getJSONObject(i).put("selected", false);
                            menuDisplay.getJSONObject(i).put("prtflag", 0);

                        }
                        for(int i = 0; i<tHArtikel.length(); i++){
                            JSONObject objArt = tHArtikel.getJSONObject(i);
                            if(objArt.getInt("umsatzart") == 4){
                                //mungkin jadi disc
                                int arti = objArt.getInt("artnr");
                                for(int x = 0; x<menuDisplay.length(); x++){
                                    JSONObject objMnu = menuDisplay.getJSONObject(x);
                                    if(objMnu.getInt("artnr") == arti){
                                        if(objMnu.getInt("artnr") == discArt1 || objMnu.getInt("artnr") == discArt2 || objMnu.getInt("artnr") == discArt3){
                                            //tdk ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 0);
                                        }else{
                                            //ikutan
                                            menuDisplay.getJSONObject(x).put("prtflag", 1);
                                            menuDisplay.getJSONObject(x).put("selected", true);
                                        }
                                    }
                                }
                            }
                        }
                        JSONArray newSend = new JSONArray();
                        for(int i = 0; i<menuDisplay.length(); i++){
                            JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                            if(obj.getInt("prtflag")==1){
                                newSend.put(obj);
                            }
                        }
                        JSONObject jsonSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newSend)));
                        calculateDiscount(jsonSend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        ImageView imgSigned = findViewById(R.id.imgSigned);
        imgSigned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This flips the sign of the current value, for example "10" becomes "-10.0". It
                // then recalculates through btnDiscount. An empty field or a lone "-" is left as it is.
                try {
                    double temp = Double.parseDouble(editDiscount.getText().toString()) * (-1);
                    // setText also runs the input filters and fires the text watcher, so a second
                    // calculation follows 1500 ms after the immediate one below.
                    editDiscount.setText(String.valueOf(temp));
                    btnDiscount.performClick();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        chkAll = findViewById(R.id.chkAll);
        chkAll.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // Listener of chkAll is this activity's onCheckedChanged.
        chkAll.setOnCheckedChangeListener(this);
        btnDiscount = findViewById(R.id.btnDiscount);
        btnDiscount.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // Unlike the bulk selections, this sends rows by their selected flag rather than prtflag,
        // so rows ticked one by one in the list are included.
        btnDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONArray newSend = new JSONArray();
                    for(int i = 0; i<menuDisplay.length(); i++){
                        JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                        if(obj.getBoolean("selected")){
                            newSend.put(obj);
                        }
                    }
                    JSONObject jsonSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newSend)));
                    calculateDiscount(jsonSend);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        editDiscount = findViewById(R.id.editDiscount);
        editDiscount.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        // The starting "0" is set before the text watcher is added, so it schedules no
        // calculation.
        editDiscount.setText("0");
        // The key listener restricts typed characters; the input filter below then restricts the
        // resulting value.
        editDiscount.setKeyListener(SignedDecimalKeyListener.getInstance());
        // setFilters replaces any filters from the layout, so the range filter is the only one
        // applied.
        editDiscount.setFilters( new InputFilter[]{ new MinMaxFilter(-100, 100)});
        editDiscount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit schedules a one-shot Timer, which recalculates through btnDiscount
                // 1500 ms later on the UI thread. The previous edit's timer is cancelled, so typing
                // "15" leads to one calculation.
                if (timerHandler != null) timerHandler.cancel();
                timerHandler = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so the click is posted to
                        // the UI thread before it touches any view.
                        runOnUiThread(() -> btnDiscount.performClick());
                    }
                };
                timerHandler.schedule(timerTask, 1500) ;
            }
        });
        txtAmount = findViewById(R.id.txtAmount);
        // The totals start at "0", which the post handler parses as 0, so no post dialog appears
        // until a calculation has filled them.
        txtAmount.setText("0");
        txtDiscount = findViewById(R.id.txtDiscount);
        txtDiscount.setText("0");
        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setText("0");
        txtAmount.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        txtDiscount.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
        txtBalance.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
    }

    /**
     * Called after each calculation reply; nothing happens when no view has focus or the focused
     * view is not attached to a window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(view != null && view.getWindowToken() != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading happens here, after onCreate has found recyclerView, which readData needs when
        // it attaches the adapter.
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also reached from the toolbar's home button through onOptionsItemSelected.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home item is handled here; every item still goes on to the superclass, whose
        // result is returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_post, menu);
        miPost = menu.findItem(R.id.miPost);
        // Even when the item is enabled, the dialog appears only if the displayed balance and
        // discount are both nonzero; "Yes" starts the post sequence with openTable.
        miPost.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The totals are parsed with the locale format they are shown in. For example,
                // "1,250.57" (or "1.250,57") becomes 1250.57.
                double discount = new DecimalFormat().parse(txtDiscount.getText().toString(), new ParsePosition(0)).doubleValue();
                double balance = new DecimalFormat().parse(txtBalance.getText().toString(), new ParsePosition(0)).doubleValue();
                if(balance != 0 && discount != 0){
                    AlertDialog.Builder builderPost = new AlertDialog.Builder(DiscountActivity.this);
                    builderPost.setTitle("Confirmation");
                    builderPost.setMessage("Are you sure you want to post this discount items?");
                    builderPost.setNegativeButton("No", null);
                    builderPost.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openTable();
                        }
                    });
                    builderPost.show();
                }
                // Returning false leaves the click unconsumed, so onOptionsItemSelected also runs
                // for it and acts only on the home item.
                return false;
            }
        });
        miPost.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Gets the rows, bill and article entries for the table, from a bundled asset in offline mode
     * or from the prepareDiscount service otherwise; both paths hand the parsed object to
     * readData.
     */
    private void loadData() {
        if (programProperties.isOffline()) {
            try {
                JSONObject json = null;
                String jsonName;
                // Tables 3 and 6 each have their own asset; any other tischnr uses
                // prepareDiscount.json.
                switch (tableData.getInt("tischnr")){
                    case 3: jsonName = "prepareDiscount3.json"; break;
                    case 6: jsonName = "prepareDiscount6.json"; break;
                    default: jsonName = "prepareDiscount.json"; break;
                }
                InputStream is = getAssets().open(jsonName);
                // The buffer is sized by available() and filled by a single read; the contents are
                // parsed only when that read did not report end of stream.
                int size = is.available();
                byte[] buffer = new byte[size];

                int retVal = is.read(buffer);
                is.close();

                if (retVal != -1) {
                    String json_contents = new String(buffer, "UTF-8");
                    json = new JSONObject(json_contents);
                    readData(json);
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A GET request whose parameters travel as headers; tischnr is sent as the string
            // value from tableData.
            String url = programProperties.getWebService()+"Restaurant/prepareDiscount";
            RequestQueue mRequestQueue;
            mRequestQueue = ProgramMethods.requestQueue(DiscountActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                readData(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Volley errors such as timeouts can carry no message, hence the fixed
                    // fallback text.
                    if(error.getLocalizedMessage() != null){
                        Toast.makeText(DiscountActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(DiscountActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("inputUsername", programProperties.getUsername());
                    params.put("inputUserkey", programProperties.getUserkey());
                    params.put("dept", String.valueOf(programProperties.getDeptNum()));
                    try {
                        params.put("tischnr", tableData.getString("tischnr"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return params;
                }
            };
            // REQUEST_TIME_OUT as the initial timeout, one retry, and Volley's default backoff
            // multiplier; the other requests here use the same policy.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    ProgramProperties.REQUEST_TIME_OUT,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mRequestQueue.add(stringRequest);
        }
    }

    /**
     * outputOkFlag is read as a string and passed to Boolean.parseBoolean, so only "true" in any
     * letter case counts as success; any other value leaves the list empty without a message. A
     * reply without a response object shows its _retVal instead.
     */
    private void readData(JSONObject json) {
        try {
            if(json.has("response")){
                if(Boolean.parseBoolean(json.getJSONObject("response").getString("outputOkFlag"))){
                    MENU = json.getJSONObject("response").getJSONObject("MENU").getJSONArray("MENU");
                    tHBill = json.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                    tHArtikel = json.getJSONObject("response").getJSONObject("tHArtikel").getJSONArray("t-h-artikel");

                    discArt1 = json.getJSONObject("response").getInt("discArt1");
                    discArt2 = json.getJSONObject("response").getInt("discArt2");
                    discArt3 = json.getJSONObject("response").getInt("discArt3");

                    // Each MENU row gets selected set to false and is added, as the same object,
                    // to menuDisplay; no row gets prtflag here.
                    for (int i=0; i<MENU.length(); i++){
                        JSONObject jsonObject =  MENU.getJSONObject(i);
                        jsonObject.put("selected", false);
                        menuDisplay.put(jsonObject);
                    }
                    // The adapter receives menuDisplay itself, so every write the listeners make
                    // to menuDisplay rows is what the adapter binds.
                    discountAdapter = new DiscountAdapter(menuDisplay);
                    recyclerView.setAdapter(discountAdapter);
                    discountAdapter.notifyDataSetChanged();
                }
            }else{
                Toast.makeText(DiscountActivity.this, json.getString("_retVal"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First step of posting: asks openTable for the table's current bill before anything is
     * posted, and readOpenTableData decides whether to go on.
     */
    private void openTable() {
        String url = programProperties.getWebService()+"Restaurant/openTable";
        RequestQueue mRequestQueue;
        mRequestQueue = ProgramMethods.requestQueue(DiscountActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            readOpenTableData(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(e.getLocalizedMessage() != null){
                                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(DiscountActivity.this, "Fail to post discount", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if(error.getLocalizedMessage() != null){
                    Toast.makeText(DiscountActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(DiscountActivity.this, "Fail to post discount", Toast.LENGTH_SHORT).show();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("inputUsername", programProperties.getUsername());
                params.put("inputUserkey", programProperties.getUserkey());

                try {
                    // currDept comes from the departement of tableData here, while the other
                    // requests send the dept setting from programProperties.
                    params.put("currDept", String.valueOf(tableData.getInt("departement")));
                    params.put("tischnr", String.valueOf(tableData.getInt("tischnr")));
                } catch (JSONException e) {
                    if(e.getLocalizedMessage() != null){
                        Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(DiscountActivity.this, "Fail to post discount", Toast.LENGTH_SHORT).show();
                    }
                }
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                ProgramProperties.REQUEST_TIME_OUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(stringRequest);
    }

    /**
     * The post goes ahead only when the rechnr in tableData equals the one in the reply. A
     * different number shows a dialog that ends the screen with RESULT_CANCELED, and without
     * rechnr in tableData nothing further happens.
     */
    private void readOpenTableData(JSONObject json) {
        try {
            if(json.has("response")){
                if(tableData.has("rechnr")){
                    if(tableData.getInt("rechnr") == json.getJSONObject("response").getInt("rechnr")){
                        // Rows are chosen by selected, the same rule btnDiscount uses, and sent as
                        // reparsed copies.
                        JSONArray newSend = new JSONArray();
                        for(int i = 0; i<menuDisplay.length(); i++){
                            JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                            if(obj.getBoolean("selected")){
                                newSend.put(obj);
                            }
                        }
                        JSONObject jsonSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newSend)));
                        postDiscount(jsonSend);
                    } else{
                        AlertDialog.Builder builderClose = new AlertDialog.Builder(DiscountActivity.this);
                        builderClose.setTitle("Data Changed");
                        builderClose.setMessage("The bill has been closed for this table_white. This page will be automatically closed");
                        builderClose.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setResult(AppCompatActivity.RESULT_CANCELED);
                                finish();
                            }
                        });
                        builderClose.show();
                    }
                }
            }else{
                Toast.makeText(DiscountActivity.this, json.getString("_retVal"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(e.getLocalizedMessage() != null){
                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(DiscountActivity.this, "Fail to post discount", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the chosen rows and the percentage to postDiscount; readPostDiscountData ends the
     * screen on success.
     */
    private void postDiscount(final JSONObject jsonSend) {
        String url = programProperties.getWebService()+"Restaurant/postDiscount";
        RequestQueue mRequestQueue;
        mRequestQueue = ProgramMethods.requestQueue(DiscountActivity.this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonSend,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        readPostDiscountData(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if(error.getLocalizedMessage() != null){
                    Toast.makeText(DiscountActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(DiscountActivity.this, "Fail to post discount", Toast.LENGTH_SHORT).show();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                try {
                    headers.put("dept", String.valueOf(programProperties.getDeptNum()));
                    // recId is the rec-id of the first tHBill entry; a JSONException on this or
                    // the next lines skips every header put after it in this block.
                    headers.put("recId", String.valueOf(tHBill.getJSONObject(0).getInt("rec-id")));
                    headers.put("tischnr", String.valueOf(tableData.getInt("tischnr")));
                    headers.put("currSelect", "0");
                    // procent is read from editDiscount when Volley builds the headers, so it is
                    // the field's text at that moment rather than when postDiscount was called.
                    headers.put("procent", editDiscount.getText().toString());
                    headers.put("userInit", programProperties.getUserinit());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }

                // Put outside the try block, so Accept is sent even when a JSON lookup above
                // failed.
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Starts empty, so an encoding failure sends an empty body.
                byte[] body = new byte[0];
                try {
                    body = jsonSend.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                String contentType = "application/json";
                return contentType;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                ProgramProperties.REQUEST_TIME_OUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(objectRequest);
    }

    /**
     * Only outputOkFlag "true" closes the screen with RESULT_OK; any other flag leaves the screen
     * open with no message.
     */
    private void readPostDiscountData(JSONObject json) {
        try {
            if(json.has("response")){
                if(Boolean.parseBoolean(json.getJSONObject("response").getString("outputOkFlag"))){
                    setResult(AppCompatActivity.RESULT_OK);
                    finish();
                }
            }else{
                Toast.makeText(DiscountActivity.this, json.getString("_retVal"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * In offline mode this only shows a toast, so totals stay at their last values and miPost is
     * never enabled. Otherwise a blank percentage, for example after all text was deleted, sends
     * nothing.
     */
    private void calculateDiscount(final JSONObject jsonSend) {
        if (programProperties.isOffline()) {
            Toast.makeText(DiscountActivity.this, "This feature is available on live version only", Toast.LENGTH_SHORT).show();
        } else {
            // The percentage is captured here, so the headers carry the value at call time even if
            // the field changes before Volley sends.
            final String procent = editDiscount.getText().toString();
            if(!procent.trim().equals("")){
                String url = programProperties.getWebService()+"Restaurant/calculateDiscount";
                RequestQueue mRequestQueue;
                mRequestQueue = ProgramMethods.requestQueue(DiscountActivity.this);
                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonSend,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                readCalculateDiscountData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if(error.getLocalizedMessage() != null){
                            Toast.makeText(DiscountActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(DiscountActivity.this, "Fail to calculate discount", Toast.LENGTH_SHORT).show();
                        }
                    }
                }){
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        try {
                            headers.put("inputUsername", programProperties.getUsername());
                            headers.put("inputUserkey", programProperties.getUserkey());
                            headers.put("dept", String.valueOf(programProperties.getDeptNum()));
                            headers.put("tischnr", String.valueOf(tableData.getInt("tischnr")));
                            headers.put("procent", procent);
                            headers.put("userInit", programProperties.getUserinit());

                            headers.put("Accept", "application/json");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        return headers;
                    }

                    @Override
                    public byte[] getBody() {
                        byte[] body = new byte[0];
                        try {
                            body = jsonSend.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        return body;
                    }

                    @Override
                    public String getBodyContentType() {
                        String contentType = "application/json";
                        return contentType;
                    }
                };
                objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        ProgramProperties.REQUEST_TIME_OUT,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mRequestQueue.add(objectRequest);
            }
        }
    }

    /**
     * Shows the returned totals, sets miPost, refreshes the list and updates chkAll; the list
     * refresh and the chkAll update also run when the reply has no response object.
     */
    private void readCalculateDiscountData(JSONObject json) {
        try {
            if(json.has("response")){
                if(Boolean.parseBoolean(json.getJSONObject("response").getString("outputOkFlag"))){
                    double discount = json.getJSONObject("response").getDouble("outputDiscount");
                    // Posting stays disabled when either the balance or the calculated discount is
                    // zero.
                    if(json.getJSONObject("response").getDouble("outputBalance") == 0 || discount == 0){
                        miPost.setEnabled(false);
                    }else{
                        miPost.setEnabled(true);
                    }
                    // Example: an outputDiscount of 1250.567 is shown as 1,250.57 with an English
                    // default locale; grouping and decimal signs follow the default locale, which
                    // the post handler's parse also uses.
                    DecimalFormat df = new DecimalFormat();
                    df.setMaximumFractionDigits(2);
                    txtAmount.setText(df.format(json.getJSONObject("response").getDouble("outputAmount")));
                    txtDiscount.setText(df.format(json.getJSONObject("response").getDouble("outputDiscount")));
                    txtBalance.setText(df.format(json.getJSONObject("response").getDouble("outputBalance")));
                }
            }else{
                Toast.makeText(DiscountActivity.this, json.getString("_retVal"), Toast.LENGTH_SHORT).show();
            }
            // menuDisplay rows may have been changed by the bulk selections, so all rows are
            // rebound. There is no adapter when the initial load failed.
            if (discountAdapter != null) discountAdapter.notifyDataSetChanged();

            // chkAll becomes checked only when no row is unselected, and an empty list counts as
            // all selected. Example: after chkAll is ticked, a row left out because its artnr
            // equals discArt1 stays unselected, so the box is unchecked when the reply arrives.
            boolean checkAll = false;
            boolean found = false;
            for(int i = 0; i<menuDisplay.length(); i++){
                if(!menuDisplay.getJSONObject(i).getBoolean("selected")){
                    found = true;
                }
            }
            if(found){
                checkAll = false;
            }else{
                checkAll = true;
            }
            // Detaching the listener keeps this setChecked from running onCheckedChanged, which
            // would rebuild the selection and start another calculation.
            chkAll.setOnCheckedChangeListener(null);
            chkAll.setChecked(checkAll);
            chkAll.setOnCheckedChangeListener(DiscountActivity.this);

            hideKeyboard();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        buttonFood.setChecked(false);
        buttonBvrg.setChecked(false);
        buttonOther.setChecked(false);
        try {
            if(isChecked){
                for(int i = 0; i<menuDisplay.length(); i++){
                    menuDisplay.getJSONObject(i).put("selected", false);
                    menuDisplay.getJSONObject(i).put("prtflag", 0);
                    JSONObject objMnu = menuDisplay.getJSONObject(i);
                    if(objMnu.getInt("artnr") == discArt1 || objMnu.getInt("artnr") == discArt2 || objMnu.getInt("artnr") == discArt3){
                        //tdk ikutan
                        menuDisplay.getJSONObject(i).put("prtflag", 0);
                    }else{
                        //ikutan
                        menuDisplay.getJSONObject(i).put("prtflag", 1);
                        menuDisplay.getJSONObject(i).put("selected", true);
                    }
                }
            }else{
                for(int i = 0; i<menuDisplay.length(); i++) {
                    menuDisplay.getJSONObject(i).put("selected", false);
                    menuDisplay.getJSONObject(i).put("prtflag", 0);
                }
            }
            JSONArray newMENU = new JSONArray();
            for(int i = 0; i<menuDisplay.length(); i++){
                JSONObject obj = new JSONObject(menuDisplay.getJSONObject(i).toString());
                if(obj.getInt("prtflag")==1){
                    newMENU.put(obj);
                }
            }
            JSONObject newSend = new JSONObject().put("request", new JSONObject().put("MENU", new JSONObject().put("MENU", newMENU)));
            calculateDiscount(newSend);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Shows each menuDisplay row as a checkbox labelled with its bezeich; ticking writes into the
     * shared row and recalculates.
     */
    class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountViewHolder> {
        /**
         * Set to the position of the first row ticked through this adapter; each later tick
         * refreshes that row as well as its own.
         */
        Integer lastSelected = null;
        JSONArray dataList = new JSONArray();

        DiscountAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }
        @Override
        public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DiscountActivity.this).inflate(R.layout.common_recycler_row_check, parent, false);
            DiscountViewHolder viewHolder = new DiscountViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final DiscountViewHolder holder, final int position) {
            try {
                final JSONObject jsonObject = dataList.getJSONObject(position);
                holder.checkBox.setText(jsonObject.getString("bezeich"));
                // The listener is removed before setChecked because a recycled holder still
                // carries a listener, which would fire for this programmatic change and start a
                // calculation.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(jsonObject.getBoolean("selected"));
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        try {
                            // Writes go to the holder's current adapter position; the row gets
                            // prtflag 1 whether it was ticked or unticked.
                            dataList.getJSONObject(holder.getAdapterPosition()).put("selected", isChecked);
                            dataList.getJSONObject(holder.getAdapterPosition()).put("prtflag", 1);

                            if (lastSelected == null) {
                                lastSelected = position;
                                recyclerView.getAdapter().notifyItemChanged(position);
                            } else {
                                recyclerView.getAdapter().notifyItemChanged(lastSelected);
                                recyclerView.getAdapter().notifyItemChanged(position);
                            }
                            // Each tick or untick recalculates at once from the rows whose
                            // selected flag is true.
                            btnDiscount.performClick();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        class DiscountViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            DiscountViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox);
                checkBox.setTypeface(EasyFonts.robotoMedium(DiscountActivity.this));
            }
        }
    }

    /**
     * Keeps the field's numeric value within a range by refusing any edit whose result would fall
     * outside it.
     */
    private class MinMaxFilter implements InputFilter {

        private int mIntMin, mIntMax;

        MinMaxFilter(int minValue, int maxValue) {
            this.mIntMin = minValue;
            this.mIntMax = maxValue;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The check puts the typed text in place of the replaced range, where the cursor
                // is. For example, "5" followed by "0" gives 50 and is kept, while "50" followed by
                // "0" gives 500 and is dropped. An empty field or a lone "-" is kept while editing.
                String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                if (result.equals("") || result.equals("-"))
                    return null;
                // Text that still fails to parse, such as "-.", raises NumberFormatException,
                // shows its message and is dropped by the empty return below.
                Double input = Double.parseDouble(result);
                if (isInRange(mIntMin, mIntMax, input))
                    return null;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(DiscountActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            return "";
        }

        /**
         * Inclusive at both ends and accepts the bounds in either order; with -100 and 100, both
         * -100 and 100 pass, while 100.5 and -101 do not.
         */
        private boolean isInRange(int a, int b, double c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Restricts keys to digits, a minus sign and a decimal point, then refuses a minus sign after
     * the first position, a point at the first position and a second point.
     */
    private static class SignedDecimalKeyListener extends NumberKeyListener {

        private static final char[] CHARACTERS = new char[] {
                '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' };

        private char[] mAccepted;
        /**
         * One listener shared by every field that asks for it through getInstance.
         */
        private static SignedDecimalKeyListener sInstance;

        @Override
        protected char[] getAcceptedChars() {
            return mAccepted;
        }

        /**
         * Returns the shared listener that accepts digits, a minus sign and a decimal point.
         */
        static SignedDecimalKeyListener getInstance() {
            if (sInstance != null)
                return sInstance;

            sInstance = new SignedDecimalKeyListener();
            return sInstance;
        }

        SignedDecimalKeyListener() {
            mAccepted = CHARACTERS;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // super.filter returns null when every typed character is accepted, otherwise the text
            // with the refused characters removed, which the checks below then use instead.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // If we gotta filter
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            // Example: with "12" in the field and the cursor at the end, typing "-" is refused
            // since its position is 2, while "-" typed into an empty field is kept.
            boolean startWithMinusSymbol = (dstart > 0 && source.equals("-"));
            boolean startWithPointSymbol = (dstart == 0 && source.equals("."));
            boolean multPointSymbol = false;
            if (source.equals(".")) {
                // Looks for an existing point among the characters before the replaced range,
                // scanning from index dend-1 down to index 1.
                for (int i = dend - 1; i > 0; i--) {
                    if (source.equals(String.valueOf(dest.charAt(i)))) {
                        multPointSymbol = true;
                        break;
                    }
                }
            }

            if (startWithMinusSymbol || startWithPointSymbol || multPointSymbol) {
                // Reject the typed characters.
                if (out == null)
                    out = source.subSequence(start, end);

                // Deleting start to end of the copy leaves an empty result, which the framework
                // inserts in place of the typed text.
                SpannableStringBuilder sb = new SpannableStringBuilder(out);
                sb.delete(start, end);

                return sb;
            }

            return out;
        }

        @Override
        public int getInputType() {
            // Asks the soft keyboard for number entry with a decimal point.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }
}

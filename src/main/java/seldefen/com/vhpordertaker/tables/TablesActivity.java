/*
 * Shows the tables of one restaurant department as a grid of cards and, on tablets, also as
 * buttons placed over a floor-plan image, and sends a tap on to the screen that opens or continues
 * that table. onResume decides what to load: with no stored department it opens
 * DepartmentActivity, whose result goes through onActivityResult into loadData; otherwise
 * loadDeptData fetches the outlet list and readDeptData matches the stored department before
 * calling loadData. Each loader reads a bundled JSON asset when offline or calls the web service
 * through Volley, and readData merges the returned lists into tTischData, which feeds both
 * TablesAdapter and createTableWith. A tap sets selectedTable and calls openTable, and
 * readOpenTableData checks the server's answer before starting the next activity. The
 * isActivityResultTriggered flag and the shared progress dialog link these steps across activity
 * returns.
 */
package seldefen.com.vhpordertaker.tables;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.GuestInfoActivity;
import seldefen.com.vhpordertaker.LoginActivity;
import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.ReservedInfoActivity;
import seldefen.com.vhpordertaker.openTable.OpenTableActivity;
import seldefen.com.vhpordertaker.orders.ArticleActivity;
import seldefen.com.vhpordertaker.printing.PrinterSetting;

/**
 * Keeps all table state in fields shared by the network callbacks, the adapter and the plan
 * buttons. All of them run on the main thread, because Volley delivers responses there and the
 * timer passes its work to runOnUiThread.
 */
public class TablesActivity extends AppCompatActivity {

    private final static String TAG = "TablesActivity";

    TextView Subtitle;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;
    ProgramProperties programProperties;

    /**
     * Shared singleton that loadData's request headers read for the curr-waiter and inpChecksum
     * values; this screen only reads from it.
     */
    ProgramProperties.TablesOptions tablesOptions = ProgramProperties.TablesOptions.sharedSingleton();

    /**
     * Read once from the R.bool.isTablet resource. The plan views are looked up only when it is
     * true, so changeMode and the plan part of readData depend on it being true, or those view
     * fields stay null.
     */
    boolean isTablet;

    /**
     * Raw arrays from the last prepareTablePlan response. The adapter also reads tResLine to find
     * the reservation line behind a serving table's guest button.
     */
    JSONArray tTisch = new JSONArray();
    JSONArray tHoteldpt = new JSONArray();
    JSONArray tResLine = new JSONArray();
    JSONArray tQueasy33 = new JSONArray();

    /**
     * tTischData holds one merged entry per table in server order, and plan buttons index into it.
     * tTischDisplay holds the grid's rows: after readData it holds the same objects, and a search
     * replaces it with a filtered subset of those objects.
     */
    JSONArray tTischData = new JSONArray();
    JSONArray tTischDisplay = new JSONArray();
    TablesAdapter tablesAdapter;

    RecyclerView recyclerView;

    ProgressDialog progressDialog;

    LinearLayout linearLayoutTablePlan;
    RelativeLayout viewContainerTablePlan;
    ImageView imageViewTablePlan, imageViewInfoScreen, imageViewChangeTableMode;
    /**
     * selectedDept is set by onActivityResult or readDeptData and passed as an extra to later
     * screens. selectedTable is set by each tap just before openTable, whose asset choice, headers
     * and answer check all read it.
     */
    JSONObject selectedDept, selectedTable;

    boolean hasAccess = false;
    /**
     * True once onActivityResult has shown the dialog and started loadData, so the onResume that
     * follows neither shows the dialog again nor reloads. Every path that leaves for another
     * screen sets it back to false first, so coming back from that screen reloads the tables.
     */
    boolean isActivityResultTriggered = false;

    SearchView searchView;
    MenuItem miRefresh, miPrinterSetting, miSelectDept, miLogout;

    /**
     * Toggled by the tablet mode button: false shows the grid, true shows the floor plan.
     */
    boolean isTablePlanMode = false;

    /**
     * Factors that turn plan coordinates into pixels. onCreate sets them on tablets and leaves
     * them at 1 on phones. They size and place the plan buttons and the plan image.
     */
    float scaleX=1f;
    float scaleY=1f;
    /**
     * Plan size in pixels, chosen in onCreate. It is either fixed per density or the measured
     * screen with the longer side as width, and the screen info dialog also shows it.
     */
    int sizeX = 0;
    int sizeY = 0;

    float flagDimensScreen = 1;

    float screenAdjust = 0;

    /**
     * Text size in sp given to every plan button; onCreate may change it per density.
     */
    float fontSize = 11f;

    /**
     * Screen size in pixels, measured in onCreate and only on tablets.
     */
    Point size;

    /**
     * Builds the toolbar, computes the tablet plan scale, and wires up the grid, search box and
     * progress dialog. No data loads here; loading waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tables);

        // The custom toolbar layout supplies the Title and Subtitle views. Subtitle is filled
        // later with the department and user name by readDeptData and onActivityResult.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);

            TextView Title = findViewById(R.id.Title);
            Title.setTypeface(EasyFonts.robotoMedium(this));
            Subtitle = findViewById(R.id.Subtitle);
            Subtitle.setTypeface(EasyFonts.robotoMedium(this));
            Title.setText(getString(getApplicationInfo().labelRes));
            Subtitle.setText("");
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        flagDimensScreen = getResources().getDimension(R.dimen.flag_tablet);

        //         Menentukan ukuran layar dengan densitas
        float getDensity = getResources().getDisplayMetrics().density;

        //         Menentukan dpi dasar sesuai densitas layar
        float scaleDensity = 160;
        // Maps the exact densities 1, 1.5, 2, 3 and 4 to their baseline dpi, and any other density
        // keeps 160. Float equality only matches these exact values, so 2.625 falls through.
        if(getDensity==1.0){
            scaleDensity = 160;
        }else if(getDensity == 1.5){
            scaleDensity = 240;
        }else if(getDensity==2.0){
            scaleDensity = 320;
        }else if(getDensity==3.0){
            scaleDensity = 480;
        }else if(getDensity==4.0){
            scaleDensity = 640;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // densityDpi divided by the baseline picked above. At density 2.0, densityDpi 320 gives
        // 320 / 320 = 1.0. At density 2.625 the baseline stays 160, so densityDpi 420 gives 2.625.
        screenAdjust = ((float)displayMetrics.densityDpi / scaleDensity);

//         Cek apakah ini tablet atau bukan
        if (isTablet) {
            // Tablets are held in landscape, matching the plan sizes chosen below, where sizeX
            // always ends up at least as large as sizeY.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            imageViewTablePlan = findViewById(R.id.imageview_tableplan);
            imageViewInfoScreen = findViewById(R.id.button_screen_info);
            linearLayoutTablePlan = findViewById(R.id.linearLayout_tableplan);
            viewContainerTablePlan = findViewById(R.id.view_container_tableplan);

            imageViewChangeTableMode = findViewById(R.id.imageview_change_table_mode);
            // Each tap flips the mode, and changeMode then swaps which of grid and plan is
            // visible.
            imageViewChangeTableMode.setOnClickListener(v -> {
                isTablePlanMode = !isTablePlanMode;
                changeMode();
            });

//             Menampilkan info ukuran layar
            imageViewInfoScreen.setOnClickListener((View v) -> {
                // Shows the plan size, density and scale factors computed below. The button that
                // opens this dialog is visible only in plan mode (see changeMode).
                final AlertDialog.Builder builder = new AlertDialog.Builder(TablesActivity.this);

                builder.setTitle("Screen Info");
                builder.setMessage("WxH : " + sizeX + " x " + sizeY + "\nDensity : " + getDensity + "\nScaleWxScaleH : " + scaleX + " x " + scaleY);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                builder.show();
            });

            // FIT_XY stretches the plan image to exactly the size readData gives it, so the
            // picture is scaled by scaleX and scaleY independently, like the buttons placed over
            // it.
            imageViewTablePlan.setScaleType(ImageView.ScaleType.FIT_XY);

            // Starts hidden because the activity starts in grid mode.
            imageViewInfoScreen.setVisibility(View.GONE);

            WindowManager windowManager = (WindowManager) viewContainerTablePlan.getContext().getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Display.getSize gives the window size in pixels. Only the last density branch below
            // uses it directly; the others use it only to choose between fixed sizes.
            size = new Point();
            display.getSize(size);
            System.out.println("Scale Height / Y : " + (size.y));
            System.out.println("Scale Width / X : " + (size.x));

            //         Konversi densitas
            float scaleDensityf = Float.parseFloat(NumberFormat.getInstance(Locale.US).format(getDensity));

//             Apabila resolusi mdpi, maka ubah WxH nya sesuai 160dpi
            if(scaleDensityf == 1.0){
                // Fixed plan sizes replace the measured screen size for these densities. Only the
                // last branch uses the measured size, and when the measured width is smaller than
                // the height, width and height are swapped.
                if(size.x>=1024){
                    sizeY = 580;
                    sizeX = 800;
                }else {
                    sizeY = 580;
                    sizeX = 1010;
                }

                fontSize = 12f;
            }else if (scaleDensityf == 1.3f) {
                // These comparisons use the density after formatting it with at most three
                // fraction digits, e.g. 2.0 becomes "2" and parses back to 2.0. A branch matches
                // only when that rounded value equals the literal exactly.
                sizeX = 1480;
                sizeY = 800;
                fontSize = 11f;
//                 Apabila resolusi lebih dari satuan desimal, maka ubah WxH sesuai 240dpi
            } else if (scaleDensityf == 1.5) {
                sizeY = 1200;
                sizeX = 2000;
                fontSize = 12f;
//                 Apabila resolusi lebih dari satuan desimal, maka ubah WxH sesuai 320dpi
            } else if (scaleDensityf == 2.0) {
                // At density 2.0 the measured width picks the plan. Widths from 1200 to 1499 px
                // and widths under 1200 px both get 2760 x 1710, with font sizes 9 and 11. Widths
                // of 1500 px and up get 3100 x 2010.
                if(size.x>=1200 && size.x<1500) {
                    sizeY = 1710;
                    sizeX = 2760;
                    fontSize = 9f;
                }else if(size.x>=1500){
                    sizeY = 2010;
                    sizeX = 3100;
                    fontSize = 12f;
                }else {
                    sizeY = 1710;
                    sizeX = 2760;
                    fontSize = 11f;
                }
            }else{
                // Any other density uses the measured screen itself as the plan size.
                sizeX = size.x;
                sizeY = size.y;

                // The swap keeps sizeX the longer side, e.g. a measured 800 x 1280 becomes 1280 x
                // 800, so the scale below is the same in either orientation.
                if(sizeX<sizeY){
                    sizeX = size.y;
                    sizeY = size.x;
                }

                fontSize = 11f;
            }

            // pxToDp divides by the system density. At density 2.0 with sizeX 2760: 2760 / 1010 =
            // 2.733, divided by 2 = 1.366, times 1.1 = 1.503. readData later sizes the plan image
            // 1010 * scaleX wide, about 1518 px here.
            scaleX = (float) (1.1 * pxToDp(sizeX / 1010f));
            // Height follows the same idea after subtracting 60, with no extra factor: (1710 - 60)
            // / 560 = 2.946, divided by 2 = 1.473. The image height 560 * scaleY is then about 825
            // px, and plan Y coordinates also have 60 subtracted before scaling.
            scaleY = (float) (1 * pxToDp((sizeY - 60) / 560f));

            System.out.println("ScaleX : " + scaleX);
            System.out.println("ScaleY : " + scaleY);
            System.out.println("Scale density : " + scaleDensityf);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // The grid. readData and every search replace its adapter rather than updating the
        // existing one.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Aims at columns 200 dp wide; the span count is recomputed on each layout pass.
        AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(this, 200);
        recyclerView.setLayoutManager(layoutManager);
        // Same preference file that ProgramProperties reads and writes. Logout and
        // onActivityResult also edit it directly.
        sharedPreferences = getSharedPreferences("orderTakerPref", MODE_PRIVATE);
        programProperties = new ProgramProperties(sharedPreferences);

        searchView = findViewById(R.id.searchView);
        searchView.setQuery("",false);
        searchView.setQueryHint("Search [eg. Room, Guest Name]");
        // Tapping the collapsed search icon opens it into the text field.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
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

            // Filters tTischData into a fresh tTischDisplay and swaps in a new adapter. A row
            // matches when its table number contains the query, e.g. "1" matches tables 1, 10 and
            // 21, or when its bilname contains the query ignoring case. An empty query matches
            // every row, because every string contains the empty string.
            void commitSearch(String s) {
                // propose new data
                tTischDisplay = new JSONArray();
                for (int i=0; i<tTischData.length(); i++) {
                    try {
                        JSONObject data = tTischData.getJSONObject(i);
                        String tischnr = String.valueOf(data.getInt("tischnr"));
                        if (data.has("bilname")) {
                            String bilname = data.getString("bilname");
                            // Rows without a bilname key can match only by table number.
                            if (bilname.toUpperCase().contains(s.toUpperCase()) || tischnr.contains(s)) tTischDisplay.put(data);
                        } else {
                            if (tischnr.contains(s)) tTischDisplay.put(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Cell clicks read the adapter's own list by adapter position, so a tap on a
                // filtered result selects the row that is shown.
                tablesAdapter = new TablesAdapter(tTischDisplay);
                recyclerView.setAdapter(tablesAdapter);
                tablesAdapter.notifyDataSetChanged();
                recyclerView.invalidate();
            }
        });
        // Looks up SearchView's inner EditText by the framework's resource name, so its font can
        // be set and its keyboard action caught.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        final EditText searchViewText = searchView.findViewById(searchPlateId);
        searchViewText.setTypeface(EasyFonts.robotoMedium(this));
        searchViewText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME search action or an Enter key event closes the keyboard, and
                // returning true marks the action handled. The search itself has already run
                // through the query listener.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchViewText.clearFocus();
                    searchView.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Shared loading dialog. It is shown before each load and dismissed by readData, by
        // readDeptData when no department matches, or by the error paths. setCancelable(false)
        // means only code can close it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading Data");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * Enables or disables a view and, recursively, every view inside it, so the whole SearchView,
     * including its inner text field and buttons, stops or resumes taking input.
     */
    private void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableSearchView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Switches between the grid and the plan container. The views it touches exist only on
     * tablets, and only the tablet toggle calls it.
     */
    public void changeMode() {
        if (isTablePlanMode){
            linearLayoutTablePlan.setVisibility(View.VISIBLE);
            imageViewInfoScreen.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            imageViewChangeTableMode.setImageResource(R.drawable.grid_50);
            // While the plan is shown, search stays disabled. Plan buttons look up tTischData by
            // the index they were built with, so a filter left from the grid does not shift them.
            enableSearchView(searchView, false);
        }else {
            linearLayoutTablePlan.setVisibility(View.GONE);
            imageViewInfoScreen.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            imageViewChangeTableMode.setImageResource(R.drawable.table_50);
            enableSearchView(searchView, true);
        }
    }


    /**
     * Adds one plan button for a table at its stored coordinates, scaled by scaleX and scaleY and
     * sized by density. readData calls it for each entry of tTischData after clearing the
     * container. A JSONException from a bad entry, e.g. one with x but no y, propagates and ends
     * readData's loop for the remaining tables.
     */
    public void createTableWith(final int position, JSONObject tTischPlan) throws JSONException {
        //Cek apakah ada koordinat x atau y

        if (!tTischPlan.has("x") && !tTischPlan.has("y")) return;

        // position indexes tTischDisplay, not the tTischPlan argument. The two lists must hold the
        // same tables in the same order. readData guarantees this by rebuilding tTischDisplay just
        // before it calls this method. A tap looks the table up in tTischData, which a search
        // does not filter.
        JSONObject tTisch = tTischDisplay.getJSONObject(position);
        // The density is rounded below to one fraction digit with a US decimal point, e.g.
        // 1.3312501 becomes "1.3" and parses to 1.3f, so the float comparisons can match. The US
        // symbols keep parseFloat working in locales that use a decimal comma.
        float d = getResources().getDisplayMetrics().density;

        DecimalFormat df = new DecimalFormat("#.#");
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        df.setDecimalFormatSymbols(sym);
        d =  Float.parseFloat(df.format(d));

        //Untuk parameter
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final Button button = new Button(this);

//        Mengambil koordinat dari database
        final int X = tTischPlan.getInt("x");
        final int Y = tTischPlan.getInt("y");

//         Jika densitas adalah 160dpi, atur width dan height, serta textSizenya
        if(d==1.0){
            // Layout params are in pixels, and pxToDp is applied to the scaled size. At density
            // 1.0 with both scales at 1, the button is 60 x 40.
            params.height = (int) pxToDp((40f*scaleY));
            params.width = (int) pxToDp((60f*scaleX));
            button.setTextSize(fontSize);
//             Jika densitas adalah 1.3, atur width dan height, serta textSizenya
        }else if (d == 1.3f) {
            params.height = (int) pxToDp((65f * scaleY));
            params.width = (int) pxToDp((85f * scaleX));
            button.setTextSize(fontSize);
//             Jika densitas adalah 240dpi, atur width dan height, serta textSizenya
        }else if(d==1.5){
            params.height = (int) pxToDp((60f*scaleY));
            params.width = (int) pxToDp((90f*scaleX));
            button.setTextSize(fontSize);
//        Jika densitas adalah 320dpi, atur width dan height, serta textSizenya
        }else if(d==2){
            // Example at density 2 with scaleX 1.503 and scaleY 1.473: height 85 x 1.473 = 125.2,
            // divided by 2 = 62 px; width 120 x 1.503 = 180.4, divided by 2 = 90 px.
            params.height = (int) pxToDp((85f*scaleY));
            params.width = (int) pxToDp((120f*scaleX));
            button.setTextSize(fontSize);
//        Untuk densitas lainnya, atur width dan height, serta textSizenya
        }else{
            params.height = (int) pxToDp((60f*scaleY));
            params.width = (int) pxToDp((90f*scaleX));

            if(sizeX<sizeY){
                params.height = (int) pxToDp((90f*scaleX));
                params.width = (int) pxToDp((60f*scaleY));
            }

            button.setTextSize(fontSize);
        }

        // As in the grid, a rechnr key marks a table with an open bill. Such tables are tinted red
        // and all others green.
        if (tTisch.has("rechnr")) {
            button.setBackgroundTintList(getResources().getColorStateList(R.color.button_tint_table_plan_red));
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundTintList(getResources().getColorStateList(R.color.button_tint_table_plan_green));
            button.setTextColor(Color.WHITE);
        }

        // Positions are in pixels from the container's top-left. Y is shifted by 60 before
        // scaling, matching the height used for scaleY. With scaleX 1.503 and scaleY 1.473, stored
        // (200, 160) lands at (300.6, 147.3).
        button.setX(X * scaleX);
        button.setY((Y - 60) * scaleY);

        // getString returns the number as text, so tischnr 12 labels the button "12".
        button.setText(tTischPlan.getString("tischnr"));
        viewContainerTablePlan.addView(button, params);

        // The click looks up position in tTischData at click time rather than using the object
        // captured here. Each reload rebuilds every button, so positions stay in step with the
        // list.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    selectedTable = tTischData.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                openTable();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog covers the 2000 ms wait. The picker path leaves it showing, and the load
        // paths dismiss it when they finish.
        if (!isActivityResultTriggered) progressDialog.show();

        // Waits 2000 ms before deciding what to load, then decides on the main thread. A deptNum
        // of -1 means no department is stored, so the picker opens. isActivityResultTriggered is
        // true when onActivityResult, which runs before onResume, has already started loadData
        // (and shown the dialog) for this return. In that case the reload is skipped. The timer's
        // thread ends after its one run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() { timer.cancel(); runOnUiThread(() -> {
                if (programProperties.getDeptNum() == -1) {
                    isActivityResultTriggered = false;
                    Intent intent = new Intent(TablesActivity.this, DepartmentActivity.class);
                    startActivityForResult(intent, ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE);
                }else if(!isActivityResultTriggered){
                    loadDeptData();
                }
            }); }
        }, 2000);
    }

    /**
     * Hides the soft keyboard for whichever view has focus. Nothing happens if no view has focus
     * or it is not attached to a window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Wires up four menu items. Every listener except logout returns false, so the menu's normal
     * item handling still runs after them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tables, menu);

        miRefresh = menu.findItem(R.id.miRefresh);
        miRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The query is cleared before reloading, and the new adapter from readData then
                // shows every table.
                searchView.setQuery("", false);
                searchView.clearFocus();

                // Refresh runs the whole chain again: outlet list, department match, then table
                // plan.
                progressDialog.show();
                loadDeptData();

                return false;
            }
        });

        miPrinterSetting = menu.findItem(R.id.miSettingPrinter);
        miPrinterSetting.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Cleared so that coming back from printer settings reloads the tables in
                // onResume.
                isActivityResultTriggered = false;
                Intent intent = new Intent(TablesActivity.this, PrinterSetting.class);
                startActivity(intent);

                return false;
            }
        });

        miSelectDept = menu.findItem(R.id.miSelectDept);
        miSelectDept.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Opens the picker. Its RESULT_OK answer arrives in onActivityResult, which stores
                // the new department and loads it.
                isActivityResultTriggered = false;
                Intent intent = new Intent(TablesActivity.this, DepartmentActivity.class);
                startActivityForResult(intent, ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE);

                return false;
            }
        });

        miLogout = menu.findItem(R.id.miLogout);
        miLogout.setOnMenuItemClickListener(item -> {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TablesActivity.this);
            builder.setTitle("Confirmation");
            builder.setMessage("Are you sure want log out?").setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        programProperties.setLoggedIn(false);
                        programProperties.setOffline(false);
                        sharedPreferencesEditor = sharedPreferences.edit();
                        // SharedPreferences applies clear() before the puts of the same edit, so
                        // every other stored key, deptNum included, is removed. The login flags,
                        // demo flag, license number and ipaddress are written back with the values
                        // given here.
                        sharedPreferencesEditor.clear();
                        sharedPreferencesEditor.putBoolean("loggedIn", false);
                        sharedPreferencesEditor.putBoolean("isOffline", false);
                        sharedPreferencesEditor.putBoolean("demoFlagActivated", programProperties.isDemoFlagActivated());
                        sharedPreferencesEditor.putString("licenseNr", programProperties.getLicenseNr());
                        sharedPreferencesEditor.putString("ipaddress", programProperties.getIpaddress());
                        // apply writes asynchronously and commit writes synchronously; after both,
                        // the file holds the cleared state plus the values put above.
                        sharedPreferencesEditor.apply();
                        sharedPreferencesEditor.commit();

                        Intent intent = new Intent(TablesActivity.this, LoginActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so Back from the login screen does not
                        // return to the tables.
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
            return true;
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles RESULT_OK from the department picker: it stores the choice, persists deptNum,
     * updates the subtitle and starts loadData directly. Other results, including a cancelled
     * picker, change nothing here, and the following onResume decides again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Hasil pemilihan department
        if (resultCode == RESULT_OK && requestCode == ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE) {
            try {
                // Set first so that the onResume after this call skips its own reload, since
                // loadData starts below.
                isActivityResultTriggered = true;
                // The extra is a JSON object as text. requireNonNull turns a missing extra into a
                // NullPointerException, not a JSONException.
                String result = data.getStringExtra("selectedDept");
                selectedDept = new JSONObject (Objects.requireNonNull(result));
                // Taken from the picked department; in loadData it decides whether the plan is
                // requested or the picker opens again.
                hasAccess = selectedDept.getBoolean("access-flag");
                programProperties.setDeptNum(selectedDept.getInt("num"));
                // deptNum is persisted so that the next start, and readDeptData on later reloads,
                // find the same department.
                sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putInt("deptNum", programProperties.getDeptNum());
                sharedPreferencesEditor.apply();
                sharedPreferencesEditor.commit();

                if (getSupportActionBar() != null) {
                    String subtitle = selectedDept.getString("depart") + " - " + programProperties.getUsername();
                    Subtitle.setText(subtitle);
                }

                // Calls loadData rather than loadDeptData because the department object is already
                // at hand.
                progressDialog.show();
                loadData();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the outlet list and passes it to readDeptData: from the bundled outletList.json when
     * offline, or with a GET to Restaurant/getOutletList otherwise. Failures dismiss the dialog
     * and show a toast.
     */
    private void loadDeptData() {
        if (programProperties.isOffline()) {
            InputStream inputStream;

            try {
                inputStream = getAssets().open("outletList.json");
                // available() sizes the buffer for the whole asset, and one read then fills it.
                // The text is parsed only when that read did not report end of stream.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                int i = inputStream.read(buffer);
                inputStream.close();

                if (i != -1) {
                    String data = new String(buffer, "UTF-8");
                    readDeptData(new JSONObject(data));
                }
            } catch (IOException | JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // getWebService supplies the base URL, and the endpoint name is appended to it.
            String url = programProperties.getWebService() + "Restaurant/getOutletList";
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);

            // Volley calls both listeners on the main thread, so they can update views and the
            // dialog.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readDeptData(jsonObject);
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(TablesActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TablesActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                // Username, user key and user init go as request headers, not query parameters.
                // Volley calls getHeaders when it sends the request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> stringMap = new HashMap<>();
                    stringMap.put("inputUsername", programProperties.getUsername());
                    stringMap.put("inputUserkey", programProperties.getUserkey());
                    stringMap.put("userinit", programProperties.getUserinit());

                    return stringMap;
                }
            };

            // 30000 ms timeout per attempt, with Volley's default retry count and backoff
            // multiplier. Each call adds to the app's one RequestQueue.
            int socket = ProgramProperties.REQUEST_TIME_OUT;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socket,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            stringRequest.setRetryPolicy(retryPolicy);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Looks for the stored deptNum in the outlet list. With access, loading continues; without it,
     * the picker opens again. If no department matches, the dialog is dismissed.
     */
    private void readDeptData(JSONObject jsonObject) {
        // Reads the path response > tHoteldpt > t-hoteldpt. A missing level throws, and the catch
        // shows it as a toast.
        try {
            tHoteldpt = jsonObject.getJSONObject("response").getJSONObject("tHoteldpt").getJSONArray("t-hoteldpt");

            for (int i=0; i<tHoteldpt.length(); i++) {
                JSONObject dept = tHoteldpt.getJSONObject(i);
                // The first department whose num equals the stored deptNum decides the outcome.
                // Later rows with the same num are never checked, because this branch returns.
                if (dept.getInt("num") == programProperties.getDeptNum()) {
                    if (dept.getBoolean("access-flag")) {
                        // With access, the dialog stays up until readData dismisses it.
                        hasAccess = true;
                        selectedDept = dept;

                        String subtitle = selectedDept.getString("depart") + " - " + programProperties.getUsername();
                        Subtitle.setText(subtitle);
                        loadData();
                    } else {
                        // Without access, the dialog stays up while the picker opens.
                        // onActivityResult shows it again, and the load it starts dismisses it.
                        isActivityResultTriggered = false;
                        Intent intent = new Intent(TablesActivity.this, DepartmentActivity.class);
                        startActivityForResult(intent, ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE);
                    }
                    return;
                }
            }
            // No department matched the stored number, so nothing loads and only the dialog
            // closes. The grid keeps whatever it showed before.
            progressDialog.dismiss();
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the table plan for the current department and passes it to readData: from
     * prepareTablePlan.json offline, where hasAccess is not checked, or with a GET to
     * Restaurant/prepareTablePlan otherwise.
     */
    private void loadData() {
        if (programProperties.isOffline()) {
            InputStream inputStream;
            try {
                inputStream = getAssets().open("prepareTablePlan.json");
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                int i = inputStream.read(buffer);
                inputStream.close();

                if (i != -1) {
                    String data = new String(buffer, "UTF-8");
                    readData(new JSONObject(data));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Online, a department without access opens the picker again instead of loading.
            if (!hasAccess) {
                isActivityResultTriggered = false;
                Intent intent = new Intent(TablesActivity.this, DepartmentActivity.class);
                startActivityForResult(intent, ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE);
                return;
            }

            String url = programProperties.getWebService() + "Restaurant/prepareTablePlan";
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    readData(jsonObject);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                progressDialog.dismiss();
                error.printStackTrace();
                if (error.getLocalizedMessage() != null) {
                    Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Failed to load data", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> stringMap = new HashMap<>();
                    stringMap.put("inputUsername", programProperties.getUsername());
                    stringMap.put("inputUserkey", programProperties.getUserkey());
                    // Along with the user's credentials, the request sends the current waiter, the
                    // department number and a checksum from TablesOptions.
                    stringMap.put("curr-waiter", tablesOptions.getCurrWaiter());
                    stringMap.put("dept", String.valueOf(programProperties.getDeptNum()));
                    stringMap.put("inpChecksum", tablesOptions.getInpChecksum());

                    return stringMap;
                }
            };

            int socket = ProgramProperties.REQUEST_TIME_OUT;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socket,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            stringRequest.setRetryPolicy(retryPolicy);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Merges the plan response into tTischData in three passes (reservations, open bills, then
     * opening times and plan coordinates). It then copies the result to tTischDisplay and rebuilds
     * the grid and, on tablets, the plan. A response without a response key shows its _retVal text
     * instead. The dialog is dismissed at the end, after either path or a caught JSONException.
     */
    private void readData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("response")) {

                // Stored in a static field of ProgramProperties, so other screens can read the
                // cancel reasons from this load.
                ProgramProperties.cancelReasonList = jsonObject.getJSONObject("response").getJSONObject("cancelReasonList").getJSONArray("cancel-reason-list");
                tTisch = jsonObject.getJSONObject("response").getJSONObject("tTisch").getJSONArray("t-tisch");
                tResLine = jsonObject.getJSONObject("response").getJSONObject("tResLine").getJSONArray("t-res-line");
                tQueasy33 = jsonObject.getJSONObject("response").getJSONObject("tQueasy33").getJSONArray("t-queasy33");

                JSONArray tQueasy = jsonObject.getJSONObject("response").getJSONObject("tQueasy").getJSONArray("t-queasy");

                // Rebuilt from scratch on each load, so no entry survives from an earlier load.
                tTischData = new JSONArray();
                for (int i=0; i<tTisch.length(); i++) {
                    JSONObject obj = tTisch.getJSONObject(i);
                    // Every table starts unreserved. The adapter's getBoolean("isReserved") needs
                    // this key on each row that has no rechnr.
                    obj.put("isReserved",false);

                    // Takes the first t-queasy33 row whose number2 equals the table number and
                    // copies all of its keys onto the table object, overwriting keys with the same
                    // name. A table 5 with a row {number2: 5, char1: "09001200"} gains char1 and
                    // isReserved true, and the reserved cell later shows 09:00-12:00.
                    for (int j=0; j<tQueasy33.length(); j++) {
                        JSONObject qObj = tQueasy33.getJSONObject(j);
                        if (qObj.getInt("number2") == obj.getInt("tischnr")) {
                            Iterator<String> iterator = qObj.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                obj.put(key, qObj.get(key));
                            }
                            obj.put("isReserved", true);

                            break;
                        }
                    }
                    tTischData.put(i, obj);
                }

                // Second pass: a t-h-bill row with the same table number replaces the table's
                // entry. Only normalbeleg, bezeich and roomcharge are copied from the table row
                // into the bill row first, so isReserved and any reservation keys from the first
                // pass are not in that entry. The first matching bill row wins, and the bill row
                // objects themselves are modified.
                JSONArray billRows = jsonObject.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                for (int i=0; i<tTischData.length(); i++) {
                    JSONObject pData = tTischData.getJSONObject(i);
                    int tableNo = pData.getInt("tischnr");
                    for (int j=0; j<billRows.length(); j++) {
                        if (tableNo != billRows.getJSONObject(j).getInt("tischnr")) continue;
                        billRows.getJSONObject(j).put("normalbeleg",tTischData.getJSONObject(i).getInt("normalbeleg"));
                        billRows.getJSONObject(j).put("bezeich",tTischData.getJSONObject(i).getString("bezeich"));
                        billRows.getJSONObject(j).put("roomcharge", tTischData.getJSONObject(i).getBoolean("roomcharge"));
                        tTischData.put(i, billRows.getJSONObject(j));
                        break;
                    }
                }

                for (int i=0; i<tTischData.length(); i++) {
                    JSONObject pData = tTischData.getJSONObject(i);
                    int tableNo = pData.getInt("tischnr");

                    // Third pass: only t-queasy rows with key 31 are considered. Every one whose
                    // number2 matches writes the table's opening date and time, and its deci1 and
                    // deci2 as x and y. The loop does not stop at a match, so the last matching
                    // row wins. Tables with no such row get no x or y, and createTableWith skips
                    // them.
                    for (int j=0; j<tQueasy.length(); j++) {
                        if (tQueasy.getJSONObject(j).getInt("key") != 31) continue;

                        JSONObject obj = tQueasy.getJSONObject(j);
                        if (tableNo == tQueasy.getJSONObject(j).getInt("number2")) {
                            // An absent date1 is stored as an empty string, so the key is always
                            // present.
                            if (obj.has("date1")) {
                                tTischData.getJSONObject(i).put("dateOpened", obj.getString("date1"));
                            } else {
                                tTischData.getJSONObject(i).put("dateOpened", "");
                            }
                            tTischData.getJSONObject(i).put("timeOpened", obj.getInt("number3"));
                            tTischData.getJSONObject(i).put("x", obj.getInt("deci1"));
                            tTischData.getJSONObject(i).put("y", obj.getInt("deci2"));
                        }
                    }
                }

                // Holds the same objects as tTischData, not copies, so the grid and the plan read
                // one shared entry per table.
                tTischDisplay = new JSONArray();
                for (int i=0; i<tTischData.length(); i++) {
                    JSONObject obj = tTischData.getJSONObject(i);
                    tTischDisplay.put(i, obj);
                }

                // A new adapter replaces any search-filtered one, so after a reload the grid lists
                // every table.
                tablesAdapter = new TablesAdapter(tTischDisplay);
                recyclerView.setAdapter(tablesAdapter);
                tablesAdapter.notifyDataSetChanged();

                if (isTablet) {
                    // Removes all plan buttons and the plan image before rebuilding them. The
                    // image view is added back below, and it must be detached first because a view
                    // that already has a parent cannot be added again. When imageStr is empty it
                    // stays detached.
                    viewContainerTablePlan.removeAllViews();

                    for (int i = 0; i < tTischData.length(); i++) {
                        createTableWith(i, tTischData.getJSONObject(i));
                    }

                    // imageStr holds the plan picture as Base64 text. The image is rebuilt only
                    // when it is non-empty.
                    if (!jsonObject.getJSONObject("response").getString("imageStr").equals("")) {
                        try {
                            String imageStr = jsonObject.getJSONObject("response").getString("imageStr");
                            byte[] decodedString = Base64.decode(imageStr, Base64.DEFAULT);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            // The image is laid out at 1010 x 560 times the scale factors, about
                            // 1518 x 825 px with the example scales from onCreate. FIT_XY
                            // stretches the bitmap to that box.
                            LinearLayout.LayoutParams paramsForTablePlanImage = new LinearLayout.LayoutParams((int)(1010f*scaleX), (int)(560f*scaleY));
                            imageViewTablePlan.setImageBitmap(decodedBitmap);

                            viewContainerTablePlan.addView(imageViewTablePlan, paramsForTablePlanImage);
                            viewContainerTablePlan.setGravity(Gravity.CENTER);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    // A response without the response key is treated as an error, and its _retVal
                    // text is shown.
                    Toast.makeText(TablesActivity.this, jsonObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        // Reached after success, after the _retVal branch, or after a caught JSONException, so the
        // dialog the caller showed closes in each of those cases.
        progressDialog.dismiss();
    }

    /**
     * Checks whether selectedTable can be opened and passes the answer to readOpenTableData.
     * Offline, only tables 3 and 6 have bundled answers, and any other table goes straight to
     * OpenTableActivity. Online, a GET to Restaurant/openTable sends the department and table
     * number as headers. No progress dialog is shown on this path.
     */
    private void openTable() {
        if (programProperties.isOffline()) {
            InputStream inputStream;
            String filename = null;

            try {
                int tableId = selectedTable.getInt("tischnr");

                switch (tableId) {
                    case 3:
                        filename = "openTable3.json";
                        break;
                    case 6:
                        filename = "openTable6.json";
                        break;
                }

                if (filename != null) {
                    inputStream = getAssets().open(filename);
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    int i = inputStream.read(buffer);
                    inputStream.close();

                    if (i != -1) {
                        String data = new String(buffer, "UTF-8");
                        readOpenTableData(new JSONObject(data));
                    }
                } else {
                    // Offline tables without a bundled answer skip the check and open directly.
                    isActivityResultTriggered = false;
                    Intent intent = new Intent(TablesActivity.this, OpenTableActivity.class);
                    intent.putExtra("data", selectedTable.toString());
                    intent.putExtra("selectedDept", selectedDept.toString());
                    startActivity(intent);
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            String url = programProperties.getWebService() + "Restaurant/openTable";
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        readOpenTableData(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(TablesActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TablesActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> stringMap = new HashMap<>();
                    stringMap.put("inputUsername", programProperties.getUsername());
                    stringMap.put("inputUserkey", programProperties.getUserkey());

                    String currDept;
                    String tischnr;

                    // getHeaders runs when Volley sends the request, so it reads whichever table
                    // is selected at that moment, normally the one just tapped.
                    try {
                        // departement and tischnr are read as integers. If either read throws, the
                        // request is still sent, but with only the two credential headers.
                        currDept = String.valueOf(selectedTable.getInt("departement"));
                        tischnr = String.valueOf(selectedTable.getInt("tischnr"));

                        stringMap.put("currDept", currDept);
                        stringMap.put("tischnr", tischnr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    return stringMap;
                }
            };

            int socket = ProgramProperties.REQUEST_TIME_OUT;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socket,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            stringRequest.setRetryPolicy(retryPolicy);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Compares the server's current bill number with what the grid showed. A table shown with a
     * bill continues only if the server reports the same rechnr, and a table shown without one
     * opens only if the server reports rechnr 0. Any difference means the table changed since the
     * last load, so the whole chain reloads instead.
     */
    private void readOpenTableData(JSONObject jsonObject) {
        if (selectedTable.has("rechnr")) {
            try {
                JSONObject response = jsonObject.getJSONObject("response");
                // If the grid shows rechnr 120 and the server answers 120, ordering continues; an
                // answer of 121 shows the refresh toast and reloads.
                if (selectedTable.getInt("rechnr") == response.getInt("rechnr")) {
                    isActivityResultTriggered = false;
                    Intent intent = new Intent(TablesActivity.this, ArticleActivity.class);
                    intent.putExtra("tableData", selectedTable.toString());
                    intent.putExtra("selectedDept", selectedDept.toString());
                    // On an online tablet the same intent is redirected to the tablet MenuActivity
                    // and also carries the whole openTable response. Otherwise ArticleActivity
                    // gets only the table and the department.
                    if (isTablet && !programProperties.isOffline()) intent.setClass(TablesActivity.this, seldefen.com.vhpordertaker.tablet.table.MenuActivity.class).putExtra("openTable", response.toString());
                    // Uses the department request code, so a RESULT_OK return from this screen
                    // goes through onActivityResult as a department choice and is read for a
                    // selectedDept extra.
                    startActivityForResult(intent, ProgramProperties.TABLES_ACTIVITY_REQUEST_CODE);
                } else {
                    Toast.makeText(TablesActivity.this, "Table record has been changed. This page will be automatically refreshed", Toast.LENGTH_LONG).show();
                    progressDialog.show();
                    loadDeptData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // A table shown as free opens only when the server also reports rechnr 0; any
                // other number triggers the refresh.
                if (jsonObject.getJSONObject("response").getInt("rechnr") == 0) {
                    isActivityResultTriggered = false;
                    Intent intent = new Intent(TablesActivity.this, OpenTableActivity.class);
                    intent.putExtra("data", selectedTable.toString());
                    intent.putExtra("selectedDept", selectedDept.toString());
                    startActivity(intent);
                } else {
                    Toast.makeText(TablesActivity.this, "Table record has been changed. This page will be automatically refreshed", Toast.LENGTH_LONG).show();
                    progressDialog.show();
                    loadDeptData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds the rows of one JSONArray into one of three cell layouts, chosen per row by
     * getItemViewType. The array is kept by reference, so readData and the search give it a new
     * array with a new adapter rather than changing it.
     */
    private class TablesAdapter extends RecyclerView.Adapter {
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        static final int VIEW_TYPE_EMPTY = 0;
        static final int VIEW_TYPE_SERVING = 1;
        static final int VIEW_TYPE_RESERVED = 2;

        JSONArray dataList = new JSONArray() ;

        TablesAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates one of three layouts. The casts in onBindViewHolder rely on getItemViewType
            // returning the same type for the same row.
            switch (viewType) {
                case VIEW_TYPE_EMPTY:
                    View viewEmptyCell = (LayoutInflater.from(TablesActivity.this)).inflate(R.layout.table_cell_empty, parent, false);
                    RecyclerView.ViewHolder emptyCell = new EmptyCell(viewEmptyCell);
                    return emptyCell;
                case VIEW_TYPE_SERVING:
                    View viewServingCell = (LayoutInflater.from(TablesActivity.this)).inflate(R.layout.table_cell_serving, parent, false);
                    RecyclerView.ViewHolder servingCell = new ServingCell(viewServingCell);
                    return servingCell;
                case VIEW_TYPE_RESERVED:
                    View viewReservedCell = (LayoutInflater.from(TablesActivity.this)).inflate(R.layout.table_cell_reserved, parent, false);
                    RecyclerView.ViewHolder reservedCell = new ReservedCell(viewReservedCell);
                    return reservedCell;
            }
            return null;
        }

        /**
         * Fills the holder for one row. The branches test rechnr, then isReserved, in the same
         * order as getItemViewType, so each cast matches the holder created for that row.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            try {
                final JSONObject data = dataList.getJSONObject(position);

                if (data.has("rechnr")) {
                    ((ServingCell)holder).textView.setText(data.getString("tischnr"));
                    ((ServingCell)holder).textView2.setText(data.getString("belegung"));
                    ((ServingCell)holder).textView3.setText("-");

                    // The elapsed-time field stays "-" unless both the opening date and a non-zero
                    // opening time are known.
                    String tempVar =  null;
                    int tempInt = 0;

//                    Menghitung lama waktu terbuka
                    if (data.has("dateOpened")) tempVar = data.getString("dateOpened");
                    if (data.has("timeOpened")) tempInt = data.getInt("timeOpened");
                    if (tempVar != null && tempInt != 0) {
                        Date tableDateOpened = ProgramMethods.dateFrom(tempVar, "yyyy-MM-dd");

                        // The date parses to midnight of that day, and timeOpened is added as
                        // seconds. timeOpened 43200 means noon; at 14:30 the same day dateDiff is
                        // 9,000,000 ms and hours is 2, shown as 02.
                        long miliSecondsCh = (tableDateOpened.getTime()) + (tempInt * 1000L);
                        long dateDiff = new Date().getTime() - miliSecondsCh;
                        long hours = dateDiff / 1000L / 3600L;
                        // %tM reads dateDiff as epoch milliseconds and prints its minute of the
                        // hour in the default zone. For example, 9,000,000 ms prints 30 when that
                        // zone's offset is a whole number of hours.
                        String min = String.format("%tM", dateDiff);

                        // Only single-digit hours get a leading zero; 100 hours or more print in
                        // full.
                        tempVar = (String.valueOf(hours).length() == 1) ? "0" + String.valueOf(hours) : String.valueOf(hours);

                        ((ServingCell)holder).textView3.setText(tempVar + ":" + min);
                    }

                    // Empty pattern with US symbols and at most two fraction digits, so 12.5
                    // prints as 12.5 and 7.0 as 7.
                    DecimalFormat dfZero = new DecimalFormat("", new DecimalFormatSymbols(Locale.US));
                    dfZero.setMaximumFractionDigits(2);

                    ((ServingCell)holder).textView4.setText(dfZero.format(data.getDouble("saldo")));

//                    Jika tidak ada nama, tampilkan "-"
                    tempVar = data.getString("bilname");
                    // getString returns the text "null" for a JSON null, so that value is treated
                    // as no name.
                    if (tempVar.equals("null")) tempVar = "";
                    // Lowercasing first makes capitalize produce title case, e.g. "ROOM GUEST"
                    // becomes "Room Guest". A blank result falls back to "-".
                    tempVar = WordUtils.capitalize((tempVar).toLowerCase());
                    tempVar = (!tempVar.trim().equals("")) ? tempVar : "-";
                    ((ServingCell)holder).textView5.setText(tempVar);

//                    Melakukan perubahan warna
                    ((ServingCell)holder).relativeLayout.setBackgroundColor(Color.rgb(235,2,2));
                    ((ServingCell)holder).imageButton.setVisibility(View.INVISIBLE);
//                    Jika resnr pada baris data != 0 dan reslinnr != 0 maka :
                    final int resnr = data.getInt("resnr");
                    final int reslinnr = data.getInt("reslinnr");
                    if (resnr != 0 && reslinnr != 0) {
//                        Jika resnr dan reslinnr pada baris data sama dengan resnr dan reslinnr pada objek tResLine, maka:
//                        1. layar imageButton kelihatan
//                        2. Saat imageButton di klik maka akan pindah halaman
                        for (int i = 0; i < tResLine.length(); i++) {
                            JSONObject obj = tResLine.getJSONObject(i);
                            int _reslinnr = obj.getInt("reslinnr");
                            if (resnr == obj.getInt("resnr") && reslinnr == _reslinnr) {
                                ((ServingCell)holder).imageButton.setVisibility(View.VISIBLE);
                                final JSONObject resLine = obj;
                                ((ServingCell)holder).imageButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isActivityResultTriggered = false;
                                        Intent intent = new Intent(TablesActivity.this, GuestInfoActivity.class);
                                        intent.putExtra("dataTable", data.toString());
                                        intent.putExtra("resLine", resLine.toString());
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    }

//                    Saat itemView di klik maka akan membuka open Table
                    ((ServingCell)holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // getAdapterPosition is read at click time, so the selection
                                // follows the row now shown. dataList is the possibly filtered
                                // list, so a tap in search results selects that row.
                                selectedTable = dataList.getJSONObject(holder.getAdapterPosition());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                            openTable();
                        }
                    });
                } else {
                    // Reserved rows carry the fields copied in readData's first pass: char2 (shown
                    // without its && markers), number3, and the eight-digit time code char1.
                    if (data.getBoolean("isReserved")) {
                        ((ReservedCell) holder).textView.setText(data.getString("tischnr"));
                        ((ReservedCell)holder).relativeLayout.setBackgroundColor(Color.rgb(98,142,7));
                        ((ReservedCell) holder).textView2.setText(data.getString("char2").replace("&&", ""));
                        ((ReservedCell) holder).textView3.setText(String.valueOf(data.getInt("number3")));

                        // char1 needs at least eight characters. A shorter one makes substring
                        // throw StringIndexOutOfBoundsException, which the JSONException catch
                        // below does not handle.
                        String timeCode = data.getString("char1");
//                    ex : 09001200 result = 09:00-12:00
                        String strTimeS = timeCode.substring(0, 2) + ":" + timeCode.substring(2, 4);
                        String strTimeE = timeCode.substring(4, 6) + ":" + timeCode.substring(6, 8);
                        String customStrTime = strTimeS + "-" + strTimeE;

                        ((ReservedCell) holder).textView4.setText(customStrTime);

                        String customTimeStart = timeCode.substring(0, 2);
                        String customMinuteStart = timeCode.substring(2, 4);

                        int hourStart = Integer.parseInt(customTimeStart);
                        int minStart = Integer.parseInt(customMinuteStart);

                        // cal is today at the reservation's start hour and minute, keeping the
                        // current seconds.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(System.currentTimeMillis()));
                        cal.set(Calendar.HOUR_OF_DAY, hourStart);
                        cal.set(Calendar.MINUTE, minStart);

                        Calendar d2 = Calendar.getInstance();
                        d2.setTime(new Date(System.currentTimeMillis()));

                        // diff is start minus now and becomes negative once the start has passed.
                        // It is formatted as a point in time with HH:mm in the default zone: start
                        // 12:00 and now 10:30 give 5,400,000 ms, shown as 01:30 when that zone is
                        // UTC, while other zones shift the shown value by their offset.
                        long diff = cal.getTime().getTime() - System.currentTimeMillis();
                        Date newDate = new Date(diff);

                        DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        ((ReservedCell) holder).textView5.setText(format.format(newDate));


                        ((ReservedCell) holder).imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                isActivityResultTriggered = false;
                                Intent intent = new Intent(TablesActivity.this, ReservedInfoActivity.class);
                                intent.putExtra("dataTable", data.toString());
                                startActivity(intent);
                            }
                        });

                        ((ReservedCell) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    selectedTable = dataList.getJSONObject(holder.getAdapterPosition());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                openTable();
                            }
                        });
                    } else {
                        ((EmptyCell) holder).textView.setText(data.getString("tischnr"));
                        ((EmptyCell)holder).relativeLayout.setBackgroundColor(Color.rgb(119,174,10));

                        ((EmptyCell) holder).itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    selectedTable = dataList.getJSONObject(holder.getAdapterPosition());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                openTable();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        /**
         * rechnr is checked before isReserved, so a row with a bill always shows as serving. A row
         * with neither rechnr nor an isReserved key makes getBoolean throw, and the method returns
         * -1.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = -1;
            try {
                JSONObject data = dataList.getJSONObject(position);
                viewType = VIEW_TYPE_EMPTY;

//                Jika ada isi rechnr, maka tamplilkan Serving Cell
                if (data.has("rechnr")) {
                    viewType = VIEW_TYPE_SERVING;
//                    Jika belum, maka dicek apakah ada isReserved. Jika ada dan isinya true, maka tampilkan Reserve Cell
                } else if (data.getBoolean("isReserved")) {
                    viewType = VIEW_TYPE_RESERVED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(TablesActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                viewType = -1;
            }

            return viewType;
        }
    }

    /**
     * Holder for a free table, showing only the number and the background. The font and white text
     * are set once when the holder is created, not on each bind.
     */
    private class EmptyCell extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        TextView textView;

        EmptyCell(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textView = itemView.findViewById(R.id.textView);
            textView.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Holder for a table with an open bill: number, belegung, elapsed time, saldo, guest name and
     * a guest-info button. Fonts and colours are set once here.
     */
    private class ServingCell extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        TextView textView, textView2, textView3, textView4, textView5;
        ImageView imageButton;

        ServingCell(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            textView3 = itemView.findViewById(R.id.textView3);
            textView4 = itemView.findViewById(R.id.textView4);
            textView5 = itemView.findViewById(R.id.textView5);
            imageButton = itemView.findViewById(R.id.imageButton);
            textView.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView2.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView3.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView4.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView5.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView.setTextColor(Color.WHITE);
            textView2.setTextColor(Color.WHITE);
            textView3.setTextColor(Color.WHITE);
            textView4.setTextColor(Color.WHITE);
            textView5.setTextColor(Color.WHITE);
        }

    }

    /**
     * Holder for a reserved table: number, reservation text, number3, time range and time until
     * start, plus an info button.
     */
    private class ReservedCell extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        TextView textView, textView2, textView3, textView4,
                textView5;
        ImageView imageButton;

        ReservedCell(View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textView = itemView.findViewById(R.id.textView);
            textView2 = itemView.findViewById(R.id.textView2);
            textView3 = itemView.findViewById(R.id.textView3);
            textView4 = itemView.findViewById(R.id.textView4);
            textView5 = itemView.findViewById(R.id.textView5);
            imageButton = itemView.findViewById(R.id.imageButton);
            textView.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView2.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView3.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView4.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView5.setTypeface(EasyFonts.robotoMedium(TablesActivity.this));
            textView.setTextColor(Color.WHITE);
            textView2.setTextColor(Color.WHITE);
            textView3.setTextColor(Color.WHITE);
            textView4.setTextColor(Color.WHITE);
            textView5.setTextColor(Color.WHITE);
        }
    }

    /**
     * Grid layout manager that picks its column count from the screen width on every layout pass.
     */
    private class AutoFitGridLayoutManager extends GridLayoutManager {
        private int columnWidth;

        AutoFitGridLayoutManager(Context context, int columnWidth) {
            super(context, 1);

            setColumnWidth(columnWidth);
        }

        /**
         * Ignores zero, negative and unchanged widths, so columnWidth keeps its last valid value.
         */
        void setColumnWidth(int newColumnWidth) {
            if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
                columnWidth = newColumnWidth;
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels;
            float dpWidth = screenWidth / displayMetrics.density;
            // Uses the whole screen width in dp, not the RecyclerView's width, and never fewer
            // than two columns. 1280 px at density 2 is 640 dp, and 640 / 200 = 3.2 gives 3
            // columns; 600 px at density 2 gives 1.5, raised to 2.
            int spanCount = (int) Math.max(2, dpWidth / columnWidth);
            setSpanCount(spanCount);

            super.onLayoutChildren(recycler, state);
        }
    }

    /**
     * Uses the system-wide density from Resources.getSystem, not this activity's resources; at
     * density 2, 90 gives 180.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpToPx: at density 2, 180 gives 90. onCreate and createTableWith apply it to
     * scale factors and button sizes.
     */
    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Scales the bitmap to fit inside bitmapWidth x bitmapHeight while keeping its aspect ratio.
     * setRectToRect with CENTER uses the smaller of the two ratios, and createBitmap sizes its
     * result from the transformed bounds, so a 2000 x 1000 bitmap fitted to 1000 x 1000 comes back
     * 1000 x 500. The centring offset does not change the size, and the true flag filters the
     * scaled pixels.
     */
    public static Bitmap getScaledBitmap
            (Bitmap bitmap,
             int bitmapWidth,
             int bitmapHeight) {

        Matrix transformation = new Matrix();

        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF destination = new RectF(0, 0, bitmapWidth, bitmapHeight);
        transformation.setRectToRect(source, destination,
                Matrix.ScaleToFit.CENTER);

        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), transformation, true);
    }
}

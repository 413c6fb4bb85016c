/*
 * Displays, for one bill, which ordered items were sent to the kitchen printer and whether they
 * printed. onCreate reads the bill number and department from the intent, sets the toolbar titles,
 * and builds a progress dialog and the list. It wires the adapter to a listener that supplies the
 * row count and bindings from dataKitchenPrinter, then calls getDataKitchenPrinter. That method
 * sends a GET to the web service with credentials and bill data in headers. On success it replaces
 * dataKitchenPrinter with the returned list and refreshes the adapter, and every outcome dismisses
 * the dialog. The screen returns no data, only RESULT_CANCELED.
 */
package seldefen.com.vhpordertaker.ordered;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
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
import com.vstechlab.easyfonts.EasyFonts;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class KitchenPrinterStatusActivity extends AppCompatActivity {

    /**
     * Bill number and department code from the intent; both are sent as request headers, and
     * rechnr also appears in the subtitle.
     */
    private String rechnr;
    private String depart;

    private TextView Title;
    private TextView Subtitle;
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private AdapterRecyclerviewKitchenPrinter adapterRecyclerview;

    /**
     * Rows for the list, read by the adapter listener and replaced wholesale by each successful
     * response. It starts empty, so the list shows zero rows until data arrives.
     */
    private JSONArray dataKitchenPrinter = new JSONArray();

    private ProgramProperties programProperties;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kitchen_printer_status);

        // Supplies the web service address and the user credentials used by the request.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            Title = findViewById(R.id.Title);
            Subtitle = findViewById(R.id.Subtitle);
            Title.setTypeface(EasyFonts.robotoMedium(KitchenPrinterStatusActivity.this));
            Subtitle.setTypeface(EasyFonts.robotoMedium(KitchenPrinterStatusActivity.this));
        }

        rechnr = getIntent().getStringExtra("rechnr");
        depart = getIntent().getStringExtra("depart");

        Title.setText("Kitchen Printer Status");
        try {
            // Subtitle joins the selected department's name with the bill number, e.g. "Bar -
            // 1024"; a missing name gives " - 1024". A JSON error leaves the subtitle unset.
            JSONObject selectedObject = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("selectedDept")));
            Subtitle.setText(selectedObject.optString("depart", "") + " - " + rechnr);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Indeterminate dialog shown while the request is in flight; the success, parse-error and
        // network-error paths each dismiss it.
        progressDialog = new ProgressDialog(KitchenPrinterStatusActivity.this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");

        recyclerView = findViewById(R.id.recyclerview_kitchen_printer_status);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapterRecyclerview = new AdapterRecyclerviewKitchenPrinter(recyclerView);
        recyclerView.setAdapter(adapterRecyclerview);

        // The adapter holds no data of its own: row count, binding and clicks all go through this
        // listener, so it must be set before the list first asks for its count.
        adapterRecyclerview.setOnRecyclerViewListener(new AdapterRecyclerviewKitchenPrinter.OnRecyclerViewListener() {
            @Override
            public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                return dataKitchenPrinter.length();
            }

            @Override
            public void OnRecyclerViewItemBind(RecyclerView recyclerView, AdapterRecyclerviewKitchenPrinter.Holder holder, int position) {
                try {
                    JSONObject objectPrinter = dataKitchenPrinter.getJSONObject(position);
                    // Each row expects artqty, artname, usr-id, send-tprint and printed. A missing
                    // key throws, skips the rest of that row, and leaves whatever a recycled
                    // holder last showed in the unset views.
                    holder.textViewDescription.setText(objectPrinter.getString("artqty") + " " + objectPrinter.getString("artname"));
                    holder.textViewID.setText(objectPrinter.getString("usr-id"));
                    // Text is YES only for the exact string "true"; the highlight check below uses
                    // getBoolean, which accepts either a boolean or a "true"/"false" string.
                    holder.textViewSendKitchenPrinter.setText(objectPrinter.getString("send-tprint").equals("true") ? "YES" : "NO");
                    holder.textViewPrinted.setText(objectPrinter.getString("printed").equals("true") ? "YES" : "NO");
                    // White is reset first because holders are recycled; otherwise a red
                    // background would carry over to a fully printed item.
                    holder.linearLayout.setBackgroundResource(R.color.colorWhite);

                    // Highlight items that were not sent or not printed
                    if(!(objectPrinter.getBoolean("send-tprint") && objectPrinter.getBoolean("printed"))) {
                        // Example: send-tprint true and printed false makes the inner AND false,
                        // so the row turns red; only when both are true does it stay white.
                        holder.linearLayout.setBackgroundColor(Color.parseColor("#EF9A9A"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position) {

            }
        });
        getDataKitchenPrinter();

    }

    /**
     * Loads the printer status once, from onCreate. The dialog is shown first, so loading stays
     * visible until one of the response listeners dismisses it.
     */
    private void getDataKitchenPrinter() {
        progressDialog.show();

        // Each load goes on the app's one queue with caching off, so every call goes to the
        // server and never returns stale status.
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        // The endpoint path is appended to the configured web service base address.
        String url = programProperties.getWebService() + "Restaurant/checkKitchenPrinter";


        // GET with no body: the bill number, department, user credentials and a fixed language
        // value travel as HTTP headers built in getHeaders.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            System.out.println(response.toString());
                            // The rows sit at response.tlist.tlist. If any level is missing, a
                            // JSONException shows a toast and the previous rows stay on screen.
                            dataKitchenPrinter = response.getJSONObject("response")
                                    .getJSONObject("tlist")
                                    .getJSONArray("tlist");

                            progressDialog.dismiss();
                            // Refresh after the array is replaced, since the listener reads the
                            // field anew on every count and bind.
                            adapterRecyclerview.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(KitchenPrinterStatusActivity.this, "An error occur while read your data, please try again", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors only show a toast and close the dialog; nothing
                        // is retried here beyond the request's own retry policy.
                        error.printStackTrace();
                        Toast.makeText(KitchenPrinterStatusActivity.this, "An error occur, please check your connection", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("inputUsername", programProperties.getUsername());
                params.put("inputUserkey", programProperties.getUserkey());
                params.put("billno", rechnr);
                params.put("pvILanguage", "1");
                params.put("depart", depart);
                return params;
            }
        };

        // Volley's DefaultRetryPolicy: timeout from REQUEST_TIME_OUT and one retry. The backoff
        // multiplier of 1 adds the current timeout to itself, so the retry waits twice as long.
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT,1,1f));
        request.setShouldCache(false);
        requestQueue.add(request);

    }

    @Override
    public void onBackPressed() {
        // Returns an empty intent with RESULT_CANCELED, since this screen only displays status; Up
        // navigation routes here too.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Adapter that delegates everything to OnRecyclerViewListener, passing each callback the
     * RecyclerView it was constructed with.
     */
    public static class AdapterRecyclerviewKitchenPrinter extends RecyclerView.Adapter<AdapterRecyclerviewKitchenPrinter.Holder> {

        private RecyclerView recyclerView;

        public void setOnRecyclerViewListener(OnRecyclerViewListener listener) {
            recyclerViewListener = listener;
        }

        private OnRecyclerViewListener recyclerViewListener;

        /**
         * Callbacks the owner implements: the row count, filling a holder for a position, and a
         * tap on a row.
         */
        public interface OnRecyclerViewListener {
            int OnRecyclerViewItemCount(RecyclerView recyclerView);
            void OnRecyclerViewItemBind(RecyclerView recyclerView, Holder view, int position);
            void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position);
        }

        public AdapterRecyclerviewKitchenPrinter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_kitchen_printer_status, parent, false);
            return new Holder(recyclerView, view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bindData(position);

        }

        @Override
        public int getItemCount() {
            // The listener is called without a check, so setOnRecyclerViewListener must run before
            // the RecyclerView first lays out.
            return recyclerViewListener.OnRecyclerViewItemCount(recyclerView);
        }

        public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout linearLayout;
            public TextView textViewQty, textViewDescription, textViewID,textViewSendKitchenPrinter,textViewPrinted ;
            public RecyclerView recyclerView;

            Holder(RecyclerView recyclerView, View view) {
                super(view);
                this.recyclerView = recyclerView;

                linearLayout = view.findViewById(R.id.linearLayout_kitchen_printer_status);
                textViewDescription = view.findViewById(R.id.textview_bezeich);
                textViewID = view.findViewById(R.id.textview_ID);
                textViewSendKitchenPrinter = view.findViewById(R.id.textview_send_to_printer);
                textViewPrinted = view.findViewById(R.id.textview_printed);
            }

            /**
             * Binding is routed to the listener, which writes directly into this holder's public
             * views.
             */
            public void bindData(int position) {
                recyclerViewListener.OnRecyclerViewItemBind(recyclerView, this, position);
            }

            @Override
            public void onClick(View view) {
                if(recyclerViewListener != null) {
                    recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, getAdapterPosition());
                }
            }

        }
    }
}

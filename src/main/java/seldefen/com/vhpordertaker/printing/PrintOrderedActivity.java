/*
 * Fetches one restaurant bill from the web service and lists its lines. onCreate reads the bill
 * number from the intent and sets up the list, and onPostCreate then calls loadData, which sends a
 * Volley GET whose inputs all travel as HTTP headers. readData parses the reply, shows the table
 * number from the first bill header and hands the bill-line array to the inner adapter. The
 * adapter fills one row per line with quantity, description and amount.
 */
package seldefen.com.vhpordertaker.printing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class PrintOrderedActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView txtTableInfo;
    /**
     * Both arrays start empty and are replaced wholesale by readData; tHBillLine becomes the
     * adapter's backing data.
     */
    JSONArray tHBill = new JSONArray();
    JSONArray tHBillLine = new JSONArray();
    /**
     * Stays 0 when the intent carries no "rechnr" extra, and 0 is still sent to getBill in that
     * case.
     */
    int rechnr = 0;
    ProgramProperties programProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_ordered);

        SharedPreferences pref = getSharedPreferences("orderTakerPref", MODE_PRIVATE);
        programProperties = new ProgramProperties(pref);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        txtTableInfo = findViewById(R.id.txtTableInfo);

        if (getIntent().hasExtra("rechnr")) {
            rechnr = getIntent().getIntExtra("rechnr", 0);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set programProperties and rechnr, both of which getHeaders
        // reads.
        loadData();
    }

    private void loadData() {
        // The endpoint is the base web-service address from preferences with "Restaurant/getBill"
        // appended.
        String url = programProperties.getWebService() + "Restaurant/getBill";

        RequestQueue queue = ProgramMethods.requestQueue(this);

        // Volley delivers these callbacks on the main thread, so readData can update views and
        // show toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    readData(mainObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PrintOrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.getLocalizedMessage() != null) {
                    Toast.makeText(PrintOrderedActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PrintOrderedActivity.this, "Fail to load data", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            // Every request input goes in headers, not the query string; Volley calls this when it
            // sends the request, so the rechnr value at that moment is used.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("inputUsername", programProperties.getUsername());
                params.put("inputUserkey", programProperties.getUserkey());
                // Both flags are always sent as the string "false".
                params.put("doubleCurrency", Boolean.toString(false));
                params.put("rechnr", String.valueOf(rechnr));
                params.put("currDept", String.valueOf(programProperties.getDeptNum()));
                params.put("availTHBill", Boolean.toString(false));

                return params;
            }
        };
        // The timeout comes from ProgramProperties; retry count and backoff use Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void readData(JSONObject mainObject) {
        try {
            if (mainObject.has("response")) {
                // Boolean.valueOf on a string is true only for "true" in any letter case, so
                // "TRUE" succeeds while "yes" or "1" gives false and nothing further is shown.
                Boolean isSuccessfull = Boolean.valueOf(mainObject.getJSONObject("response").getString("outputOkFlag"));
                if (isSuccessfull) {
                    tHBill = mainObject.getJSONObject("response").getJSONObject("tHBill").getJSONArray("t-h-bill");
                    tHBillLine = mainObject.getJSONObject("response").getJSONObject("tHBillLine").getJSONArray("t-h-bill-line");

                    // Only the first header record supplies the table number; with an empty header
                    // array the lines are still listed.
                    if (tHBill.length() > 0) {
                        int tableNr = tHBill.getJSONObject(0).getInt("tischnr");
                        txtTableInfo.setText("TABLE : " + String.valueOf(tableNr));
                    } else {
                        Toast.makeText(this, "Invalid Server Data, Please try again", Toast.LENGTH_LONG).show();
                    }

                    // A fresh adapter is built on each load, replacing any earlier list.
                    PrintOrderedAdapter adapter = new PrintOrderedAdapter(tHBillLine);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A reply without "response" shows its "_retVal" text; if that key is also
                // missing, the JSONException is caught below.
                Toast.makeText(this, mainObject.getString("_retVal"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    class PrintOrderedAdapter extends RecyclerView.Adapter<PrintOrderedAdapter.PrintOrderedViewHolder> {
        JSONArray holderData = new JSONArray();

        public PrintOrderedAdapter(JSONArray holderData) {
            this.holderData = holderData;
        }

        @NonNull
        @Override
        public PrintOrderedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(PrintOrderedActivity.this).inflate(R.layout.print_ordered_cell, viewGroup, false);
            return new PrintOrderedViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PrintOrderedViewHolder printOrderedViewHolder, int i) {
            try {
                JSONObject object = holderData.getJSONObject(i);
                printOrderedViewHolder.txtNo.setText(object.getString("anzahl"));
                printOrderedViewHolder.txtArticle.setText(object.getString("bezeich"));
                double convPrice = object.getDouble("betrag");
                // The format follows the device locale's grouping and decimal marks, with no
                // minimum fraction digits: 15000.0 shows as "15,000" and 3.14159 as "3.14" in a US
                // locale.
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(2);
                printOrderedViewHolder.txtPrice.setText(numberFormat.format(convPrice));

            } catch (JSONException e) {
                Toast.makeText(PrintOrderedActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return holderData.length();
        }

        class PrintOrderedViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per inflated row so binding does not repeat findViewById.
             */
            TextView txtNo, txtArticle, txtPrice;

            public PrintOrderedViewHolder(@NonNull View itemView) {
                super(itemView);
                txtNo = itemView.findViewById(R.id.txtNo);
                txtArticle = itemView.findViewById(R.id.txtArticle);
                txtPrice = itemView.findViewById(R.id.txtPrice);
            }
        }
    }
}

package seldefen.com.vhpordertaker.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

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
 * Shows the new order ArticleActivity collected ("cart") and sends it to the table's bill with
 * Restaurant/postItem. Back returns the edited cart; a sent order returns no data, so
 * ArticleActivity closes back to the tables.
 */
public class CartActivity extends AppCompatActivity {

    private ProgramProperties programProperties;
    private ProgressDialog progressDialog;
    private CartAdapter cartAdapter;
    private TextView txtTotal;
    private JSONObject tableData = new JSONObject();
    private JSONArray cart = new JSONArray();
    private String reqList;
    /** The line whose instructions are being edited in OrderInstructionActivity. */
    private int selectedLine = -1;
    DecimalFormat formatter = new DecimalFormat("###,###,###.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Init ProgramProperties
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        try {
            tableData = new JSONObject(getIntent().getStringExtra("tableData"));
            cart = new JSONArray(getIntent().getStringExtra("cart"));
            reqList = getIntent().getStringExtra("reqList");
            JSONObject selectedDept = new JSONObject(getIntent().getStringExtra("selectedDept"));

            // Render Toolbar
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
                TextView Title = findViewById(R.id.Title);
                TextView Subtitle = findViewById(R.id.Subtitle);
                Title.setTypeface(EasyFonts.robotoMedium(this));
                Subtitle.setTypeface(EasyFonts.robotoMedium(this));
                Title.setText("Table " + tableData.getInt("tischnr") + " - " + programProperties.getUsername());
                Subtitle.setText(selectedDept.getString("depart") + " - Cart");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        txtTotal = findViewById(R.id.txtTotal);
        txtTotal.setTypeface(EasyFonts.robotoMedium(this));

        // Init RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        cartAdapter = new CartAdapter();
        recyclerView.setAdapter(cartAdapter);
        updateTotal();

        // Init ProgressDialog
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Sending Order");
        progressDialog.setMessage("Please wait...");
    }

    @Override
    public void onBackPressed() {
        // ArticleActivity rebuilds its selection from the returned cart.
        setResult(RESULT_CANCELED, new Intent().putExtra("cart", cart.toString()));
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.miPost) {
            sendOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ProgramProperties.CART_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                cart.getJSONObject(selectedLine).put("specialRequest", new JSONArray(data.getStringExtra("specialRequest")));
                cartAdapter.notifyItemChanged(selectedLine);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateTotal() {
        double total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.optJSONObject(i);
            total += line.optDouble("epreis1") * line.optInt("qty");
        }
        txtTotal.setText("Total: " + formatter.format(total));
    }

    /** The line's instructions, joined into one text. */
    private static String requestText(JSONObject line) throws JSONException {
        JSONArray specialRequest = line.optJSONArray("specialRequest");
        StringBuilder text = new StringBuilder();
        for (int x = 0; specialRequest != null && x < specialRequest.length(); x++) {
            text.append(text.length() == 0 ? "" : ", ").append(specialRequest.getJSONObject(x).getString("bezeich"));
        }
        return text.toString();
    }

    /** A table with a bill is checked with openTable first; one without is posted with recId 0. */
    private void sendOrder() {
        // Posting needs the server; the demo mode only closes the screen, as the other screens do.
        if (programProperties.isOffline()) {
            Toast.makeText(this, "Only available on live mode", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        progressDialog.show();
        if (tableData.optInt("rechnr") > 0) {
            openTable();
        } else {
            postItem();
        }
    }

    private void openTable() {
        String url = programProperties.getWebService() + "Restaurant/openTable";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                readOpenTableData(new JSONObject(response));
            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(CartActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }, error -> showError(error.getLocalizedMessage(), "Failed to load data")) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("currDept", String.valueOf(tableData.optInt("departement")));
                headers.put("tischnr", String.valueOf(tableData.optInt("tischnr")));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void readOpenTableData(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has("response")) {
            showError(jsonObject.getString("_retVal"), null);
        } else if (!Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {
            showError("Some input parameter has wrong values.", null);
        } else if (tableData.getInt("rechnr") == jsonObject.getJSONObject("response").getInt("rechnr")) {
            postItem();
        } else {
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Data Changed");
            builder.setMessage("The bill has been closed for this table. This page will be automatically closed");
            builder.setPositiveButton("OK", (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            builder.show();
        }
    }

    private void postItem() {
        JSONObject requestObject = new JSONObject();
        try {
            JSONArray menuList = new JSONArray();
            for (int i = 0; i < cart.length(); i++) {
                JSONObject line = cart.getJSONObject(i);
                JSONObject object = new JSONObject();
                object.put("rec-id", line.getInt("rec-id"));
                object.put("description", line.getString("bezeich"));
                object.put("qty", line.getInt("qty"));
                object.put("special-request", requestText(line));
                object.put("price", line.getDouble("epreis1"));
                menuList.put(object);
            }
            requestObject.put("request", new JSONObject().put("menuList", new JSONObject().put("menu-list", menuList)));
        } catch (JSONException e) {
            showError(e.getLocalizedMessage(), null);
            return;
        }
        String url = programProperties.getWebService() + "Restaurant/postItem";
        RequestQueue requestQueue = ProgramMethods.requestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestObject, this::readPostData,
                error -> showError(error.getLocalizedMessage(), "Fail to post item")) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("inputUsername", programProperties.getUsername());
                headers.put("inputUserkey", programProperties.getUserkey());
                headers.put("languageCode", String.valueOf(programProperties.getLanguageNr()));
                headers.put("recId", tableData.has("rec-id") ? String.valueOf(tableData.optInt("rec-id")) : "0");
                headers.put("tischnr", String.valueOf(tableData.optInt("tischnr")));
                headers.put("currDept", String.valueOf(tableData.optInt("departement")));
                headers.put("gname", tableData.optString("bilname", ""));
                headers.put("currRoom", tableData.optString("currRoom", "0"));
                headers.put("resnr", String.valueOf(tableData.optInt("resnr")));
                headers.put("reslinnr", String.valueOf(tableData.optInt("reslinnr")));
                headers.put("userInit", programProperties.getUserinit());
                headers.put("guestnr", "0");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void readPostData(JSONObject jsonObject) {
        try {
            if (!jsonObject.has("response")) {
                showError(jsonObject.getString("_retVal"), null);
            } else if (Boolean.parseBoolean(jsonObject.getJSONObject("response").getString("outputOkFlag"))) {
                progressDialog.dismiss();
                // No data: ArticleActivity closes back to the tables.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showError("Some input parameter has wrong values.", null);
            }
        } catch (JSONException e) {
            showError(e.getLocalizedMessage(), null);
        }
    }

    private void showError(String message, String fallback) {
        progressDialog.dismiss();
        Toast.makeText(this, message != null ? message : fallback, Toast.LENGTH_SHORT).show();
    }

    /** One row per cart line, on the selected-article row layout: qty buttons and the instructions icon. */
    private class CartAdapter extends RecyclerView.Adapter<CartViewHolder> {

        @NonNull
        @Override
        public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CartViewHolder(LayoutInflater.from(CartActivity.this).inflate(R.layout.article_cell_selected, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final CartViewHolder holder, int position) {
            try {
                final JSONObject line = cart.getJSONObject(position);
                holder.txtArticle.setText(line.getString("bezeich"));
                holder.txtPrice.setText(formatter.format(line.getDouble("epreis1")));
                holder.txtQty.setText(String.valueOf(line.getInt("qty")));
                holder.txtNotes.setText(requestText(line));
                holder.btnMin.setOnClickListener(v -> changeQty(holder.getAdapterPosition(), -1));
                holder.btnPlus.setOnClickListener(v -> changeQty(holder.getAdapterPosition(), 1));
                holder.imageViewSpecialRequest.setOnClickListener(v -> {
                    selectedLine = holder.getAdapterPosition();
                    JSONArray specialRequest = line.optJSONArray("specialRequest");
                    Intent intent = new Intent(CartActivity.this, OrderInstructionActivity.class);
                    intent.putExtra("hadRequest", specialRequest != null);
                    intent.putExtra("selectedReqList", specialRequest != null ? specialRequest.toString() : "");
                    intent.putExtra("reqList", reqList);
                    intent.putExtra("qty", line.optInt("qty"));
                    startActivityForResult(intent, ProgramProperties.CART_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE);
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CartActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return cart.length();
        }
    }

    /** As on the article list, a quantity never goes below 1. */
    private void changeQty(int position, int step) {
        JSONObject line = cart.optJSONObject(position);
        int qty = line.optInt("qty") + step;
        if (qty >= 1) {
            try {
                line.put("qty", qty);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cartAdapter.notifyItemChanged(position);
            updateTotal();
        }
    }

    private class CartViewHolder extends RecyclerView.ViewHolder {
        TextView txtArticle, txtPrice, txtQty, txtNotes;
        Button btnMin, btnPlus;
        ImageView imageViewSpecialRequest;

        CartViewHolder(View itemView) {
            super(itemView);
            txtArticle = itemView.findViewById(R.id.txtArticle);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtQty = itemView.findViewById(R.id.txtQty);
            txtNotes = itemView.findViewById(R.id.txtNotes);
            btnMin = itemView.findViewById(R.id.btnMin);
            btnPlus = itemView.findViewById(R.id.btnPlus);
            imageViewSpecialRequest = itemView.findViewById(R.id.imageViewSpecialRequest);
            itemView.findViewById(R.id.linearLayout_info_item).setVisibility(View.GONE);
            txtArticle.setTypeface(EasyFonts.robotoMedium(CartActivity.this));
            txtPrice.setTypeface(EasyFonts.robotoMedium(CartActivity.this));
            txtQty.setTypeface(EasyFonts.robotoMedium(CartActivity.this));
            txtNotes.setTypeface(EasyFonts.robotoMedium(CartActivity.this));
            btnMin.setTypeface(EasyFonts.robotoBlack(CartActivity.this));
            btnPlus.setTypeface(EasyFonts.robotoBlack(CartActivity.this));
        }
    }
}

/*
 * Lets the user choose the restaurant outlet to work in and returns that choice to the caller. On
 * start it shows a progress dialog and loads the outlet list, from the bundled asset
 * outletList.json when offline or from the getOutletList web service otherwise. readData clears
 * every entry's "selected" flag, preselects the entry whose "num" matches the saved department
 * number and gives the array to the adapter, which shows each outlet as a checkbox and keeps one
 * selection. Leaving by back or up returns the chosen outlet as JSON and saves it under
 * "deptSelected"; without a choice the screen cannot be left. The menu offers reload and logout.
 */
package seldefen.com.vhpordertaker.tables;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.LoginActivity;
import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class DepartmentActivity extends AppCompatActivity {

    /**
     * The "orderTakerPref" store, also wrapped by programProperties; the editor is created fresh
     * for each write.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    private RecyclerView recyclerView;

    private ProgramProperties programProperties;

    private ProgressDialog progressDialog;

    private DepartmentAdapter departmentAdapter;

    /**
     * Refers to an object inside the adapter's array; null until readData preselects one or the
     * user ticks a box, and onBackPressed refuses to leave while it is null.
     */
    private JSONObject selectedDept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);

        // The custom toolbar is set up only when an action bar exists; its title is the app label
        // and its subtitle fixed text.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView Title = findViewById(R.id.Title);
            Title.setTypeface(EasyFonts.robotoMedium(DepartmentActivity.this));
            TextView Subtitle = findViewById(R.id.Subtitle);
            Subtitle.setTypeface(EasyFonts.robotoMedium(DepartmentActivity.this));
            ApplicationInfo appInfo = getApplicationInfo();
            Title.setText(getString(appInfo.labelRes));
            Subtitle.setText("Department");
        }

        sharedPreferences = getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE);
        programProperties = new ProgramProperties(sharedPreferences);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Created once here, shown in onPostCreate and dismissed by readData or by the error paths
        // of loadData.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading data...");
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        progressDialog.show();

        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed through onBackPressed so the same selection check applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (selectedDept != null) {
            // The choice is attached as a JSON string to this activity's own intent, which is
            // handed back as the result.
            getIntent().putExtra("selectedDept", selectedDept.toString());
            setResult(Activity.RESULT_OK, getIntent());

            sharedPreferencesEditor = sharedPreferences.edit();
            // Also kept in preferences; apply writes asynchronously.
            sharedPreferencesEditor.putString("deptSelected", selectedDept.toString());
            sharedPreferencesEditor.apply();

            finish();

            super.onBackPressed();
        } else {
            Toast.makeText(this, "Please select a department to continue", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tables, menu);
        // The menu resource is shared, so the department-selection item is hidden on this screen.
        menu.findItem(R.id.miSelectDept).setVisible(false);

        menu.findItem(R.id.miRefresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                loadData();
                // Refresh calls loadData without showing the dialog; readData dismisses it either
                // way.
                return false;
            }
        });

        menu.findItem(R.id.miLogout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DepartmentActivity.this);
                alertDialogBuilder.setTitle("Confirmation");
                alertDialogBuilder.setMessage("Are you sure want log out?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                programProperties.setLoggedIn(false);
                                programProperties.setOffline(false);

                                sharedPreferencesEditor = sharedPreferences.edit();
                                // An editor's clear() is carried out before its puts when applied,
                                // so every key is removed and only the ones written below survive,
                                // with values read from programProperties beforehand.
                                sharedPreferencesEditor.clear();
                                sharedPreferencesEditor.putBoolean("loggedIn", false);
                                sharedPreferencesEditor.putBoolean("isOffline", false);
                                sharedPreferencesEditor.putBoolean("demoFlagActivated", programProperties.isDemoFlagActivated());
                                sharedPreferencesEditor.putString("licenseNr", programProperties.getLicenseNr());
                                sharedPreferencesEditor.putString("ipaddress", programProperties.getIpaddress());
                                sharedPreferencesEditor.apply();
                                sharedPreferencesEditor.commit();

                                // finish removes this screen so going back from login does not
                                // return here.
                                Intent loginActivityIntent = new Intent(DepartmentActivity.this, LoginActivity.class);
                                startActivity(loginActivityIntent);
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //if this button is clicked, just close the dialog box and do nothing
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void loadData() {
        // The offline branch reads the asset synchronously on the calling thread.
        if (programProperties.isOffline()) {
            try {
                AssetManager assetManager = getAssets();
                InputStream inputStream = assetManager.open("outletList.json");
                // available() is taken as the whole asset size and the bytes are read in one call;
                // when read returns -1, readData is skipped.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                int res = inputStream.read(buffer);
                inputStream.close();
                if (res != -1) {
                    // The asset bytes are decoded as UTF-8 before parsing.
                    String json = new String(buffer, "UTF-8");
                    JSONObject jsonObject = new JSONObject(json);
                    readData(jsonObject);
                }
            } catch (JSONException | IOException e) {
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(DepartmentActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            String url = programProperties.getWebService() + "Restaurant/getOutletList";

            RequestQueue queue = ProgramMethods.requestQueue(this);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject mainObject = new JSONObject(response);
                        readData(mainObject);
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(DepartmentActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.getLocalizedMessage() != null) {
                        Toast.makeText(DepartmentActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DepartmentActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                // Credentials and user initials travel as HTTP headers.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("inputUsername", programProperties.getUsername());
                    params.put("inputUserkey", programProperties.getUserkey());
                    params.put("userinit", programProperties.getUserinit());

                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
        }
    }

    private void readData(JSONObject mainObject) {
        try {
            // The list lives at response.tHoteldpt."t-hoteldpt"; a missing level throws and is
            // caught below, and the dialog is still dismissed.
            JSONArray outletList = mainObject.getJSONObject("response").getJSONObject("tHoteldpt").getJSONArray("t-hoteldpt");

            // Every entry needs a "selected" key because binding reads it with getBoolean, which
            // throws when the key is absent.
            for (int i = 0; i < outletList.length(); i++) {
                outletList.getJSONObject(i).put("selected", false);
            }

            // -1 means no saved department. Otherwise the first entry with a matching "num" is
            // ticked and becomes selectedDept, so back works at once: a saved number 3 against
            // entries numbered 1, 3, 5 ticks the second.
            if (programProperties.getDeptNum() != -1) {
                for (int i = 0; i < outletList.length(); i++) {
                    if (outletList.getJSONObject(i).getInt("num") == programProperties.getDeptNum()) {
                        outletList.getJSONObject(i).put("selected",true);
                        selectedDept = outletList.getJSONObject(i);
                        break;
                    }
                }
            }

            departmentAdapter = new DepartmentAdapter(outletList);
            recyclerView.setAdapter(departmentAdapter);
            departmentAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(DepartmentActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        // Outside the try so the dialog closes whether parsing succeeded or not.
        progressDialog.dismiss();
    }

    class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.DepartmentViewHolder> {
        /**
         * Holds the same array readData built, so selectedDept and the rows share the same
         * objects.
         */
        JSONArray dataList = new JSONArray();

        DepartmentAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public DepartmentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(DepartmentActivity.this).inflate(R.layout.common_recycler_row_check, viewGroup, false);
            return new DepartmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DepartmentViewHolder viewHolder, int position) {
            try {
                final JSONObject departmentObject = dataList.getJSONObject(position);

                // Outlets whose "access-flag" is false get a disabled checkbox and cannot be
                // picked.
                viewHolder.checkBox.setEnabled(departmentObject.getBoolean("access-flag"));
                viewHolder.checkBox.setText(departmentObject.getString("depart"));

                // The old listener is detached before setChecked so restoring a recycled row's
                // state does not fire the handler.
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                viewHolder.checkBox.setChecked(departmentObject.getBoolean("selected"));
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChanged) {
                        try {
                            // All flags are cleared first so at most one entry is marked.
                            for (int i = 0; i < dataList.length(); i++) {
                                dataList.getJSONObject(i).put("selected", false);
                            }

                            dataList.getJSONObject(position).put("selected", true);
                            selectedDept = dataList.getJSONObject(position);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Rebinding every row unticks the previously selected box.
                        departmentAdapter.notifyDataSetChanged();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(DepartmentActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        class DepartmentViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            DepartmentViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkBox);
                // The font is set once per inflated row rather than on every bind.
                checkBox.setTypeface(EasyFonts.robotoMedium(DepartmentActivity.this));
            }
        }
    }
}

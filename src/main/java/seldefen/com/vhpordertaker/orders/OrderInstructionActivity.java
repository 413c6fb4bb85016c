/*
 * Shows a checklist of order instructions received as JSON in the "reqList" extra, plus one
 * custom-instruction row with nr 9999, and returns the checked entries. onCreate builds reqList
 * and, when "hadRequest" is set, marks the entries named in "selectedReqList". onPostCreate hands
 * that same array to the adapter, and checkbox changes and the custom dialog write "selected",
 * "bezeich" and "nr" straight into its objects. saveInstructions collects the checked objects into
 * the "specialRequest" extra, and when "flagSingleMenu" is set with a "qty" above 1 it first asks
 * whether they apply to all units, and on No asks for a count returned as "split". Back and up
 * finish with RESULT_CANCELED.
 */
package seldefen.com.vhpordertaker.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vstechlab.easyfonts.EasyFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.R;

public class OrderInstructionActivity extends AppCompatActivity {

    /**
     * The list the screen shows and edits. The adapter's dataList refers to this same array
     * object.
     */
    JSONArray reqList = new JSONArray();

    private RecyclerView recyclerView;
    private OrderInstructionAdapter orderInstructionAdapter;
    /**
     * The current blank custom row inside reqList, edited in place by the custom dialog.
     */
    private JSONObject customOrderInstruction = new JSONObject();
    private boolean flagSingleMenu = false;
    /**
     * qty is the item quantity from the intent, defaulting to 0. id starts at 9999 and each
     * confirmed custom instruction takes the next lower number: 9998 first, then 9997, and so on.
     */
    private int qty = 0, id = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_instruction);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Order Instructions");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get during Instruction Single Menu or not?
        flagSingleMenu = getIntent().getBooleanExtra("flagSingleMenu", false);
        qty = getIntent().getIntExtra("qty", 0);

        try {
            String sReq = getIntent().getStringExtra("reqList");
            reqList = new JSONArray(sReq);
            // orig is a separate parse of the same text and is used only for its length. That
            // length stays at the received count while selected entries are appended to reqList,
            // so the appended entries are not scanned again.
            JSONArray orig = new JSONArray(sReq);

            // Process Selected Order Instruction
            if (getIntent().getBooleanExtra("hadRequest", false)) {

                JSONArray getSelectedReq = new JSONArray(getIntent().getStringExtra("selectedReqList"));
                boolean hasCusRequest = false;
                JSONObject cr = null;
                // A selected request whose nr (other than 9999) matches a listed entry flags that
                // entry. Otherwise it is appended after the scan, so also when reqList arrives
                // empty. With nr [1,2,3] received and [2,9998] selected, entry 2 is flagged and the
                // 9998 entry is appended. A 9999 entry is kept for the custom row below.
                for (int x = 0; x < getSelectedReq.length(); x++) {
                    boolean nrIsNotDuplicated = false;
                    JSONObject sr = getSelectedReq.getJSONObject(x);

                    for (int xx = 0; xx < orig.length(); xx++) {
                        // Entries are compared by nr only. A matched listed entry keeps its own
                        // bezeich and other fields and only gains "selected".
                        if (sr.getInt("nr") == reqList.getJSONObject(xx).getInt("nr")) {
                            if (sr.getInt("nr") != 9999) {
                                reqList.getJSONObject(xx).put("selected", true);
                                nrIsNotDuplicated = true;
                            }
                        } else if (sr.getInt("nr") == 9999) {
                            // Detected
                            cr = sr;
                            hasCusRequest = true;
                        }
                    }

                    // Put value
                    if (!nrIsNotDuplicated && sr.getInt("nr") != 9999) {
                        reqList.put(sr);
                    }
                }

                // When a 9999 entry came in with the selection, that object is appended instead of
                // a new blank custom row, and the custom dialog edits it.
                if (!hasCusRequest) {
                    addCustomRequest();
                } else {
                    // Assume 9999 is already exists
                    customOrderInstruction = cr;
                    reqList.put(cr);
                }
            } else {
                // Without a prior selection, a fresh blank custom row is added after the received
                // entries.
                addCustomRequest();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Render data
        orderInstructionAdapter = new OrderInstructionAdapter(reqList);
        recyclerView.setAdapter(orderInstructionAdapter);
        orderInstructionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow acts as back, and the save item from menu_common_save runs
        // saveInstructions. Both handled cases return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.miSave:
                saveInstructions();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Appends a new unselected custom row with nr and grpnr 9999 and points customOrderInstruction
     * at it, so the next custom dialog edits this new object rather than the one before it. It is
     * called at start-up and after each confirmed custom instruction, which leaves a fresh blank
     * row at the end.
     */
    private void addCustomRequest() {
            try {
                customOrderInstruction = new JSONObject("{\n" +
                        "\t\"nr\": 9999,\n" +
                        "\t\"grpnr\": 9999,\n" +
                        "\t\"bezeich\": \"Custom Order Instruction\",\n" +
                        "\t\"selected\": false\n" +
                        "}");

                reqList.put(customOrderInstruction);
            }
            catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Collects the checked entries in list order, then sorts reqList by "nr" and shows it sorted.
     * The collected list itself is not re-sorted.
     */
    private void saveInstructions() {
        // Declared final so the dialog listeners below can still return it after this method has
        // returned.
        final JSONArray selectedReqList = new JSONArray();
        try {
            for (int x = 0; x < reqList.length(); x++) {
                JSONObject data = reqList.getJSONObject(x);
                // getBoolean throws for an entry with no boolean "selected", which ends the
                // collection at that entry.
                if (data.getBoolean("selected")) {
                    selectedReqList.put(data);
                }
            }

            // The array returned by sortJSONArrayBy becomes both reqList and the adapter's
            // dataList, and the list is redrawn in that order behind any dialog.
            reqList = ProgramMethods.sortJSONArrayBy("nr", reqList);
            orderInstructionAdapter.dataList = reqList;
            orderInstructionAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        // Only a single-menu order with more than one unit gets the dialogs. With qty 0 or 1, or
        // with flagSingleMenu false, the selection is returned at once.
        if (flagSingleMenu && qty > 1) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Confirmation");
            alertDialog.setMessage("Apply custom instruction for all quantity item?");
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // On No, a second dialog asks how many units the instructions apply to, from 1
                    // to qty.
                    final androidx.appcompat.app.AlertDialog.Builder ab =
                            new androidx.appcompat.app.AlertDialog.Builder(OrderInstructionActivity.this);
                    ab.setTitle("Confirmation");
                    ab.setMessage("Apply to item (Max: " + qty + ")");

                    final EditText txtPasswordMisc = new EditText(OrderInstructionActivity.this);
                    txtPasswordMisc.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtPasswordMisc.setSingleLine(true);

                    FrameLayout container = new FrameLayout(OrderInstructionActivity.this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    txtPasswordMisc.setLayoutParams(params);
                    container.addView(txtPasswordMisc);

                    ab.setView(container);

                    // Cancel closes only the count dialog, and the screen stays open with its
                    // selections.
                    ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Empty, zero, negative or above qty are rejected with a toast and the
                            // field is reset to "1". The dialog still closes after OK, so the user
                            // has to save again.
                            if (txtPasswordMisc.getText().toString().trim().equals("")) {
                                Toast.makeText(OrderInstructionActivity.this, "Value cannot be empty", Toast.LENGTH_SHORT).show();
                                txtPasswordMisc.setText("1");
                            }
                            else if (Integer.parseInt(txtPasswordMisc.getText().toString()) == 0) {
                                Toast.makeText(OrderInstructionActivity.this, "Value cannot be 0", Toast.LENGTH_SHORT).show();
                                txtPasswordMisc.setText("1");
                            }
                            else if (Integer.parseInt(txtPasswordMisc.getText().toString()) < 0) {
                                Toast.makeText(OrderInstructionActivity.this, "Value cannot be minus", Toast.LENGTH_SHORT).show();
                                txtPasswordMisc.setText("1");
                            }
                            else if (Integer.parseInt(txtPasswordMisc.getText().toString()) > qty) {
                                Toast.makeText(OrderInstructionActivity.this, "Value cannot be grater than Quantity", Toast.LENGTH_SHORT).show();
                                txtPasswordMisc.setText("1");
                            }
                            else {
                                // A valid count returns the selection, the received qty and the
                                // count as "split". For example, qty 5 with 2 entered returns qty
                                // 5 and split 2.
                                getIntent().putExtra("specialRequest", selectedReqList.toString());
                                getIntent().putExtra("qty", qty);
                                getIntent().putExtra("split", Integer.valueOf(txtPasswordMisc.getText().toString()));
                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                        }
                    });
                    ab.show();
                }
            });
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes returns only the selection, with no "split" extra.
                    getIntent().putExtra("specialRequest", selectedReqList.toString());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });
            alertDialog.show();
        }
        else {
            getIntent().putExtra("specialRequest", selectedReqList.toString());
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Always edits customOrderInstruction, the current blank custom row. The tapped position is
     * used only to pre-fill the text box.
     */
    private void showCustomOrderInstructionDialog(final int position) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Custom Instruction");
        builder.setMessage("Enter instruction: \n");

        final EditText txtInstruction = new EditText(this);
        txtInstruction.setInputType(InputType.TYPE_CLASS_TEXT);
        txtInstruction.setSingleLine(false);

        try {
            // The placeholder name is not copied into the box, so a blank row opens with an empty
            // field.
            if (!reqList.getJSONObject(position).getString("bezeich").equals("Custom Order Instruction")) {
                txtInstruction.setText(reqList.getJSONObject(position).getString("bezeich"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        txtInstruction.setLayoutParams(params);
        container.addView(txtInstruction);

        builder.setView(container);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String instruction = txtInstruction.getText().toString();

                try {
                    // On OK the custom object gets the typed text, selected true, and the next
                    // lower id as nr and grpnr (9998 on the first confirm). Because nr is no
                    // longer 9999, it now binds as a checked checkbox row. addCustomRequest then
                    // appends a new blank 9999 row and retargets customOrderInstruction, so each
                    // confirm adds one instruction.
                    id = id - 1;

                    customOrderInstruction.put("bezeich", instruction);
                    customOrderInstruction.put("grpnr", id);
                    customOrderInstruction.put("nr", id);
                    customOrderInstruction.put("selected", true);

                    addCustomRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OrderInstructionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                // Redraws both the converted row and the newly appended blank row.
                orderInstructionAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Picks the row layout from nr: 9999 gives the tappable custom row, and any other value gives
     * a checkbox row.
     */
    private class OrderInstructionAdapter extends RecyclerView.Adapter {

        JSONArray dataList = new JSONArray();

        static final int VIEW_TYPE_NORMAL = 0;
        static final int VIEW_TYPE_CUSTOM = 1;

        OrderInstructionAdapter(JSONArray dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            switch (viewType) {
                case VIEW_TYPE_NORMAL:
                    View view = LayoutInflater.from(OrderInstructionActivity.this).inflate(R.layout.common_recycler_row_check,
                            parent, false);
                    return new OrderInstructionViewHolder(view);
                case VIEW_TYPE_CUSTOM:
                    View customView = LayoutInflater.from(OrderInstructionActivity.this).inflate(R.layout.common_recycler_row_arrow,
                            parent, false);
                    ((ViewGroup.MarginLayoutParams) customView.getLayoutParams()).topMargin = 32;
                    ((ViewGroup.MarginLayoutParams) customView.getLayoutParams()).bottomMargin = 64;
                    customView.requestLayout();

                    return new CustomOrderInstructionViewHolder(customView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject data = dataList.getJSONObject(position);

                if (data.getInt("nr") == 9999) {
                    ((CustomOrderInstructionViewHolder) holder).txtLabel.setText(data.getString("bezeich"));

                    // Blue marks a selected custom row and black an unselected one, such as the
                    // blank row added by addCustomRequest.
                    if (data.getBoolean("selected")) {
                        ((CustomOrderInstructionViewHolder) holder).txtLabel.setTextColor(Color.BLUE);
                    } else {
                        ((CustomOrderInstructionViewHolder) holder).txtLabel.setTextColor(Color.BLACK);
                    }

                    ((CustomOrderInstructionViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at click time, since the row may have moved
                            // after binding.
                            showCustomOrderInstructionDialog(holder.getAdapterPosition());
                        }
                    });
                } else {
                    ((OrderInstructionViewHolder) holder).checkBox.setText(data.getString("bezeich"));
                    ((OrderInstructionViewHolder) holder).checkBox.setOnCheckedChangeListener(null);

                    ((OrderInstructionViewHolder) holder).checkBox.setChecked(data.getBoolean("selected"));

                    ((OrderInstructionViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                // Uses the position at the time of the click. reqList and dataList
                                // are the same array, also after saveInstructions sorts reqList.
                                reqList.getJSONObject(holder.getAdapterPosition()).put("selected", isChecked);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(OrderInstructionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(OrderInstructionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            return dataList.length();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                if (dataList.getJSONObject(position).getInt("nr") == 9999) {
                    return VIEW_TYPE_CUSTOM;
                } else {
                    return VIEW_TYPE_NORMAL;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(OrderInstructionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            return -1;
        }

        class CustomOrderInstructionViewHolder extends RecyclerView.ViewHolder {
            TextView txtLabel;

            CustomOrderInstructionViewHolder(View itemView) {
                super(itemView);

                txtLabel = itemView.findViewById(R.id.txtLabel);
                txtLabel.setTypeface(EasyFonts.robotoMedium(OrderInstructionActivity.this));
            }
        }

        class OrderInstructionViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            OrderInstructionViewHolder(View itemView) {
                super(itemView);

                checkBox = itemView.findViewById(R.id.checkBox);
                checkBox.setTypeface(EasyFonts.robotoMedium(OrderInstructionActivity.this));
            }
        }
    }
}

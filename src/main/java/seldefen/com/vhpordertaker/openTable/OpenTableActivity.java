/*
 * Collects the details needed to open a table and hands them to the ordering screen. The table
 * JSON ("data") and department JSON ("selectedDept") arrive as launch-intent strings and are
 * parsed into jsonData and selectedDept. The user can enter a pax count, pick a room through
 * RoomListActivity, pick a guest through GuestListActivity, or type a name in a dialog; each
 * choice is written into jsonData. Confirm adds "belegung", passes both JSON strings on to
 * ArticleActivity (or the tablet MenuActivity) and finishes. onPostCreate pre-fills pax and name
 * when the table is marked "isReserved".
 */
package seldefen.com.vhpordertaker.openTable;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vstechlab.easyfonts.EasyFonts;

import org.apache.commons.lang.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;
import seldefen.com.vhpordertaker.orders.ArticleActivity;

public class OpenTableActivity extends AppCompatActivity {
    ImageView btnRoom, btnGuest;
    TextView txtConfirm;
    EditText txtPax;
    TextView txtRoom, txtGuestName;
    Toolbar toolbar;

    /**
     * Starts empty and is replaced from the intent in onCreate; the dialog, the list results and
     * Confirm all add keys to this one object, so later choices overwrite earlier ones.
     */
    JSONObject jsonData = new JSONObject();
    JSONObject selectedDept = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_table);
        setFinishOnTouchOutside(false);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // A malformed extra, or a missing "tischnr", jumps straight to the catch, which skips
            // the title setup; the rest of onCreate still runs.
            jsonData = new JSONObject(getIntent().getStringExtra("data"));
            selectedDept = new JSONObject(getIntent().getStringExtra("selectedDept"));
            String tableTitle = "Open Table " + String.valueOf(jsonData.getInt("tischnr"));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(tableTitle);
                // Toolbar builds its title view internally, so the title TextView is found by
                // comparing each TextView child's text with the toolbar title, and only then is
                // the font applied.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View view = toolbar.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        if (textView.getText().equals(toolbar.getTitle())) {
                            textView.setTypeface(EasyFonts.robotoMedium(this));
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnRoom = findViewById(R.id.btnRoom);
        btnRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OpenTableActivity.this, RoomListActivity.class);
                // request code 2: room list
                startActivityForResult(intent, ProgramProperties.OPEN_TABLE_ACTIVITY_TO_ROOM_LIST_REQUEST_CODE);
            }
        });

        btnGuest = findViewById(R.id.btnGuest);
        btnGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OpenTableActivity.this, GuestListActivity.class);
                // request code 3: guest list
                startActivityForResult(intent, ProgramProperties.OPEN_TABLE_ACTIVITY_TO_GUEST_LIST_REQUEST_CODE);
            }
        });

        txtPax = findViewById(R.id.txtPax);
        txtRoom = findViewById(R.id.txtRoom);
        txtGuestName = findViewById(R.id.txtGuestName);
        // Tapping the name field lets the user type a free-form name instead of picking a room or
        // guest from a list.
        txtGuestName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenTableActivity.this);
                builder.setTitle("Guest Name");
                builder.setMessage("Please type the guest name:");
                // A text input:
                final EditText txtGuestName = new EditText(OpenTableActivity.this);
                // Specify the type of input expected
                txtGuestName.setInputType(InputType.TYPE_CLASS_TEXT);
                txtGuestName.setSingleLine(true);
                // Wrapping the input in a FrameLayout lets the left and right margins in its
                // layout params take effect inside the dialog.
                FrameLayout container = new FrameLayout(OpenTableActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                txtGuestName.setLayoutParams(params);
                container.addView(txtGuestName);
                builder.setView(container);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK copies the typed text, even empty text, to the screen field and to
                        // "bilname"; Cancel leaves both untouched.
                        OpenTableActivity.this.txtGuestName.setText(txtGuestName.getText());
                        try {
                            jsonData.put("bilname", txtGuestName.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
            }
        });

        txtConfirm = findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty or non-numeric text makes parseInt throw NumberFormatException, which
                    // the outer catch only prints, so the tap does nothing visible; 0 or a
                    // negative count shows the toast instead.
                    int pax = Integer.parseInt(txtPax.getText().toString());
                    if (pax < 1) {
                        Toast.makeText(OpenTableActivity.this, "Please insert a valid pax", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        jsonData.put("belegung", pax);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(OpenTableActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    Intent intent = new Intent(OpenTableActivity.this, ArticleActivity.class);
                    intent.putExtra("tableData", jsonData.toString());
                    intent.putExtra("selectedDept", selectedDept.toString());
                    // Only on a tablet layout that is not in offline mode is the target switched
                    // to MenuActivity, which also gets the table JSON as "openTable"; phones and
                    // offline tablets go to ArticleActivity.
                    if (getResources().getBoolean(R.bool.isTablet) && !getSharedPreferences("orderTakerPref", MODE_PRIVATE).getBoolean("isOffline", false)) intent.setClass(OpenTableActivity.this, seldefen.com.vhpordertaker.tablet.table.MenuActivity.class).putExtra("openTable", jsonData.toString());
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so backing out of the
                    // order screen does not return here.
                    finish();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        txtPax.setTypeface(EasyFonts.robotoMedium(this));
        txtRoom.setTypeface(EasyFonts.robotoMedium(this));
        txtGuestName.setTypeface(EasyFonts.robotoMedium(this));
        txtConfirm.setTypeface(EasyFonts.robotoMedium(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // getBoolean throws when "isReserved" is absent, so tables without the key skip the
            // pre-fill through the catch; every "&&" is stripped from "char2" before it is shown.
            if (jsonData.getBoolean("isReserved")) {
                txtPax.setText(String.valueOf(jsonData.getInt("number3")));
                txtGuestName.setText(jsonData.getString("char2").replace("&&", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Results other than RESULT_OK, such as backing out of a list, leave the form and jsonData
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == ProgramProperties.OPEN_TABLE_ACTIVITY_TO_ROOM_LIST_REQUEST_CODE) {
                try {
                    JSONObject j = new JSONObject(i.getStringExtra("data"));
                    txtRoom.setText(j.getString("zinr"));
                    // The name is shown lower-cased and then capitalized, e.g. "MR X" becomes "Mr
                    // X", while "bilname" keeps the raw value.
                    txtGuestName.setText(WordUtils.capitalize(j.getString("name").toLowerCase()));
                    jsonData.put("bilname", j.getString("name"));
                    // Only a room pick stores "currRoom", "resnr" and "reslinnr"; a later guest
                    // pick changes just "bilname", so room keys from an earlier room pick stay in
                    // jsonData.
                    jsonData.put("currRoom", j.getString("zinr"));
                    jsonData.put("resnr", j.getInt("resnr"));
                    jsonData.put("reslinnr", j.getInt("reslinnr"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ProgramProperties.OPEN_TABLE_ACTIVITY_TO_GUEST_LIST_REQUEST_CODE) {
                try {
                    JSONObject j = new JSONObject(i.getStringExtra("data"));
                    String guestName = j.getString("gname").toLowerCase();
                    guestName = WordUtils.capitalize(guestName);
                    txtGuestName.setText(guestName);
                    jsonData.put("bilname", j.getString("gname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

/*
 * Shows the details of one table reservation. onCreate sets the toolbar using the stored username,
 * binds six text views and parses the "dataTable" intent extra into data; onPostCreate, which
 * Android calls after onCreate, fills the views from that JSON, so the parsing has already run.
 * Values packed into char1 and char3 are split by fixed character positions and by the first ';'.
 * Both the back key and the toolbar home arrow close the screen.
 */
package seldefen.com.vhpordertaker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.vstechlab.easyfonts.EasyFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservedInfoActivity extends AppCompatActivity {


    /**
     * Starts as an empty object so a failed parse leaves data non-null; the first getString in
     * onPostCreate then throws a JSONException, which is caught, and the remaining views stay
     * unset.
     */
    JSONObject data = new JSONObject();
    private TextView txtPax,txtDuration,txtGuestName,txtPhoneNr,txtRemainingTime,txtNotes;

    ProgramProperties programProperties;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved_info);

        // Reads the same "orderTakerPref" file as the rest of the app; the username in the
        // subtitle is only restored when the stored loggedIn flag is true.
        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView  textView = findViewById(R.id.Title);
            TextView subTitle = findViewById(R.id.Subtitle);

            textView.setTypeface(EasyFonts.robotoMedium(this));
            subTitle.setTypeface(EasyFonts.robotoMedium(this));

            String subtitle="Reservation Info - " + programProperties.getUsername();
            String title = getString(getApplicationInfo().labelRes);
            textView.setText(title);
            subTitle.setText(subtitle);

        }

        txtPax = findViewById(R.id.txtPax);
        txtDuration = findViewById(R.id.txtDuration);
        txtGuestName = findViewById(R.id.txtGuestName);
        txtPhoneNr  = findViewById(R.id.txtPhoneNr);
        txtRemainingTime = findViewById(R.id.txtRemainingTime);
        txtNotes =  findViewById(R.id.txtNotes);

        //set font for the values
        txtPax.setTypeface(EasyFonts.robotoMedium(this));
        txtDuration.setTypeface(EasyFonts.robotoMedium(this));
        txtGuestName.setTypeface(EasyFonts.robotoMedium(this));
        txtPhoneNr.setTypeface(EasyFonts.robotoMedium(this));
        txtRemainingTime.setTypeface(EasyFonts.robotoMedium(this));
        txtNotes.setTypeface(EasyFonts.robotoMedium(this));

        String dataTable =  getIntent().getStringExtra("dataTable");

        try {
            data = new JSONObject(dataTable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            //actionbar title
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle("Reservation Info - Table "+data.getString("tischnr"));

                // A missing number3 sets null, which leaves the pax view empty.
                txtPax.setText(data.has("number3")?data.getString("number3"):null);
                //char1 has from time and to time
                String char1Value = data.getString("char1");
                // char1 must hold at least eight characters; "18302100" gives "18:30" and "21:00".
                // A shorter value throws StringIndexOutOfBoundsException, which the JSONException
                // handler does not catch.
                String fromTime = char1Value.substring(0,2)+":"+char1Value.substring(2,4);
                String toTime = char1Value.substring(4,6)+":"+char1Value.substring(6,8);
                txtDuration.setText(fromTime+"-"+toTime);

                if(data.has("char2"))
                {
                    // Lowercases, drops every "&&", then capitalizes each word, so "JOHN SMITH&&"
                    // becomes "John Smith".
                    String guestName= data.getString("char2").toLowerCase().replace("&&","");
                    guestName=  WordUtils.capitalize(guestName);
                    txtGuestName.setText(guestName);
                }
                else
                    txtGuestName.setText(null);

                try {
                    // The current time is formatted and parsed back with the same pattern, so both
                    // dates fall on the same day and only their hours and minutes are compared.
                    SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date date1  =dateformat.parse(fromTime);
                    Date date2 = dateformat.parse(dateformat.format(new Date()));

                    ProgramMethods.Time time1 =   new ProgramMethods.Time(date1.getHours(), date1.getMinutes(),0);
                    ProgramMethods.Time time2 =   new ProgramMethods.Time(date2.getHours(), date2.getMinutes(), 0);

                    ProgramMethods.Time diff = ProgramMethods.Time.difference(time1, time2);
                    // Parts are not zero-padded, so 1 hour and 5 minutes shows as "1:5".
                    txtRemainingTime.setText(String.valueOf(diff.getHours())+":"+String.valueOf(diff.getMinutes()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (data.has("char1"))
                {
                    char1Value = data.getString("char1");
                    // Takes everything after the first ';'; with no ';', indexOf gives -1, the
                    // start becomes 0 and the whole char1 is shown.
                    String phoneNr = char1Value.substring(char1Value.indexOf(";")+1);
                    txtPhoneNr.setText(phoneNr);
                }
                else
                    txtPhoneNr.setText("-");

                // A missing char3 throws JSONException and leaves the notes unset; "a;b;c" gives
                // "bc", since text after the first ';' keeps its characters but loses every
                // remaining ';'.
                String char3Value = data.getString("char3");
                String notes = char3Value.substring(char3Value.indexOf(";")+1)
                        .replace(";","");
                txtNotes.setText(notes);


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
        // The home arrow enabled in onCreate is routed through onBackPressed, so it closes the
        // screen the same way the back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }
}

package seldefen.com.vhpordertaker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.vstechlab.easyfonts.EasyFonts;

import org.apache.commons.lang.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the stay of the in-house guest whose bill is on a table. The table row comes as JSON text in
 * the "dataTable" extra, its matching reservation line in the "resLine" extra.
 */
public class GuestInfoActivity extends AppCompatActivity {

    private TextView txtGuestName, txtRoom, txtArrival, txtDeparture, txtPax, txtTable;

    ProgramProperties programProperties;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_info);

        programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView textView = findViewById(R.id.Title);
            TextView subTitle = findViewById(R.id.Subtitle);
            textView.setTypeface(EasyFonts.robotoMedium(this));
            subTitle.setTypeface(EasyFonts.robotoMedium(this));
            textView.setText(getString(getApplicationInfo().labelRes));
            subTitle.setText("Guest Info - " + programProperties.getUsername());
        }

        txtGuestName = findViewById(R.id.txtGuestName);
        txtRoom = findViewById(R.id.txtRoom);
        txtArrival = findViewById(R.id.txtArrival);
        txtDeparture = findViewById(R.id.txtDeparture);
        txtPax = findViewById(R.id.txtPax);
        txtTable = findViewById(R.id.txtTable);

        txtGuestName.setTypeface(EasyFonts.robotoMedium(this));
        txtRoom.setTypeface(EasyFonts.robotoMedium(this));
        txtArrival.setTypeface(EasyFonts.robotoMedium(this));
        txtDeparture.setTypeface(EasyFonts.robotoMedium(this));
        txtPax.setTypeface(EasyFonts.robotoMedium(this));
        txtTable.setTypeface(EasyFonts.robotoMedium(this));

        // Table fields first, then the stay; a missing key stops the fill-in there.
        try {
            JSONObject data = new JSONObject(getIntent().getStringExtra("dataTable"));
            txtTable.setText(data.getString("tischnr"));
            txtPax.setText(data.getString("belegung"));

            JSONObject resLine = new JSONObject(getIntent().getStringExtra("resLine"));
            txtGuestName.setText(WordUtils.capitalize(resLine.getString("name").toLowerCase()));
            txtRoom.setText(resLine.getString("zinr"));
            // Dates arrive as yyyy-MM-dd and are shown as dd/MM/yyyy, as in the room list.
            txtArrival.setText(ProgramMethods.stringFrom(ProgramMethods.dateFrom(resLine.getString("ankunft"), "yyyy-MM-dd"), "dd/MM/yyyy"));
            txtDeparture.setText(ProgramMethods.stringFrom(ProgramMethods.dateFrom(resLine.getString("abreise"), "yyyy-MM-dd"), "dd/MM/yyyy"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

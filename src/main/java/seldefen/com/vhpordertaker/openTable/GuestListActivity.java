/*
 * Lets the user search guests and pick one, then hands the chosen guest's JSON back to the
 * activity that started it. Each change or submit in the search view waits 500 ms on a Timer and
 * then runs loadData on the UI thread. loadData reads a bundled asset when offline or calls the
 * web service otherwise, and both routes pass the parsed object to readData. readData replaces the
 * rows and stores the server's paging counter, and renderData wraps the rows in a new
 * GuestListDataAdapter whose getCellView formats the three columns. Header taps sort through
 * JsonComparator, a row tap returns RESULT_OK with that row, and back or the home arrow close with
 * RESULT_CANCELED.
 */
package seldefen.com.vhpordertaker.openTable;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.listeners.TableHeaderClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;
import de.codecrafters.tableview.toolkit.SortStateViewProviders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

public class GuestListActivity extends AppCompatActivity {
	/**
	 * Built from the orderTakerPref shared preferences in onCreate. It supplies the offline flag,
	 * the web service base URL and the credentials sent with each request.
	 */
	private ProgramProperties programProperties;
	private SortableTableView tableView;
	private GuestListDataAdapter guestListDataAdapter;
	private SearchView searchView;

	/**
	 * tGuest is the last response page. tGuestData holds the rows shown: each response replaces
	 * them all.
	 */
	private JSONArray tGuest = new JSONArray();
	private JSONArray tGuestData = new JSONArray();

	/**
	 * Paging position returned by the server and sent back as a header on the next request.
	 * A new query resets it to 0.
	 */
	private int currCounter = 0;
	private boolean endFlag = false;

	/**
	 * These column indices are shared by the header names, the weight model, the comparators and
	 * the switch in getCellView, so they must match the order of columnNames.
	 */
	static final int COL_GUEST_NAME = 0;
	static final int COL_BIRTH_DATE = 1;
	static final int COL_ADDRESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_list);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(getSupportActionBar().DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			TextView toolBarTitle = findViewById(R.id.Title);
			TextView toolBarSubtitle = findViewById(R.id.Subtitle);

			toolBarTitle.setTypeface(EasyFonts.robotoMedium(this));
			toolBarSubtitle.setTypeface(EasyFonts.robotoMedium(this));

			toolBarTitle.setText(getString(getApplicationInfo().labelRes));
			toolBarSubtitle.setText("Guest List");
		}

		programProperties = new ProgramProperties(getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE));

		String columnNames[] =
				{
						"Guest Name",
						"Birth Date",
						"Address"
				};

		tableView = findViewById(R.id.tableView);

		int columnCount = 3;

		tableView.setColumnCount(columnCount);

		TableColumnWeightModel tableColumnWeightModel = new TableColumnWeightModel(columnCount);

		// Weights of 5:3:3 split the width into 11 parts, so the name column takes 5/11 (about
		// 45%) and each other column takes 3/11 (about 27%).
		tableColumnWeightModel.setColumnWeight(COL_GUEST_NAME, 5);
		tableColumnWeightModel.setColumnWeight(COL_BIRTH_DATE, 3);
		tableColumnWeightModel.setColumnWeight(COL_ADDRESS, 3);

		tableView.setColumnModel(tableColumnWeightModel);

		int listHeaderTextSize = (int) getResources().getDimension(R.dimen._4sdp);

		SimpleTableHeaderAdapter headerAdapter = new SimpleTableHeaderAdapter(this, columnNames);
		headerAdapter.setTextColor(Color.WHITE);

		tableView.setHeaderAdapter(headerAdapter);

		int headerElevation = (int) getResources().getDimension(R.dimen._4sdp);
		tableView.setHeaderElevation(headerElevation);

		tableView.setHeaderSortStateViewProvider(SortStateViewProviders.brightArrows());
		tableView.setHeaderBackgroundColor(ContextCompat.getColor(this, R.color.tableHeaderBackground));

		tableView.addDataClickListener(new tableDataClickListener());

		tableView.addHeaderClickListener(new TableHeaderClickListener() {
			@Override
			public void onHeaderClicked(int columnIndex) {
				// No data has been loaded yet before the first search
				if (guestListDataAdapter != null) guestListDataAdapter.notifyDataSetChanged();
			}
		});

		// Each comparator sorts rows by the raw JSON field, not by the formatted text shown in the
		// cell.
		tableView.setColumnComparator(COL_GUEST_NAME, new JsonComparator("gname"));
		tableView.setColumnComparator(COL_BIRTH_DATE, new JsonComparator("geburtdatum1"));
		tableView.setColumnComparator(COL_ADDRESS, new JsonComparator("adresse"));

		searchView = findViewById(R.id.searchView);

		searchView.setQuery("", false);
		searchView.setQueryHint("Search [eg. Room, Guest Name]");

		// A tap anywhere on the collapsed search view expands it into an editable field.
		searchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setIconified(false);
			}

		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting sends the counter returned by the last response rather than 0, unlike
				// a text change, which resets it.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// Loading touches views, so it runs on the UI thread
						runOnUiThread(() -> loadData(query, currCounter));
					}
				}, 500);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change starts its own Timer and none is cancelled. Typing several
				// characters therefore sends one load per change after 500 ms, and the rows end up
				// coming from whichever response arrives last.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// A new query restarts paging from the beginning.
						currCounter = 0;
						runOnUiThread(() -> loadData(newText, currCounter));
					}
				}, 500);

				return true;
			}

		});

		// Looks up the framework's own text field inside SearchView by its resource name, so that
		// its font can be set and its editor action handled.
		int searchPlateId =
				searchView.getContext().getResources()
						.getIdentifier("android:id/search_src_text", null, null);

		EditText searchEditText = searchView.findViewById(searchPlateId);
		searchEditText.setTypeface(EasyFonts.robotoMedium(this));

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action or Enter is consumed; anything else returns false, so
				// the default handling still runs. Handling it only drops focus and hides the
				// keyboard, while loading is driven by the query listener.
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					searchEditText.clearFocus();
					searchView.clearFocus();
					hideKeyboard();
					handled = true;
				}

				return handled;
			}
		});

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		View view = getCurrentFocus();

		// Without a focused view that holds a window token there is no window to hide the keyboard
		// from, so nothing happens.
		if (view != null && view.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The caller gets no "data" extra.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow goes through onBackPressed, so it ends the activity the same way as the
		// back key.
		if (item.getItemId() == android.R.id.home) this.onBackPressed();

		return super.onOptionsItemSelected(item);
	}

	private void loadData(String guestName, int counter) {
		// When offline, the whole bundled guestList.json is shown, and the search text and counter
		// are not used.
		if (programProperties.isOffline()) {
			try {
				InputStream is = getAssets().open("guestList.json");

				// available() is taken as the file size, so the buffer is sized to hold the entire
				// asset, which is read in one call.
				int size = is.available();

				byte[] buffer = new byte[size];

				int numBytesRead = is.read(buffer);

				is.close();

				if (numBytesRead != -1) {
					String jsonString = new String(buffer, "UTF-8");

					JSONObject responseObj = new JSONObject(jsonString);

					readData(responseObj);
				}
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			String url = programProperties.getWebService() + "Common/getGuestList";

			RequestQueue rq = ProgramMethods.requestQueue(this);

			StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject responseObj = new JSONObject(response);

						readData(responseObj);

					} catch (JSONException jsonEx) {
						jsonEx.printStackTrace();
						Toast.makeText(GuestListActivity.this, jsonEx.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					if (error.getLocalizedMessage() != null) {
						Toast.makeText(GuestListActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(GuestListActivity.this, "Failed to load data", Toast.LENGTH_SHORT).show();
					}
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> vHeaders = new HashMap<>();
					vHeaders.put("inputUsername", programProperties.getUsername());
					vHeaders.put("inputUserkey", programProperties.getUserkey());
					vHeaders.put("sorttype", "0");
					vHeaders.put("caseType", "1");
					vHeaders.put("inputStr", guestName);
					vHeaders.put("currCounter", String.valueOf(counter));
					return vHeaders;
				}
			};

			// One retry with a backoff multiplier of 1.0 keeps the second attempt's timeout equal
			// to REQUEST_TIME_OUT.
			sr.setRetryPolicy(new DefaultRetryPolicy(ProgramProperties.REQUEST_TIME_OUT, 1, 1.0f));

			rq.add(sr);
		}
	}

	private void readData(JSONObject responseObj) {
		try {
			// The response must hold response.tGuest.t-guest as an array, plus
			// response.currCounter and response.endFlag. A missing key throws, shows a toast and
			// leaves the shown rows untouched, though tGuest may already hold the new page.
			tGuest = responseObj.getJSONObject("response").getJSONObject("tGuest").getJSONArray("t-guest");

			currCounter = responseObj.getJSONObject("response").getInt("currCounter");
			endFlag = responseObj.getJSONObject("response").getBoolean("endFlag");
			tGuestData = new JSONArray();

			// Copies the page row by row into a fresh array. For example, a page of 3 guests fills
			// indexes 0 to 2, and renderData then shows exactly 3 rows.
			for (int i = 0; i < tGuest.length(); i++) {
				JSONObject guestObj = tGuest.getJSONObject(i);

				tGuestData.put(i, guestObj);
			}

			// Load the results into the list
			renderData();
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
			Toast.makeText(GuestListActivity.this, jsonEx.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	private void renderData() {
		// Converts the JSON array into the List the table adapter needs. A row that is not an
		// object stops the copy at that point, and the rows before it are kept.
		List<JSONObject> datas = new ArrayList<>(tGuestData.length());

		try {
			for (int i = 0; i < tGuestData.length(); i++) {
				datas.add(i, tGuestData.getJSONObject(i));
			}
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		}

		guestListDataAdapter = new GuestListDataAdapter(this, datas);

		tableView.setDataAdapter(guestListDataAdapter);
		guestListDataAdapter.notifyDataSetChanged();
		tableView.invalidate();
	}

	/**
	 * Draws each cell from its row's JSONObject, building a fresh TextView wrapped in a
	 * FrameLayout every time getCellView is called.
	 */
	private class GuestListDataAdapter extends TableDataAdapter {

		GuestListDataAdapter(Context context, List data) {
			super(context, data);
		}

		@Override
		public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
			String coldata = "";

			float textHorizontalPaddingLarge = getResources().getDimension(R.dimen._3sdp);
			int textHeight = (int) getResources().getDimension(R.dimen._44sdp);

			TextView textView = new TextView(GuestListActivity.this);

			textView.setTypeface(EasyFonts.robotoMedium(GuestListActivity.this));

			textView.setHeight(textHeight);
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER_VERTICAL);

			try {
				JSONObject rowObj = (JSONObject) getRowData(rowIndex);

				switch (columnIndex) {
					case COL_GUEST_NAME:
						coldata = rowObj.getString("gname");
						// Lower-casing before WordUtils.capitalize gives title case whatever the
						// stored case, so "JOHN SMITH" becomes "John Smith".
						coldata = coldata.toLowerCase();
						coldata = WordUtils.capitalize(coldata);

						float textHorizontalPadding = getResources().getDimension(R.dimen._4sdp);

						break;
					case COL_BIRTH_DATE:
						// A JSON null comes back from getString as the text "null", which leaves
						// the cell blank. Any other value is parsed with yyyy-MM-dd and
						// re-formatted as dd/MM/yyyy through ProgramMethods.
						if (!rowObj.getString("geburtdatum1").equals("null")) {
							coldata = ProgramMethods.stringFrom(ProgramMethods.dateFrom(rowObj.getString("geburtdatum1"), "yyyy-MM-dd"), "dd/MM/yyyy");
						}
						textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

						break;
					case COL_ADDRESS:
						coldata = rowObj.getString("adresse");

						break;
				}
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
				Toast.makeText(GuestListActivity.this, jsonEx.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}

			textView.setText(coldata);

			FrameLayout cellView = new FrameLayout(GuestListActivity.this);
			cellView.setBackgroundColor(Color.WHITE);

			int margin = (int) getResources().getDimension(R.dimen._8sdp);

			FrameLayout.LayoutParams textParams =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			textParams.leftMargin = margin;
			textParams.rightMargin = margin;

			textView.setLayoutParams(textParams);
			cellView.addView(textView);

			return cellView;
		}

	}

	private class tableDataClickListener implements TableDataClickListener<JSONObject> {
		@Override
		public void onDataClicked(int rowIndex, JSONObject guestObj) {
			// The row goes back as a JSON string under the "data" extra on the launching intent,
			// so any extras the caller sent come back with it.
			getIntent().putExtra("data", guestObj.toString());
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	private class JsonComparator implements Comparator<JSONObject> {

		String key = "";

		JsonComparator(String key) {
			this.key = key;
		}

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			int ret = 0;

			try {
				Object value1 = o1.get(key);
				Object value2 = o2.get(key);

				try {
					ret = Integer.valueOf(String.valueOf(value1)).compareTo(Integer.valueOf(String.valueOf(value2)));
				} catch (NumberFormatException nfe) {
					ret = String.valueOf(value1).compareTo(String.valueOf(value2));
				}
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
				Toast.makeText(GuestListActivity.this, jsonEx.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}

			return ret;
		}
	}
}

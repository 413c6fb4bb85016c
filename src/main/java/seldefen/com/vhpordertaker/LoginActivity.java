/*
 * Signs a user in to the order-taking screens, either offline from a bundled JSON asset or online
 * against a server whose web-service path is found by probing numbered contexts. Online login
 * checks the fields, hashes license, username and password into a key, and has checkConnection
 * probe context indexes one at a time until one answers or redirects. getConnection then sends a
 * validation request to every context index. The first reply with outputOkFlag sets isConnected
 * and leads to userLogin, which saves the session to shared preferences and ProgramProperties and
 * opens TablesActivity. A triple tap on the background opens the demo activation and mode dialogs,
 * and the shared counters numConnectionsDone and isConnected decide when every online attempt has
 * failed.
 */
package seldefen.com.vhpordertaker;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.tables.TablesActivity;

public class LoginActivity extends AppCompatActivity {

    protected EditText licenseText;
    protected EditText usernameText;
    protected EditText passwordText;
    protected EditText hostText;

    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor sharedPreferencesEditor;

    private Button loginButton;
    private ProgressDialog progressDialog;

    /**
     * Captured by loginAction and read later by the asynchronous callbacks and header builders;
     * userkey holds the hex SHA-1 digest, not the raw interleaved string.
     */
    private String host;
    private String username;
    private String userkey;
    private String userPermissions;
    private String userinit;
    private String webService;

    /**
     * numConnections is the highest context index getConnection probes, inclusive, so 9 means 10
     * requests (0..9); numConnectionsDone counts the finished ones; isConnected is set by the
     * first successful validation so later callbacks skip their work; isRedirect switches
     * getConnection to https on port 8443.
     */
    private int numConnections;
    private int numConnectionsDone;
    private boolean isConnected;
    private boolean isRedirect=false;

    private JSONArray licenseList;
    private JSONArray vipList;
    /**
     * Context index checkConnection tries next; reset to 0 at the start of each online login and
     * after ten failed probes.
     */
    private int testNumConnection=0;

    protected ImageView imageV,imageH,imageP;
    /**
     * The "parameters" array from the server reply or the asset, scanned for the entry whose nr is
     * 249 to set signatureIsMandatory.
     */
    private JSONArray parameters;
    private ProgramProperties programProperties;

    /**
     * Both arrays start empty, so userLogin can serialize them with toString().
     */
    public LoginActivity() {
        licenseList = new JSONArray();
        vipList = new JSONArray();
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // ProgramProperties is built from these preferences only after isTablet is stored, so its
        // isTablet() below sees the value just written.
        sharedPreferences = getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("isTablet", getResources().getBoolean(R.bool.isTablet));
        sharedPreferencesEditor.apply();
        sharedPreferencesEditor.commit();
        programProperties = new ProgramProperties(sharedPreferences);
        // finish() does not return from this method, so the setup below still runs before the
        // activity closes and TablesActivity takes over.
        if(programProperties.isLoggedIn()) {
            Intent table = new Intent(this, TablesActivity.class);
            finish();
            startActivity(table);
        }

        // Phones stay in portrait; tablets keep their normal orientation handling.
        if (!programProperties.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ConstraintLayout constraintLayout = findViewById(R.id.main_content);
        // The background layout receives raw touches so the hidden triple-tap gesture can be
        // counted.
        constraintLayout.setOnTouchListener(handleTripleGesture);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setTypeface(EasyFonts.robotoMedium(this));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginAction();
            }
        });

        imageV=findViewById(R.id.imageV);
        imageH=findViewById(R.id.imageH);
        imageP=findViewById(R.id.imageP);
        hostText = (EditText) findViewById(R.id.hostText);
        licenseText = (EditText) findViewById(R.id.licenseText);
        usernameText = (EditText) findViewById(R.id.usernameText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        hostText.setTypeface(EasyFonts.robotoMedium(this));
        licenseText.setTypeface(EasyFonts.robotoMedium(this));
        usernameText.setTypeface(EasyFonts.robotoMedium(this));
        // Focus goes to the image so no input field holds focus when the screen opens.
        imageV.setFocusableInTouchMode(true);
        imageV.requestFocus();
        // Prefills host and license number from the values ProgramProperties holds.
        checkConnectionInfo();

        // Each image loads its own animator instance because one ObjectAnimator drives only one
        // target; all three run the same flip for 1.5 s.
        ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flipping);
        anim.setTarget(imageV);
        anim.setDuration(1500);
        anim.start();

        ObjectAnimator anim1 = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flipping);
        anim1.setTarget(imageH);
        anim1.setDuration(1500);
        anim1.start();

        ObjectAnimator anim2 = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flipping);
        anim2.setTarget(imageP);
        anim2.setDuration(1500);
        anim2.start();

        // One dialog is reused for every attempt. Its dismiss listener closes the activity only
        // once programProperties reports logged in, which userLogin sets just before it dismisses
        // the dialog.
        progressDialog = new ProgressDialog(this,R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(programProperties.isLoggedIn()){
                    finish();
                }
            }
        });
    }

    /**
     * Detects three quick taps on the background; the tap count and timestamps live in this
     * anonymous listener and persist between events.
     */
    private View.OnTouchListener handleTripleGesture = new View.OnTouchListener() {

        Handler handler = new Handler();

        int numberOfTaps = 0;
        long lastTapTimeMs = 0;
        long touchDownMs = 0;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Press time is kept so the release can tell a tap from a long press.
                    touchDownMs = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Drops any delayed post left from the previous tap before this one is
                    // counted.
                    handler.removeCallbacksAndMessages(null);

                    // A press held longer than the tap timeout is not a tap and restarts the whole
                    // sequence.
                    if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                        //it was not a tap

                        numberOfTaps = 0;
                        lastTapTimeMs = 0;
                        break;
                    }

                    // A tap within the double-tap timeout of the previous one extends the run;
                    // otherwise the run restarts at 1. With a 300 ms timeout, taps at 0, 200 and
                    // 400 ms count 1, 2, 3, while a fourth at 900 ms counts 1 again.
                    if (numberOfTaps > 0
                            && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                        numberOfTaps += 1;
                    } else {
                        numberOfTaps = 1;
                    }

                    lastTapTimeMs = System.currentTimeMillis();

                    // Only the exact third tap triggers; further quick taps push the count past 3
                    // and do nothing until a pause resets it.
                    if (numberOfTaps == 3) {
                        handleDemoMode();
                    } else if (numberOfTaps == 2) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                return;
                            }
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                    break;
            }
            // Returning true consumes every event, so the layout keeps receiving the UP events the
            // count needs.
            return true;
        }
    };

    /**
     * If demo mode is not yet activated, asks for a code tied to this device's control number;
     * once activated, goes straight to the mode choice.
     */
    private void handleDemoMode(){
        final String deviceID = getDeviceID();
        if(!programProperties.demoFlagActivated){

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Activation Code");

            // The control number shown is the first 16 characters of ANDROID_ID in upper case, the
            // same value the expected code is derived from.
            alert.setMessage("Enter the activation code to activate demo with control number: \n"+ deviceID.toUpperCase());

            final EditText txtActivationCode = new EditText(this);
            txtActivationCode.setInputType(InputType.TYPE_CLASS_TEXT);
            txtActivationCode.setSingleLine(true);

            //Custom Margins
            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(
                    R.dimen.dialog_margin);
            params.rightMargin = getResources().getDimensionPixelSize(
                    R.dimen.dialog_margin);
            txtActivationCode.setLayoutParams(params);
            container.addView(txtActivationCode);
            alert.setView(container);

            // Copies the control number so it can be passed on; AlertDialog closes after any of
            // its buttons is pressed.
            alert.setNeutralButton("Copy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ControlNumber", deviceID.toUpperCase());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(LoginActivity.this, "Control Number copied successfully", Toast.LENGTH_SHORT).show();
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The expected code is the first 16 hex characters of sha1(createUserKey(ID,
                    // "", "")). For ID "ab12" the input would be "#A#B#1#2#".
                    String value = createUserKey(deviceID.toUpperCase(), "", "");
                    String sha1Key = null;
                    try {
                        sha1Key = sha1(value);
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String activationKey = sha1Key.substring(0, 16);
                    String inputCode =  txtActivationCode.getText().toString();
                    // Both sides are upper-cased, so the entered code matches regardless of letter
                    // case.
                    if (inputCode.toUpperCase().equals(activationKey.toUpperCase())) {
                        // A correct code turns on offline mode and the demo flag, stores both
                        // under "isOffline" and "demoFlagActivated", and then offers the mode
                        // choice.
                        programProperties.setOffline(true);
                        programProperties.setDemoFlagActivated(true);
                        sharedPreferencesEditor.putBoolean("isOffline", programProperties.isOffline());
                        sharedPreferencesEditor.putBoolean("demoFlagActivated", programProperties.isDemoFlagActivated());
                        sharedPreferencesEditor.commit();
                        chooseMode();
                    }else{
                        Toast.makeText(LoginActivity.this,"Wrong Activation Code",Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
            alert.show();
        }else{
            chooseMode();
        }
    }

    /**
     * Demo and Live only set the offline flag on ProgramProperties; loginAction reads isOffline()
     * to pick its branch.
     */
    private void chooseMode() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Application Mode");
        dialog.setNegativeButton("Demo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                programProperties.setOffline(true);
                dialogInterface.dismiss();
            }
        });
        dialog.setPositiveButton("Live", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                programProperties.setOffline(false);
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Control number: the first 16 characters of the device's secure ANDROID_ID.
     */
    private String getDeviceID(){
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID).substring(0,16);
    }

    /**
     * Builds the string that is hashed into keys: imei plus upper-cased username and password,
     * with '#' before every character and one at the end. Example: ("12", "ab", "x") gives "12ABX"
     * and then "#1#2#A#B#X#"; all-empty input gives "#". The result is 2n+1 characters long for n
     * input characters.
     */
    public static String createUserKey(String imei, String username, String password)
    {
        String s = imei + username.toUpperCase() + password.toUpperCase();

        String formatedString="";
        for (int i=0; i<s.length(); i++){
            formatedString+="#"+s.charAt(i);
        }

        return (formatedString+="#");
    }

    /**
     * Hashes the platform-default-charset bytes of input with SHA-1 and returns 40 upper-case hex
     * digits. BigInteger(1, ...) reads the digest as positive, and the width 20*2 left-pads with
     * zeros, so a digest starting with byte 0x0A yields "0A...", not "A...".
     */
    public static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (mDigest != null) mDigest.reset();
        byte[] result = mDigest.digest(input.getBytes());

        return String.format("%0" + (result.length*2) + "X", new BigInteger(1, result));
    }

    private void checkConnectionInfo()
    {
        // Restores the last host and license number the user logged in with.
        hostText.setText(programProperties.getIpaddress());
        licenseText.setText(programProperties.getLicenseNr());
    }

    private void loginAction(){
        // The offline path needs no server: the default username is "demouser", a fixed
        // web-service URL, user number 1 and VIP number 93 are set, and the user data comes from
        // the bundled asset.
        if(programProperties.isOffline()){
            String username  = usernameText.getText().toString().trim();
            if(username.equals("")){
                username = "demouser";
            }
            programProperties.webService = "http://192.168.0.49:8080/VHPMobile1/rest";
            programProperties.setUsername(username);
            programProperties.setUserkey("");
            programProperties.setUserNr(1);
            programProperties.vipNrList.put(93);
            programProperties.loggedIn = true;
            passwordText.setText("");
            try {
                // The asset has the same "response" layout as the server reply: tHtparam/t-htparam
                // for licenses, parameters/parameters, and the first tBediener/t-bediener entry
                // for userinit and permissions.
                InputStream is = getAssets().open("userListParameter.json");

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "UTF-8");
                JSONObject jsonObj = new JSONObject(json);
                programProperties.licenseList = jsonObj.getJSONObject("response").getJSONObject("tHtparam").getJSONArray("t-htparam");
                parameters = jsonObj.getJSONObject("response").getJSONObject("parameters").getJSONArray("parameters");
                JSONObject user = jsonObj.getJSONObject("response").getJSONObject("tBediener").getJSONArray("t-bediener").getJSONObject(0);
                programProperties.setUserinit(user.getString("userinit"));
                programProperties.setUserPermissions(user.getString("permissions"));

                int i;
                // The loop leaves i equal to the array length when no entry has nr 249, which the
                // check after it uses to skip the signature setting; an entry that fails to parse
                // shows a toast and the scan goes on.
                for(i=0;i<parameters.length();i++){
                    try {
                        if(parameters.getJSONObject(i).getInt("nr")==249){//id da mandatory signature
                            break;
                        }
                    }catch (JSONException e){
                        Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
                if(i<parameters.length()){
                    try {
                        programProperties.setSignatureIsMandatory(parameters.getJSONObject(i).getBoolean("logValue"));
                    } catch (JSONException e) {
                        Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                    }
                }

                // Stores the session as logged-in and offline so the next launch skips this
                // screen, then opens the tables.
                sharedPreferencesEditor.putBoolean("loggedIn", true);
                sharedPreferencesEditor.putBoolean("isOffline", true);
                sharedPreferencesEditor.putString("userPermissions", programProperties.getUserPermissions());
                sharedPreferencesEditor.putString("username",programProperties.getUsername());
                sharedPreferencesEditor.putString("userinit",programProperties.getUserinit());

                sharedPreferencesEditor.commit();
                startActivity(new Intent(LoginActivity.this,TablesActivity.class));
                finish();
            } catch (JSONException | IOException e) {
                Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            }
        }else {
            // Each online attempt starts probing from context index 0 again.
            testNumConnection=0;
            host = hostText.getText().toString();
            username = usernameText.getText().toString().trim();
            String licenseNr = licenseText.getText().toString();
            String password = passwordText.getText().toString();

            // Fields are checked in the order host, license, username, password; the first empty
            // one gets a toast and focus, and nothing is sent.
            if (host.equals("")) {
                Toast.makeText(getApplicationContext(), "Insert the Server IP Address.", Toast.LENGTH_SHORT).show();
                hostText.requestFocus();
                return;
            }

            if (licenseNr.equals("")) {
                Toast.makeText(getApplicationContext(), "Insert the Hotel License Number.", Toast.LENGTH_SHORT).show();
                licenseText.requestFocus();
                return;
            }

            if (username.equals("")) {
                Toast.makeText(getApplicationContext(), "Username cannot be blank or empty", Toast.LENGTH_SHORT).show();
                usernameText.requestFocus();
                return;
            }

            if (password.equals("")) {
                Toast.makeText(getApplicationContext(), "Please insert your password.", Toast.LENGTH_SHORT).show();
                passwordText.requestFocus();
                return;
            }

            // Resets the shared state the parallel callbacks rely on; numConnections 9 makes
            // getConnection probe indexes 0 through 9.
            isConnected = false;
            numConnectionsDone = 0;
            numConnections = 9;
            // Key = SHA-1 of the '#'-interleaved license, USERNAME and PASSWORD. With license "7",
            // user "ab", password "c" the hashed text is "#7#A#B#C#".
            userkey=createUserKey(licenseNr, username, password);
            try {
                userkey=sha1(userkey);
            } catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {
                Toast.makeText(this, e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            }

            // The button stays disabled until a success, a final failure or the permission check
            // re-enables it, so one attempt runs at a time.
            loginButton.setEnabled(false);
            progressDialog.show();
            checkConnection();
        }

    }

    /**
     * Probes one context index over plain http on port 8080 with its own non-caching queue. Any
     * success or redirect moves on to getConnection. Any other error moves to the next index, up
     * to index 9, then gives up. Example: indexes 0 and 1 fail and 2 answers, so getConnection
     * runs with isRedirect false.
     */
    private void checkConnection() {
        progressDialog.show();
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(new NoCache(), network);
        queue.start();
        final String url="http://" + host + ":8080/VHPMobile" + Integer.toString(testNumConnection) + "/rest/Validation/getUserListParameter";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                isRedirect=false;
                getConnection();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A redirect has already started getConnection in deliverError, so the error
                // listener must not keep probing.
                if(!isRedirect){
                    testNumConnection++;
                    if(testNumConnection<10){
                        checkConnection();
                    }else {
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this,"An error occur in your connection, please try again",Toast.LENGTH_SHORT).show();
                        loginButton.setEnabled(true);
                        testNumConnection=0;
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> mHashmap = new HashMap<>();
                // The probe sends only the user key with an empty username; the username goes
                // along in connectionIsValid's requests.
                mHashmap.put("inputUsername", "");
                mHashmap.put("inputUserkey", userkey);
                mHashmap.put("caseType","2");
                mHashmap.put("uname", "");
                mHashmap.put("Content-Type", "application/json");
                return mHashmap;
            }

            @Override
            public void deliverError(VolleyError error) { //to get the redirect
                queue.stop();
                try {
                    int status = error.networkResponse.statusCode;
                    if(status == 301 || status==302||status==303){
                        isRedirect=true;
                        getConnection();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                super.deliverError(error); // always call the super implementation, after the redirect flag is set
            }
        };
        // Uses the shared timeout from ProgramProperties with one retry.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                ProgramProperties.REQUEST_TIME_OUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjReq);
    }
    private void getConnection(){
        // Schedules numConnections+1 validations, one per context index, each after a 3 s delay;
        // scheme and port follow isRedirect, giving http:8080 or https:8443 URLs ending in the
        // context number and "/rest/".
        for(int i= 0; i<=numConnections; i++){
            String HTTPType = isRedirect?"https://":"http://";
            String port = isRedirect?":8443":":8080";

            final String webServiceUrl= HTTPType + host + port + "/VHPMobile" + Integer.toString(i) + "/rest/";
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectionIsValid(webServiceUrl, username);
                }
            }, 3000);
        }
    }

    private void connectionIsValid(final String webServiceUrl, final String username){

        // Once one context has validated, requests still scheduled by getConnection send nothing.
        if(!isConnected) {
            String url=webServiceUrl + "Validation/getUserListParameter";
            // The validation requests go through the shared queue from ProgramMethods rather than
            // a per-call queue like checkConnection's.
            RequestQueue requestQueue = ProgramMethods.requestQueue(this);
            StringRequest request = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        jsonObj = jsonObj.getJSONObject("response");
                        // outputOkFlag arrives as a string; Boolean.valueOf treats only "true", in
                        // any letter case, as success.
                        if (Boolean.valueOf(jsonObj.getString("outputOkFlag"))) {
                            isConnected = true;
                            // The URL that validated becomes the web service saved for the
                            // session.
                            webService = webServiceUrl;
                            userinit = jsonObj.getJSONObject("tBediener").getJSONArray("t-bediener").getJSONObject(0).getString("userinit");
                            userPermissions = jsonObj.getJSONObject("tBediener").getJSONArray("t-bediener").getJSONObject(0).getString("permissions");
                            licenseList = jsonObj.getJSONObject("tHtparam").getJSONArray("t-htparam");
                            // Without license entry 1074 in t-htparam, the attempt stops here with
                            // the button re-enabled, and this reply is not counted by
                            // updateNumConnections.
                            if (!ProgramMethods.checkLicense(licenseList, 1074)) {
                                Toast.makeText(getApplicationContext(), "No License for this application. Please contact VHP Support for further information", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                loginButton.setEnabled(true);
                                return;
                            } else {
                                // vipnr1 to vipnr9 are appended in order to vipList, which
                                // userLogin stores as "vipNrList".
                                vipList.put(jsonObj.getInt("vipnr1"));
                                vipList.put(jsonObj.getInt("vipnr2"));
                                vipList.put(jsonObj.getInt("vipnr3"));
                                vipList.put(jsonObj.getInt("vipnr4"));
                                vipList.put(jsonObj.getInt("vipnr5"));
                                vipList.put(jsonObj.getInt("vipnr6"));
                                vipList.put(jsonObj.getInt("vipnr7"));
                                vipList.put(jsonObj.getInt("vipnr8"));
                                vipList.put(jsonObj.getInt("vipnr9"));

                                parameters = jsonObj.getJSONObject("parameters").getJSONArray("parameters");

                                userLogin();
                            }
                        }
                    }
                    catch (JSONException err) {
                        Toast.makeText(getApplicationContext(), "Error processing JSON Object on Server Response.", Toast.LENGTH_SHORT).show();
                    }
                    // Every reply, valid or not, and every error below is counted on the main
                    // thread, so the final-failure check sees all ten attempts.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateNumConnections();
                        }
                    });
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateNumConnections();
                        }
                    });
                }
            }
            ){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> mHashmap = new HashMap<>();
                    // Unlike the probe, these requests send the username along with the user key.
                    mHashmap.put("inputUsername", username);
                    mHashmap.put("inputUserkey", userkey);
                    mHashmap.put("caseType","2");
                    mHashmap.put("uname", username);
                    mHashmap.put("Content-Type", "application/json");
                    return mHashmap;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    ProgramProperties.REQUEST_TIME_OUT,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    /**
     * Counts finished validations; only when all numConnections+1 have finished and none set
     * isConnected is the attempt reported as failed. With numConnections 9, the tenth completion
     * without success shows the message.
     */
    private void updateNumConnections() {
        numConnectionsDone++;

        if(numConnectionsDone == numConnections+1 && isConnected == false) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loginButton.setEnabled(true);
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "Failed To Login, Check Login Data and Internet Connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void userLogin() {
        // The session is saved only if ProgramMethods.userHasAccess grants permission 18 at level
        // 1 in the returned permission string.
        if (ProgramMethods.userHasAccess(this, 18, 1, userPermissions)) {
            // saveConnectionInfo only stages host, license and web service in the editor; the
            // commit below writes them together with the session values.
            saveConnectionInfo();
            sharedPreferencesEditor.putBoolean("loggedIn", true);
            sharedPreferencesEditor.putBoolean("isOffline", false);
            sharedPreferencesEditor.putString("username",usernameText.getText().toString());
            sharedPreferencesEditor.putString("userinit",userinit);
            sharedPreferencesEditor.putString("userkey",userkey);
            sharedPreferencesEditor.putString("userPermissions",userPermissions);
            sharedPreferencesEditor.putString("licenseList",licenseList.toString());
            sharedPreferencesEditor.putString("vipNrList",vipList.toString());
            sharedPreferencesEditor.putBoolean("demoFlagActivated", programProperties.isDemoFlagActivated());
            sharedPreferencesEditor.putBoolean("firstTimeLoaded", true);
            sharedPreferencesEditor.commit();
            // The same values go into the in-memory ProgramProperties, so screens opened now see
            // them without reading preferences again.
            programProperties.setUsername(usernameText.getText().toString());
            programProperties.setUserinit(userinit);
            programProperties.setIpaddress(hostText.getText().toString());
            programProperties.setLicenseNr(licenseText.getText().toString());
            programProperties.setWebService(webService);
            programProperties.setUserkey(userkey);
            programProperties.setUserPermissions(userPermissions);
            programProperties.setLoggedIn(true);
            programProperties.licenseList = licenseList;
            programProperties.vipNrList = vipList;
            passwordText.setText("");

            startActivity(new Intent(LoginActivity.this, TablesActivity.class));

            int i;
            // Same scan as the offline path: when no entry has nr 249, i ends at the array length
            // and signatureIsMandatory is left unchanged.
            for(i=0;i<parameters.length();i++){
                try {
                    if(parameters.getJSONObject(i).getInt("nr")==249){//id da mandatory signature
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(i<parameters.length()){
                try {
                    programProperties.signatureIsMandatory = parameters.getJSONObject(i).getBoolean("logValue");
                } catch (JSONException e) {
                    Toast.makeText( this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Runs whether or not access was granted; after a successful login, dismissing the dialog
        // fires its listener, which finishes this activity.
        loginButton.setEnabled(true);
        progressDialog.dismiss();
    }

    /**
     * Adds the connection values to the pending edit without committing; the caller's commit
     * persists them.
     */
    private void saveConnectionInfo() {
        sharedPreferencesEditor.putString("ipaddress",hostText.getText().toString());
        sharedPreferencesEditor.putString("licenseNr",licenseText.getText().toString());
        sharedPreferencesEditor.putString("webService",webService);
    }
}

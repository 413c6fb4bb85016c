/*
 * Drives LoginActivity through Robolectric as a user would: it fills the four fields through
 * FIELDS, clicks the login button, then reads the outcome from the latest toast, the next started
 * activity and the shared preferences. Live logins go to the local back office that the base class
 * starts before each test. Some tests stop it, or bind their own HTTP server on the same port, to
 * see how refused and redirected connections are reported. A triple tap on the screen opens either
 * an activation-code dialog or a mode chooser, depending on the demoFlagActivated preference. The
 * last tests seed a session with loggedInAs, then check the shortcut to the tables and the logout
 * back to login.
 */
package seldefen.com.vhpordertaker;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import seldefen.com.vhpordertaker.tables.DepartmentActivity;
import seldefen.com.vhpordertaker.tables.TablesActivity;

/** The login screen as the app starts it: live login against the stand-in on 127.0.0.1:8080, demo gate, logout. */
public class LoginActivityTest extends AppTestBase {
    /**
     * Index order matters: fill and emptyFieldIsRefusedWithItsMessage pair each id with the value
     * and toast message at the same index (host, licence, username, password).
     */
    private static final int[] FIELDS = {R.id.hostText, R.id.licenseText, R.id.usernameText, R.id.passwordText};

    private static LoginActivity start() {
        // setup() runs create, start and resume, so views exist and any start-up forward to
        // another screen has already been requested.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void fill(Activity activity, String... values) {
        // values needs at least FIELDS.length entries; a shorter array throws
        // ArrayIndexOutOfBoundsException before the remaining fields are set.
        for (int i = 0; i < FIELDS.length; i++) ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
    }

    /** Logs in live and runs the main looper (its clock too: the validation waits 3 s) until a toast comes. */
    private static LoginActivity login(String user, String password) throws InterruptedException {
        LoginActivity activity = start();
        fill(activity, "127.0.0.1", "1234", user, password);
        activity.findViewById(R.id.loginButton).performClick();
        // Each poll advances the looper clock by one second so the delayed validation can fire.
        // The loop stops at the first toast of any text, so callers read getTextOfLatestToast to
        // learn which outcome occurred.
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.getTextOfLatestToast() != null;
        });
        return activity;
    }

    /** Taps the screen three times on a device whose ANDROID_ID is set, as every device's is. */
    private static AlertDialog tripleTap(Activity activity) {
        // The same id is written on each call, so the second tap in one test shows the same
        // control number as the first.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6a7b");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // earlier taps no longer count
        View screen = activity.findViewById(R.id.main_content);
        // Three down/up pairs stamped with the current uptime count as one quick triple tap. The
        // result is whatever dialog appeared last, so callers check its title to tell which dialog
        // opened.
        for (int i = 0; i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without this idle, the toasts, clipboard writes and started activities produced by the
        // button's listener would not be visible yet.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // started screen, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void emptyFieldIsRefusedWithItsMessage() {
        LoginActivity activity = start();
        String[] values = {"127.0.0.1", "1234", "waiter1", "secret"};
        String[] messages = {"Insert the Server IP Address.", "Insert the Hotel License Number.",
                "Username cannot be blank or empty", "Please insert your password."};
        for (int i = 0; i < FIELDS.length; i++) {
            String[] filled = values.clone();
            // Each pass blanks exactly one field in a fresh clone, so earlier blanks do not carry
            // over. The username gets two spaces rather than an empty string, so a whitespace-only
            // name must be refused too.
            filled[i] = i == 2 ? "  " : "";
            fill(activity, filled);
            activity.findViewById(R.id.loginButton).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            // Besides the toast, focus must move to the field that was refused.
            assertTrue(activity.findViewById(FIELDS[i]).hasFocus());
        }
        // The button stays enabled after all four refusals, so no login request was started.
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void wrongPasswordFailsToLogin() throws Exception {
        // The local back office rejects this password, and the screen shows only its generic
        // failure toast.
        LoginActivity activity = login("waiter1", "wrong");
        assertEquals("Failed To Login, Check Login Data and Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertNull(started(activity));
    }

    /** Runs the main looper and its clock while refused or redirected requests come back. */
    private static void idleSeconds(int seconds) throws InterruptedException {
        // Each pass sleeps 200 ms of real time for the network threads and then advances the
        // looper clock one second. Six passes cover about six seconds of delayed work and retries.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(200);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void unreachableServerEndsWithTheConnectionErrorAlone() throws Exception {
        // With the back office stopped, every connection to the port is refused.
        backOffice.stop();
        LoginActivity activity = login("waiter1", "secret");
        idleSeconds(6);
        assertTrue(ShadowToast.showedToast("An error occur in your connection, please try again"));
        // The connection error must appear and the login failure must not, so one failure is
        // reported once.
        assertFalse(ShadowToast.showedToast("Failed To Login, Check Login Data and Internet Connection"));
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void redirectedProbeIsNotRetriedAndTheSecureScanReportsItsFailure() throws Exception {
        backOffice.stop();
        AtomicInteger probes = new AtomicInteger();
        // The stopped back office has freed the port, so this server can bind it. It answers every
        // request with a bodiless 302 to an https address on another port.
        HttpServer redirecting = HttpServer.create(new InetSocketAddress(PORT), 0);
        redirecting.createContext("/", exchange -> {
            probes.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "https://127.0.0.1:8443/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirecting.start();
        try {
            // The finally block stops the server even when login times out, so the port is free
            // for the next test.
            login("waiter1", "secret");
            idleSeconds(6);
        } finally {
            redirecting.stop(0);
        }
        // Exactly one request reached the port, so the redirected probe was not sent again.
        assertEquals(1, probes.get());
        assertTrue(ShadowToast.showedToast("Failed To Login, Check Login Data and Internet Connection"));
    }

    @Test
    public void rightPasswordIsRefusedWithoutTheLicence() throws Exception {
        // The credentials are accepted, but the licence check in the answer denies the
        // application.
        LoginActivity activity = login("waiter1", "secret");
        assertEquals("No License for this application. Please contact VHP Support for further information",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertNull(started(activity));
        // The session flag stays unset, so a restart would not skip the login screen.
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void tripleTapAsksForTheActivationCodeAndRefusesAWrongOne() {
        Context context = RuntimeEnvironment.getApplication();
        LoginActivity activity = start();
        AlertDialog dialog = tripleTap(activity);
        assertEquals("Activation Code", text(dialog, R.id.alertTitle));
        // The control number is the ANDROID_ID in upper case, on its own line after the prompt.
        assertTrue(text(dialog, android.R.id.message).endsWith("control number: \n0A1B2C3D4E5F6A7B"));
        assertEquals("Cancel", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        assertEquals("Copy", dialog.getButton(BUTTON_NEUTRAL).getText().toString());
        // Copy must put exactly that upper-cased id on the clipboard.
        click(dialog, BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0A1B2C3D4E5F6A7B", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialog = tripleTap(activity);
        // The second tap opens a fresh activation dialog; its code field is the first child of the
        // first child in the custom panel.
        ViewGroup container = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        ((EditText) container.getChildAt(0)).setText("0000000000000000");
        assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        click(dialog, BUTTON_POSITIVE);
        assertEquals("Wrong Activation Code", ShadowToast.getTextOfLatestToast());
        // A refused code leaves demoFlagActivated unset and starts no screen.
        assertFalse(prefs().getBoolean("demoFlagActivated", false));
        assertNull(started(activity));
    }

    @Test
    public void activatedDemoOffersBothModesAndDemoLoginReachesTheTablesWithItsUser() {
        // With demoFlagActivated already true, the triple tap offers the mode choice instead of
        // asking for a code.
        prefs().edit().putBoolean("demoFlagActivated", true).commit();
        LoginActivity activity = start();
        AlertDialog dialog = tripleTap(activity);
        assertEquals("Application Mode", text(dialog, R.id.alertTitle));
        assertEquals("Live", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Demo", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        click(dialog, BUTTON_NEGATIVE);
        // All four fields are left empty: demo login needs none of them, unlike the live login
        // refused in emptyFieldIsRefusedWithItsMessage.
        fill(activity, "", "", "", "");
        activity.findViewById(R.id.loginButton).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TablesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // create() alone builds the tables screen from the intent, enough to read its
        // programProperties by reflection.
        TablesActivity tables = Robolectric.buildActivity(TablesActivity.class, next).create().get();
        ProgramProperties properties = ReflectionHelpers.getField(tables, "programProperties");
        assertTrue(properties.isLoggedIn() && properties.isOffline());
        // This test wrote no username, so demouser and DU come from the demo login itself.
        assertEquals("demouser", properties.getUsername());
        assertEquals("DU", properties.getUserinit());
    }

    @Test
    public void loggedInUserGoesStraightToTheTables() throws Exception {
        // A stored session makes LoginActivity forward to TablesActivity during setup and finish
        // itself.
        loggedInAs("waiter1", "secret", "W1", 1);
        LoginActivity activity = start();
        assertEquals(TablesActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndKeepsServerAndLicence() throws Exception {
        // The logout flow is checked from both screens that carry the menu. Each pass seeds a new
        // session because the previous pass cleared it.
        for (Class<? extends Activity> screen : List.of(TablesActivity.class, DepartmentActivity.class)) {
            loggedInAs("waiter1", "secret", "W1", 1);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter() != null); // loaded: no answer is left to arrive later
            RoboMenu menu = new RoboMenu(activity);
            // RoboMenu lets the activity inflate its own menu, so clicking the item fires the
            // listener the screen attached.
            activity.onCreateOptionsMenu(menu);
            ((RoboMenuItem) menu.findItem(R.id.miLogout)).click();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Are you sure want log out?", text(dialog, android.R.id.message));
            click(dialog, BUTTON_POSITIVE);

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertFalse(prefs().getBoolean("loggedIn", true));
            // userkey, username and webService are removed along with the logged-in flag.
            assertFalse(prefs().contains("userkey") || prefs().contains("username") || prefs().contains("webService"));
            // The login screen started by logout must not forward anywhere, because the session
            // flag is now false.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            assertNull(started(login));
            // Host and licence are refilled from the values logout kept.
            assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.hostText)).getText().toString());
            assertEquals("1234", ((EditText) login.findViewById(R.id.licenseText)).getText().toString());
        }
    }
}

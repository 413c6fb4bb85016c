package seldefen.com.vhpordertaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backoffice.BackOffice;

/** Starts the back-office stand-in on this machine for each test and lets tests wait for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** LoginActivity always asks port 8080; screens behind the login take the port from webService. */
    protected static final int PORT = Integer.getInteger("backoffice.port", 8080);
    protected static final String WEB_SERVICE = "http://127.0.0.1:" + PORT + BackOffice.PATH;
    protected BackOffice backOffice;

    @Before
    public void startBackOffice() {
        backOffice = BackOffice.start(PORT);
    }

    @After
    public void stopBackOffice() {
        backOffice.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("orderTakerPref", Context.MODE_PRIVATE);
    }

    /** Writes what a passed live login leaves (the licence check itself stays in force). */
    protected static void loggedInAs(String user, String password, String userinit, int deptNum) throws Exception {
        prefs().edit().putBoolean("loggedIn", true).putBoolean("isOffline", false)
                .putString("webService", WEB_SERVICE).putString("licenseNr", "1234").putString("ipaddress", "127.0.0.1")
                .putString("username", user)
                .putString("userkey", LoginActivity.sha1(LoginActivity.createUserKey("1234", user, password)))
                .putString("userinit", userinit).putString("userPermissions", "2".repeat(60))
                .putInt("deptNum", deptNum).commit();
    }

    /** Writes what a passed demo activation and demo login leave. */
    protected static void loggedInDemo(int deptNum) {
        prefs().edit().putBoolean("loggedIn", true).putBoolean("isOffline", true).putBoolean("demoFlagActivated", true)
                .putString("username", "demouser").putString("userinit", "DU").putString("userPermissions", "2".repeat(60))
                .putInt("deptNum", deptNum).commit();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it), for at most 15 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

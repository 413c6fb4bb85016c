package seldefen.com.vhpordertaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
    @Test
    public void emptyFieldIsRefusedWithItsMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText host = activity.findViewById(R.id.hostText);
        host.setText("127.0.0.1");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals("Insert the Hotel License Number.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.licenseText).hasFocus());
    }
}

/*
 * Calls the static helpers of ProgramMethods directly with fixed inputs: licence lookup in a JSON
 * array, digit-per-position access rights, 32-column receipt formatting and date parsing. Only
 * userHasAccess needs a Context, for the toast it shows when it refuses.
 */
package seldefen.com.vhpordertaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens rest on: licence, access rights, receipt lines and dates. */
@RunWith(RobolectricTestRunner.class)
public class ProgramMethodsTest {

    @Test
    public void licenceIsGrantedOnlyByItsOwnRowWithLogValueTrue() throws Exception {
        JSONArray list = new JSONArray("[{\"nr\":249,\"logValue\":true},{\"nr\":1074,\"logValue\":false}]");
        // Row 1074 exists but has logValue false, so the licence is refused; an empty array
        // refuses every number.
        assertFalse(ProgramMethods.checkLicense(list, 1074));
        assertTrue(ProgramMethods.checkLicense(list, 249));
        assertFalse(ProgramMethods.checkLicense(new JSONArray(), 249));
    }

    @Test
    public void accessNeedsTheDigitAtThePositionToReachTheLevel() {
        Context context = RuntimeEnvironment.getApplication();
        String permissions = "0000000000000000012"; // right 18 at level 1, right 19 at level 2
        assertTrue(ProgramMethods.userHasAccess(context, 18, 1, permissions));
        assertTrue(ProgramMethods.userHasAccess(context, 19, 2, permissions));
        // Right 18 holds the digit 1, below the asked level 2, so access is refused with a toast.
        assertFalse(ProgramMethods.userHasAccess(context, 18, 2, permissions));
        assertEquals("You have no access right for this function", ShadowToast.getTextOfLatestToast());
        assertFalse(ProgramMethods.userHasAccess(context, 52, 2, permissions)); // string too short
    }

    @Test
    public void receiptLinesAreThirtyTwoColumnsWithTheAmountRightAligned() {
        // checkLengthChar cuts the name to 15 characters ("NASI GORENG SPE"), which with the "2  "
        // prefix makes 18. insertToEndChar then pads 8 spaces so the 6-character amount ends at
        // column 32.
        String left = "2  " + ProgramMethods.checkLengthChar("NASI GORENG SPECIAL", 15);
        String line = ProgramMethods.insertToEndChar(left, "75,000");
        assertEquals("2  NASI GORENG SPE        75,000", line);
        assertEquals(32, line.length());
        // Text over 32 characters is cut to 32; shorter text comes back unchanged, not padded.
        assertEquals(32, ProgramMethods.checkLengthChar32("01/02/24 12:30 Bill No 1234567890123").length());
        assertEquals("Guest Doe", ProgramMethods.checkLengthChar32("Guest Doe"));
    }

    @Test
    public void datesRoundTripAndABadDateGivesNull() {
        assertEquals("21/05/1990",
                ProgramMethods.stringFrom(ProgramMethods.dateFrom("1990-05-21", "yyyy-MM-dd"), "dd/MM/yyyy"));
        // An unparseable date yields null rather than an exception.
        assertNull(ProgramMethods.dateFrom("", "yyyy-MM-dd"));
    }
}

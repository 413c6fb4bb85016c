package seldefen.com.vhpordertaker;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: licence and access checks, dates, amounts, JSON lists and
 * the 32-column receipt lines printed on the Bluetooth printer.
 */
public class ProgramMethods {
    /** A receipt line is 32 characters wide. */
    private static final int RECEIPT_WIDTH = 32;

    /**
     * True when a row of the back office's parameter list (tHtparam.t-htparam, rows
     * {"nr": int, "logValue": bool}) has nr == licenseNr and logValue true.
     */
    public static boolean checkLicense(JSONArray licenseList, int licenseNr) {
        for (int i = 0; i < licenseList.length(); i++) {
            JSONObject row = licenseList.optJSONObject(i);
            if (row != null && row.optInt("nr", -1) == licenseNr && row.optBoolean("logValue", false))
                return true;
        }
        return false;
    }

    /**
     * The permission string holds one digit per right: the digit at 1-based position right is the
     * user's level for it. Access is granted when that digit exists and is at least level;
     * otherwise the user is told here, because callers ignore the false case.
     */
    public static boolean userHasAccess(Context context, int right, int level, String permissions) {
        if (permissions != null && right >= 1 && right <= permissions.length()
                && Character.digit(permissions.charAt(right - 1), 10) >= level)
            return true;
        Toast.makeText(context, "You have no access right for this function", Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Parses text with the pattern; null when the text does not match it. */
    public static Date dateFrom(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String stringFrom(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The amount with groupingSeparator between thousands, at most two fraction digits and prefix
     * in front, e.g. (12500.5, ",", "") gives "12,500.5".
     */
    public static String formatAmount(double amount, String groupingSeparator, String prefix) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        DecimalFormat format = new DecimalFormat("#,##0.##", symbols);
        return prefix + format.format(amount);
    }

    /**
     * The rows whose value under key, as text, equals value (exactMatch) or contains it ignoring
     * case (otherwise), in their original order.
     */
    public static JSONArray filterArray(JSONArray array, String key, String value, boolean exactMatch) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row == null) continue;
            String text = row.optString(key);
            if (exactMatch ? text.equals(value) : text.toLowerCase().contains(value.toLowerCase()))
                result.put(row);
        }
        return result;
    }

    /**
     * A new array of the rows sorted ascending by key: numerically when both values are numbers,
     * otherwise as text ignoring case.
     */
    public static JSONArray sortJSONArrayBy(final String key, JSONArray array) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) rows.add(array.optJSONObject(i));
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                Object o1 = lhs.opt(key), o2 = rhs.opt(key);
                if (o1 instanceof Number && o2 instanceof Number)
                    return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
                return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
            }
        });
        return new JSONArray(rows);
    }

    /** The text cut to the 32-column receipt width. */
    public static String checkLengthChar32(String text) {
        return checkLengthChar(text, RECEIPT_WIDTH);
    }

    /** The text cut to at most length characters. */
    public static String checkLengthChar(String text, int length) {
        return text.length() > length ? text.substring(0, length) : text;
    }

    /**
     * A receipt line with left at the start and right ending at column 32, filled with spaces
     * (at least one, so a too-long pair runs past the width).
     */
    public static String insertToEndChar(String left, String right) {
        StringBuilder line = new StringBuilder(left);
        int spaces = Math.max(1, RECEIPT_WIDTH - left.length() - right.length());
        for (int i = 0; i < spaces; i++) line.append(' ');
        return line.append(right).toString();
    }

    private static RequestQueue requestQueue;

    /** The app's one request queue: a queue made for each request left its dispatcher threads running. */
    public static RequestQueue requestQueue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /** The interpolator for the expand/collapse animation; the one type called, 8, is linear. */
    public static TimeInterpolator createInterpolator(int type) {
        return new LinearInterpolator();
    }

    /** A time of day in hours, minutes and seconds. */
    public static class Time {
        private final int hours, minutes, seconds;

        public Time(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        /** start minus stop; negative when stop is later, e.g. 10:00 - 11:30 gives -1 h -30 min. */
        public static Time difference(Time start, Time stop) {
            int diff = (start.hours - stop.hours) * 3600 + (start.minutes - stop.minutes) * 60
                    + start.seconds - stop.seconds;
            return new Time(diff / 3600, diff % 3600 / 60, diff % 60);
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }
    }
}

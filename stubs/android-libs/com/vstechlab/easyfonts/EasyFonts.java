// Stand-in for the EasyFonts library: the two Roboto weights the app asks for, taken from the
// framework's own sans-serif families (no font files shipped).
package com.vstechlab.easyfonts;

import android.content.Context;
import android.graphics.Typeface;

public class EasyFonts {

    public static Typeface robotoMedium(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface robotoBlack(Context context) {
        return Typeface.create("sans-serif-black", Typeface.NORMAL);
    }
}

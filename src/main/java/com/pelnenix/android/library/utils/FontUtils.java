/*
 * Loads bundled font assets as `Typeface` objects and can swap them in as the platform's default
 * families. Each `FontType` names an asset path. `getTypeface` creates the `Typeface` on first
 * request and keeps it in a static `EnumMap` for the rest of the process. `setDefaultFont`
 * resolves the cached font and writes it over one of `Typeface`'s static fields, so later reads of
 * that constant in the process see the bundled font.
 */
package com.pelnenix.android.library.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

public class FontUtils {
    public enum FontType {
        CONTENT_BOLD("fonts/OpenSans/opensans_semibold.ttf"),
        HEADER("fonts/Montserrat/montserrat_regular.otf"),
        CONTENT("fonts/OpenSans/opensans_regular.ttf"),
        ROBOTO_REGULAR("fonts/Roboto/roboto_regular.ttf"),
        ROBOTO_LIGHT("fonts/Roboto/roboto_light.ttf"),
        ROBOTO_CONDENSED("fonts/Roboto/roboto_condensed.ttf"),
        /**
         * THIN and LIGHT share CONTENT's file, but as separate enum keys each gets its own cached
         * `Typeface` instance.
         */
        @Deprecated THIN("fonts/OpenSans/opensans_regular.ttf"),
        @Deprecated LIGHT("fonts/OpenSans/opensans_regular.ttf");

        private final String path;

        FontType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private static Map<FontType, Typeface> typefaceCache = new EnumMap<FontType, Typeface>(FontType.class);

    /**
     * The first caller's context supplies the assets. A later call with another context still gets
     * the cached object.
     */
    private static Typeface getTypeface(Context context, FontType fontType) {
        String fontPath = fontType.getPath();
        if(!typefaceCache.containsKey(fontType)) { // add to cache if needed
            typefaceCache.put(fontType, Typeface.createFromAsset(context.getAssets(), fontPath));
        }
        return typefaceCache.get(fontType);
    }

    public static Typeface getTypeFace(Context context, FontType fontType) {
        return getTypeface(context, fontType);
    }

    /**
     * Matches typeface by reference against the three platform constants. Any other value,
     * including `Typeface.DEFAULT`, leaves everything unchanged.
     */
    public static void setDefaultFont(Context context, Typeface typeface, FontType fontType) {
        String staticTypefaceFieldName = null;

        if (typeface == Typeface.MONOSPACE) {
            staticTypefaceFieldName = "MONOSPACE";
        } else if (typeface == Typeface.SANS_SERIF) {
            staticTypefaceFieldName = "SANS_SERIF";
        } else if (typeface == Typeface.SERIF) {
            staticTypefaceFieldName = "SERIF";
        }

        if(staticTypefaceFieldName != null) {
            replaceFont(staticTypefaceFieldName, getTypeFace(context, fontType));
        }
    }

    // Overwrites one of Typeface's static default fields via reflection
    private static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
        // Reflection failures are logged and swallowed, so callers cannot tell whether the default
        // font changed.
        try {
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            Log.e(FontUtils.class.getSimpleName(), "Could not set font");
        } catch (IllegalAccessException e) {
            Log.e(FontUtils.class.getSimpleName(), "Could not set font");
        }
    }
}

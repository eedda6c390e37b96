package com.pelnenix.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnenix.android.library.data.Discipline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Static helpers shared by the library and the app (the app's Utils extends this class).
 */
public abstract class Utils {

    /**
     * String.format with Locale.US, so numbers always use a '.' decimal point (SQL and labels alike).
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Null or unreadable text gives the default.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        return parseDouble(value, Double.valueOf(defaultValue));
    }

    /**
     * Takes a null default, so callers can tell an empty or unreadable field from a number.
     */
    public static Double parseDouble(String value, Double defaultValue) {
        try {
            return value == null ? defaultValue : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Runs the task on the thread pool, so tasks started together run side by side.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Seconds as hours and minutes, e.g. 5400 gives "1:30". Leftover seconds are dropped.
     */
    public static String getHMM(int seconds) {
        return format("%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /**
     * Seconds as hours, minutes and seconds, e.g. 83 gives "0:01:23".
     */
    public static String getHMMSS(int seconds) {
        return getHMMSS(seconds, true);
    }

    /**
     * With showZeroHours false, a time under an hour leaves the hours out: 83 gives "1:23".
     */
    public static String getHMMSS(int seconds, boolean showZeroHours) {
        if (!showZeroHours && seconds < 3600) {
            return getMSS(seconds);
        }
        return format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Seconds as minutes and seconds (pace per km or mile, split times), e.g. 250 gives "4:10".
     * Minutes are not carried into hours.
     */
    public static String getMSS(int seconds) {
        return format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getEngDateString(String pattern, DateTime date) {
        return getEngDateString(pattern, date, false, false);
    }

    public static String getEngDateString(String pattern, DateTime date, boolean daySuffix) {
        return getEngDateString(pattern, date, daySuffix, false);
    }

    /**
     * Prints the Joda pattern with English names. An 'X' in the pattern stands for the ordinal
     * suffix of the day ("st", "nd", "rd", "th"); it is printed only when daySuffix is set. The
     * suffix stays in lower case when upperCase is set: "dX MMMM" gives "3rd MARCH".
     */
    public static String getEngDateString(String pattern, DateTime date, boolean daySuffix, boolean upperCase) {
        String text = DateTimeFormat.forPattern(pattern.replace("X", "'X'")).withLocale(Locale.ENGLISH).print(date);
        if (upperCase) {
            text = text.toUpperCase(Locale.ENGLISH);
        }
        return text.replace("X", daySuffix ? DateUtils.dayOfMonthSuffix(date.getDayOfMonth()) : "");
    }

    /**
     * The word alone, with an "s" for any count but one: "workout" or "workouts".
     */
    public static String getPlural(int count, String word) {
        return count == 1 ? word : word + "s";
    }

    public static boolean equalDates(DateTime date1, DateTime date2) {
        return DateUtils.equalDates(date1, date2);
    }

    /**
     * True for the activities of a discipline that records distance (see Discipline).
     */
    public static boolean workoutHasDistance(String activity) {
        Discipline discipline = Discipline.of(activity);
        return discipline != null && discipline.hasDistance();
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int convertDpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int convertSpToPx(float sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Screen width less marginDp (converted to pixels).
     */
    public static int getDisplayWidthInPixels(Context context, int marginDp) {
        return context.getResources().getDisplayMetrics().widthPixels - convertDpToPx(marginDp, context);
    }

    public static int getDisplayHeightInPixels(Context context, int marginDp) {
        return context.getResources().getDisplayMetrics().heightPixels - convertDpToPx(marginDp, context);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * For an EditText in a dialog, whose window is not the activity's.
     */
    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * ratio is the weight of color1: 1 gives color1, 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.argb(Math.round(Color.alpha(color1) * ratio + Color.alpha(color2) * inverse),
                Math.round(Color.red(color1) * ratio + Color.red(color2) * inverse),
                Math.round(Color.green(color1) * ratio + Color.green(color2) * inverse),
                Math.round(Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    /**
     * Scales the colour's alpha by factor, e.g. 0.5 makes an opaque colour half transparent.
     */
    public static int adjustColorAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * JPEG (quality 90) as one line of Base64.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the image file scaled down to no less than width x height, turns it upright by its
     * EXIF orientation and crops it to width x height around the centre. Null when the file
     * can't be decoded.
     */
    public static Bitmap generateThumbnail(Activity activity, String path, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}

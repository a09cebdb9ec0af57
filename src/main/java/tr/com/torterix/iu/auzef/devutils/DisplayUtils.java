/*
 * Helpers convert between dp and pixels, read screen size, scale bitmaps, name the density bucket
 * and write bitmaps as JPEG files. dpToPx and pxToDp use the system Resources density, independent
 * of any Context, and the Activity-based dp methods build on them. The Context overloads instead
 * divide by that Context's own density and keep the fraction as a float. The class holds no
 * fields, so its instance and static methods carry no state between calls.
 */
package tr.com.torterix.iu.auzef.devutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayUtils {

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 is 27.5, returned as 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates: 27 px at density 2.75 is about 9.8, returned as 9, so a round trip through
     * dpToPx can lose a unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public int getScreenWidthPixels(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int getScreenHeightPixels(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public int getScreenWidthDp(Activity activity) {
        return pxToDp(getScreenWidthPixels(activity));
    }

    public int getScreenHeightDp(Activity activity) {
        return pxToDp(getScreenHeightPixels(activity));
    }

    /**
     * Gives the same result as getScreenHeightDp(Activity) but is callable without an instance.
     */
    public static int getScreenHeightDp2(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return pxToDp(displayMetrics.heightPixels);
    }

    /**
     * Unlike the Activity versions, this divides by the Context's density and keeps the fraction,
     * e.g. 2340 px at 2.75 gives about 850.9.
     */
    public static float getScreenHeightDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * The target width is 200 dp in pixels, and scalePhoto is the height that keeps the aspect
     * ratio at that width. Integer arithmetic runs before the float assignment, so it truncates,
     * e.g. 1000x800 at density 2 gives 800 * 400 / 1000 = 320. That is below 800, so the bitmap
     * comes back untouched. Bitmaps wider than the target are kept, and narrower ones are enlarged
     * to it. A zero width throws ArithmeticException, since the division sits outside the try
     * block.
     */
    public Bitmap calculateImageSize(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int imageWidthFinal = dpToPx(200);
        float scalePhoto = bitmapHeight * imageWidthFinal / bitmapWidth;
        try {
            if (scalePhoto < bitmap.getHeight()) {
                return bitmap;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, imageWidthFinal, (int) (scalePhoto), false);
                return bitmap;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Matches only the exact densityDpi constants, so in-between values such as 420 dpi fall
     * through to "Unknown".
     */
    public String getDeviceResolution(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "Unknown";
        }
    }

    /**
     * Writes JPEG at quality 100 whatever extension the path has. Open or compress errors are
     * printed, not thrown, and the finally block closes the stream even after a failure.
     */
    public void saveBitmap(String extPathWithExtension, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(extPathWithExtension);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}

/*
 * Draws the view's bitmap through a zero-saturation colour filter into a new bitmap of the same
 * size and puts that bitmap on the view.
 */
package tr.com.torterix.iu.auzef.devutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class GrayScaleUtil {

    /**
     * Shows the image of the view without colour, until another image is set on it.
     */
    public void toGrayscale(ImageView imageView) {
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException; the
        // source bitmap is only read, never changed.
        Bitmap colour = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Bitmap grey = Bitmap.createBitmap(colour.getWidth(), colour.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(colour, 0, 0, paint);
        imageView.setImageBitmap(grey);
    }
}

package tr.com.torterix.iu.auzef.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The wide thumbnail of a faz2 book.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Gates both touch entry points of ScrollView on one flag, which starts true.
 */
package tr.com.torterix.iu.auzef.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose touch scrolling can be turned off.
 */
public class VerticalScrollview extends ScrollView {
    private boolean scrollingEnabled = true;

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off, && stops before super, so the event is neither intercepted from
        // the children nor turned into a scroll, and the children still get their touches.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}

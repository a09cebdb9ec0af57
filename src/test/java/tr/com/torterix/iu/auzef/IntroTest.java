/*
 * Tests IntroActivity's ViewPager of six pages: the Next button walks the pages and keeps the
 * indicator in step, the Next label, its colour and the Skip button change from page index 4
 * onward and change back when paging back, and Next on page index 4 opens LoginActivity.
 */
package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import tr.com.torterix.iu.auzef.activities.IntroActivity;
import tr.com.torterix.iu.auzef.activities.LoginActivity;
import tr.com.torterix.iu.auzef.indicator.CirclePageIndicator;

public class IntroTest extends AppTestBase {

    @Test
    public void nextWalksTheSixPagesAndTheLastOpensLogin() {
        IntroActivity intro = start(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.vPager);
        CirclePageIndicator indicator = intro.findViewById(R.id.sIndicator);
        TextView next = intro.findViewById(R.id.txtNext);
        TextView skip = intro.findViewById(R.id.txtSkip);
        assertEquals(6, pager.getAdapter().getCount());
        // Lets the pager lay out its first page so getChildAt(0) returns it.
        settle(100);
        View page = pager.getChildAt(0);
        assertEquals("Hoş geldiniz", ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(0xFF1565C0, next.getCurrentTextColor());

        // Four clicks move from page 0 to page 4; the indicator must follow.
        for (int i = 1; i <= 4; i++)
            click(next);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, indicator.getCurrentPage());
        assertEquals("Başla", next.getText().toString());
        assertEquals(View.GONE, skip.getVisibility());
        // The Next text colour changes from its first ARGB value to this one from page 4 on.
        assertEquals(0xFFC62828, next.getCurrentTextColor());

        // Next on page index 4 opens LoginActivity, although the adapter holds six pages.
        click(next);
        follow(LoginActivity.class);
    }

    @Test
    public void goingBackFromTheStartPageShowsSkipAndNextAgain() {
        IntroActivity intro = start(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.vPager);
        // Moving to page 4 first switches the buttons to their last-step state, so stepping back
        // to 3 shows whether it resets.
        pager.setCurrentItem(4);
        pager.setCurrentItem(3);
        assertEquals("İleri", ((TextView) intro.findViewById(R.id.txtNext)).getText().toString());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.txtSkip).getVisibility());
    }
}

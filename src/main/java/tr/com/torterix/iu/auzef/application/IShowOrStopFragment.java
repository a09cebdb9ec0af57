/*
 * Callback pair a fragment implements to be told when the pager shows it, with its activity, tag
 * and id, and when it stops.
 */
package tr.com.torterix.iu.auzef.application;

import android.app.Activity;

import tr.com.torterix.iu.auzef.customcomponents.CustomViewPager;

public interface IShowOrStopFragment {
    void onShowedFragment(Activity activity, String fragmentTag, CustomViewPager viewPager, int currentFragmentId);
    void onStopFragment();
}

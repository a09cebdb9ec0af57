/*
 * Declares a BaseFragment that is also a View.OnClickListener but adds no members of its own.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.view.View;

public class MainFragment extends BaseFragment implements View.OnClickListener {
}

/*
 * Shows a non-dismissable intro dialog that pages through PAGE_SIZE slides in a ViewPager. Each
 * slide is an IntroFragment built from parallel resource arrays indexed by page. Selecting a page
 * recolours the Next and Skip buttons and relabels them. Reaching the last page or tapping Skip
 * calls finishActivity, which stores the intro status, closes the dialog and its host activity,
 * and opens LoginActivity.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.activities.LoginActivity;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.indicator.CirclePageIndicator;

public class IntroDialogFragment extends BasePromptFragment {

    /**
     * Drives the adapter count, the offscreen limit and the last-page checks; titleList,
     * summaryList, colorList and imageList need at least this many entries or getItem and
     * onPageSelected index out of range.
     */
    static int PAGE_SIZE = 6;
    static final String TAG = "IntroActivity";
    TextView txtNext, txtSkip;
    ViewPager vPager;
    CirclePageIndicator sIndicator;
    /**
     * Current page, kept in step by onPageSelected and used by Next to advance one page.
     */
    int selectedPageIndex = 0;
    List<Integer> imageList = new ArrayList<Integer>();
    String[] titleList, summaryList;
    int[] colorList;
    IUApplication application;

    /**
     * The context is ignored and a fresh instance is returned.
     */
    public IntroDialogFragment instantiate(Context context) {
        return new IntroDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        configureDialogWindow();

        View view = inflater.inflate(R.layout.intro_activity, container);

        configureViews(view);

        // Swallow the back key so the intro can't be dismissed
        getDialog().setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.i(TAG, "onKeyTRUE: ");
                return true;
            } else {
                Log.i(TAG, "onKeyFALSE: ");
                return false;
            }
        });


        return view;
    }

    void configureViews(View view) {
        application = IUApplication.getInstance();

        titleList = getResources().getStringArray(R.array.list_intro_title);
        summaryList = getResources().getStringArray(R.array.list_intro_summary);
        colorList = getResources().getIntArray(R.array.list_color);
        // Five slide images plus a sixth entry of 0; setBackgroundResource(0) clears the
        // background, and selecting that last page finishes the intro at once.
        imageList.add(R.drawable.intro_page1);
        imageList.add(R.drawable.intro_page2);
        imageList.add(R.drawable.intro_page3);
        imageList.add(R.drawable.intro_page4);
        imageList.add(R.drawable.intro_page5);
        imageList.add(0);

        vPager = view.findViewById(R.id.vPager);
        sIndicator = view.findViewById(R.id.sIndicator);
        txtNext = view.findViewById(R.id.txtNext);
        txtSkip = view.findViewById(R.id.txtSkip);

        txtNext.setTypeface(application.getTypFace("SourceSansProLight"));
        txtSkip.setTypeface(application.getTypFace("SourceSansProLight"));

        vPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit equal to the page count keeps every slide fragment alive while swiping.
        vPager.setOffscreenPageLimit(PAGE_SIZE);
        sIndicator.setViewPager(vPager);

        // The listener is a field set up at construction, so it already exists when this runs.
        vPager.addOnPageChangeListener(viewPagerPageChangeListener);

        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on index 4 the button reads "start"; tapping moves to index 5, which
                // onPageSelected turns into finishActivity.
                vPager.setCurrentItem(selectedPageIndex + 1);
            }
        });
        txtSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // onPageSelected does not fire for the initial page, so page 0's colour is applied by
        // hand.
        setItemColor(colorList[0]);
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectedPageIndex = position;
            setItemColor(colorList[position]);
            // With PAGE_SIZE 6, index 5 ends the intro, index 4 shows the start label and hides
            // Skip, and every other page restores Next and Skip.
            if (position == PAGE_SIZE - 1) {
                finishActivity();
            } else if (position == PAGE_SIZE - 2) {
                txtNext.setText(getString(R.string.start));
                txtSkip.setVisibility(View.GONE);
            } else {
                txtNext.setText(getString(R.string.next));
                txtSkip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void setItemColor(int color) {

        txtSkip.setTextColor(color);
        txtNext.setTextColor(color);
    }

    void finishActivity() {

        // The intro status is cached as false before leaving, on both the Skip path and the
        // last-page path.
        application.getIntroStatusCache().cacheIntroStatus(false);

        // Closes the dialog and finishes the host before launching LoginActivity; the transition
        // override then animates that launch.
        getDialog().cancel();
        getActivity().finish();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }

    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

        @Override
        public Fragment getItem(int position) {
            // Keys must match the ones IntroFragment reads from its arguments.
            Bundle bundle = new Bundle();

            bundle.putString("title", titleList[position]);
            bundle.putString("summary", summaryList[position]);

            bundle.putInt("image", imageList.get(position));
            bundle.putInt("color", colorList[position]);
            // instantiate is an instance method, so a throwaway IntroFragment produces the real
            // one that carries the bundle.
            return new IntroFragment().instantiate(bundle);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already in the manager, which avoids
        // stacking duplicate intro dialogs.
        if (manager.findFragmentByTag(tag) == null)
            super.show(manager, tag);
    }

}

/*
 * Shows a six-page swipeable introduction and then hands the user on to the login screen.
 * configureViews loads the title, summary and colour arrays plus a list of drawable ids, and
 * MyAdapter turns entry i of each into one IntroFragment page. The page-change listener tracks the
 * current index, recolours the next button and swaps its label on the second-to-last page.
 * Reaching the last page, pressing skip or pressing back all end in onBackPressed, which finishes
 * this activity and starts LoginActivity. The static activity field exposes the live instance to
 * other code until it is destroyed.
 */
package tr.com.torterix.iu.auzef.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.Constants;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.fragments.IntroFragment;
import tr.com.torterix.iu.auzef.indicator.CirclePageIndicator;

public class IntroActivity extends androidx.fragment.app.FragmentActivity {
    final static String TAG = "IntroActivity";
    IUApplication application;
    ViewPager vPager;
    MyAdapter myAdapter;
    TextView txtNext, txtSkip;
    /**
     * Index of the page last reported by onPageSelected; the next button advances from it.
     */
    int selectedPageIndex = 0;
    CirclePageIndicator sIndicator;
    String[] titleList;
    String[] summaryList;
    int[] colorList;
    /**
     * Number of pages. getItem indexes titleList, summaryList, colorList and imageList with 0 to
     * PAGE_SIZE-1, so each must hold at least six entries.
     */
    static int PAGE_SIZE = 6;
    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy.
     */
    public static Activity activity;
    IntroFragment currFragment;

    List<Integer> imageList = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        activity=IntroActivity.this;
        configureViews();
    }

    @Override
    protected void onDestroy() {
        // Only clear the handle if it still points to this instance, so an older instance
        // destroyed after a newer one was created does not wipe the newer one's reference.
        if (activity == this)
            activity = null;
        super.onDestroy();
    }

    void configureViews() {
        application = IUApplication.getInstance();
        titleList = getResources().getStringArray(R.array.list_intro_title);
        summaryList = getResources().getStringArray(R.array.list_intro_summary);
        colorList = getResources().getIntArray(R.array.list_color);

        imageList.add(R.drawable.intro_page1);
        imageList.add(R.drawable.intro_page2);
        imageList.add(R.drawable.intro_page3);
        imageList.add(R.drawable.intro_page4);
        imageList.add(R.drawable.intro_page5);
        // The sixth page gets 0 instead of a drawable id; that page closes the activity as soon as
        // it is selected.
        imageList.add(0);

        vPager = findViewById(R.id.vPager);
        sIndicator = findViewById(R.id.sIndicator);
        txtNext = findViewById(R.id.txtNext);
        txtSkip = findViewById(R.id.txtSkip);
        txtNext.setTypeface(application.getTypFace("SourceSansProLight"));
        txtSkip.setTypeface(application.getTypFace("SourceSansProLight"));
        myAdapter = new MyAdapter(getSupportFragmentManager());
        vPager.setAdapter(myAdapter);
        // A limit of 5 on each side keeps all six pages alive, so swiping back and forth does not
        // rebuild the fragments.
        vPager.setOffscreenPageLimit(5);
        sIndicator.setViewPager(vPager);
        vPager.setCurrentItem(0);


        vPager.addOnPageChangeListener(viewPagerPageChangeListener);
        // On page 4 this button reads start; moving to page 5 fires onPageSelected, which closes
        // the intro.
        txtNext.setOnClickListener(view -> vPager.setCurrentItem(selectedPageIndex + 1));
        txtSkip.setOnClickListener(view -> finishActivity());
        // The listener was added after the pager was set to page 0, so the first page's colour has
        // to be applied here by hand.
        setItemColor(colorList[0]);
    }

    public void setItemColor(int color) {
        txtNext.setTextColor(color);
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectedPageIndex = position;
            // colorList is indexed by page, so it needs an entry for every page, including the
            // closing one.
            setItemColor(colorList[position]);
            // With PAGE_SIZE 6: position 5 closes the intro, position 4 shows start and hides
            // skip, and positions 0 to 3 show next and skip.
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

    public class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

        @Override
        public Fragment getItem(int i) {
            Bundle args = new Bundle();
            args.putString("title", titleList[i]);
            args.putString("summary", summaryList[i]);
            args.putInt("image", imageList.get(i));
            args.putInt("color", colorList[i]);
            // currFragment keeps the most recently created page, which with pages built ahead of
            // time is not necessarily the one on screen.
            return currFragment = new IntroFragment().instantiate(args);
        }
    }

    @Override
    public void onBackPressed() {
        // NO_HISTORY keeps LoginActivity off the back stack once the user leaves it.
        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // This instance is finished and the default back handling still runs, so the intro closes
        // whichever way it was left; the custom transition is applied after both.
        finish();
        startActivityForResult(intent, Constants.REQ_CODE);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
    }


    void finishActivity() {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result coming back sends this activity through the same close-and-open-login path.
        onBackPressed();
        Log.i(TAG, "onActivityResult: "+requestCode);
        Log.i(TAG, "onActivityResult: "+resultCode);
    }

}

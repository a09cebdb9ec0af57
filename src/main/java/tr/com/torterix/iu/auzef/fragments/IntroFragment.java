/*
 * Renders one intro slide from its argument bundle: title, summary, background image and a shared
 * text colour, with fixed typefaces from the application.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;

public class IntroFragment extends Fragment {

    TextView txtTitle, txtSummary;
    ImageView imgCover;
    IUApplication application;
    int color;

    /**
     * Creates a new fragment rather than configuring the receiver; arguments set here survive
     * recreation by the pager.
     */
    public IntroFragment instantiate(Bundle bundle) {
        IntroFragment fragment = new IntroFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intro, null);

        application = IUApplication.getInstance();

        // Arguments are expected from instantiate; a fragment created without them gets null here
        // and fails on the next line.
        Bundle bundle = getArguments();

        // Fallbacks: empty text, image 0 clears the background, and colour 0 is fully transparent.
        String title = bundle.getString("title", "");
        String summary = bundle.getString("summary", "");
        int image = bundle.getInt("image", 0);
        color = bundle.getInt("color", 0);

        txtTitle = rootView.findViewById(R.id.txtTitle);
        txtSummary = rootView.findViewById(R.id.txtSummary);
        imgCover = rootView.findViewById(R.id.imgCover);

        txtTitle.setText(title);
        txtSummary.setText(summary);
        imgCover.setBackgroundResource(image);
        txtTitle.setTextColor(color);
        txtSummary.setTextColor(color);

        txtTitle.setTypeface(application.getTypFace("SourceSansProBold"));
        txtSummary.setTypeface(application.getTypFace("SourceSansProBlack"));

        return rootView;
    }

}

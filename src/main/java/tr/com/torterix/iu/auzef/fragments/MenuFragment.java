/*
 * Side menu that shows the current user's name and, for students, a lesson and section parsed from
 * the faculty text. It also offers links to the website, the program webpage, settings and
 * sign-out. onCreateView first binds the views and fonts, then loadUserInfo fills them. Clicks
 * route through one onClick switch. webPageurl is static, so all instances share it; loadUserInfo
 * writes it and the program link reads it. Failures during binding or loading are printed and
 * leave the menu partly filled.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.activities.FragmentActivity;
import tr.com.torterix.iu.auzef.activities.WebsiteActivity;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.download.ConnectionUtils;
import tr.com.torterix.iu.auzef.pojo.Login;

public class MenuFragment extends Fragment implements View.OnClickListener {
    private IUApplication application;
    private TextView txtUserName, txtUserLessonName, txtUserSectionName,
            txtAuzefWebpage, txtProgramWebpage, txtSettings, txtSignOut;
    /**
     * Faculty web address for a student, or empty for other account types; it is shared across
     * instances and empty until loadUserInfo runs.
     */
    private static String webPageurl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        application = IUApplication.getInstance();
        // Must precede loadUserInfo, which writes into the TextViews bound here.
        configureMenuIcons(rootView);
        loadUserInfo();

        return rootView;
    }

    private void configureMenuIcons(View view) {
        try {
            txtUserName = view.findViewById(R.id.txtUserName);
            txtUserLessonName = view.findViewById(R.id.txtUserLessonName);
            txtUserSectionName = view.findViewById(R.id.txtUserSectionName);
            txtAuzefWebpage = view.findViewById(R.id.txtAuzefWebpage);
            txtProgramWebpage = view.findViewById(R.id.txtProgramWebpage);
            txtSettings = view.findViewById(R.id.txtSettings);
            txtSignOut = view.findViewById(R.id.txtSignOut);

            txtAuzefWebpage.setOnClickListener(this);
            txtProgramWebpage.setOnClickListener(this);
            txtSettings.setOnClickListener(this);
            txtSignOut.setOnClickListener(this);

            // The second argument asks for the normal style of the loaded typeface.
            txtUserName.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
            txtUserLessonName.setTypeface(application.getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            txtUserSectionName.setTypeface(application.getTypFace("DINbekLight"), Typeface.NORMAL);
            txtAuzefWebpage.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
            txtProgramWebpage.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
            txtSettings.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
            txtSignOut.setTypeface(application.getTypFace("DINbekMedium"), Typeface.NORMAL);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUserInfo() {
        try {
            // loadUserInfo is public; called before the views are bound, setText throws a
            // NullPointerException that the catch below absorbs.
            application = IUApplication.getInstance();
            String[] info;
            Login login = application.getCurrentUser().getLogin();
            txtUserName.setText(login.getName());
            // Any type other than "student" hides the lesson and section rows and clears the
            // program address.
            if (login.getType().equals("student")) {
                webPageurl = application.getCurrentUser().getLogin().getFacultyWeb();
                // Faculty text is "lesson (section)"
                info = login.getFaculty().split("\\(");
                // Example: "Math, Physics (Evening)" splits into "Math, Physics " and "Evening)",
                // giving lesson "Math Physics " and section "Evening". Text with no "(" leaves
                // both views as they are in the layout.
                if (info.length >= 2) {
                    txtUserLessonName.setText(info[0].replace(",", ""));
                    txtUserSectionName.setText(info[1].replace("(", "").replace(")", ""));
                }
            } else {
                txtUserLessonName.setVisibility(View.GONE);
                txtUserSectionName.setVisibility(View.GONE);
                webPageurl = "";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity type.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof FragmentActivity) {
            ((FragmentActivity) getActivity()).switchContent(fragment);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.txtAuzefWebpage:
                // The website opens only when connectionSuccess reports true; no URL_TO_GO extra
                // is passed here, unlike the program link.
                if (new ConnectionUtils().connectionSuccess(getActivity())) {
                    Intent i = new Intent(getActivity(), WebsiteActivity.class);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                }
                break;
            case R.id.txtProgramWebpage:
                try {
                    if (new ConnectionUtils().connectionSuccess(getActivity())) {
                        Intent i = new Intent(getActivity(), WebsiteActivity.class);
                        // For non-student accounts this passes an empty address.
                        i.putExtra("URL_TO_GO", webPageurl);
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.txtSettings:
                switchFragment(new SettingsFragment());
                break;
            case R.id.txtSignOut:
                ((FragmentActivity) getActivity()).signOut();
                break;
        }
    }
}

/*
 * Gives prompt dialogs a full-screen frameless style, a title-less transparent window that ignores
 * outside taps, and a window animation chosen by subclass.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import tr.com.torterix.iu.auzef.R;

public class BasePromptFragment extends DialogFragment {

	protected void configureDialogWindow() {
		getDialog().setCanceledOnTouchOutside(false);

		
		// requestFeature works only before the window's content is set, so this method must run
		// before that point.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// set window transparent
		}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The style must be set before the dialog is created.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// IntroDialogFragment gets its own enter and exit animation style.
		if(this instanceof IntroDialogFragment)
			getDialog().getWindow().getAttributes().windowAnimations = R.style.animationdialogIntro;
		else
			getDialog().getWindow().getAttributes().windowAnimations = R.style.animationdialog;
	}

}

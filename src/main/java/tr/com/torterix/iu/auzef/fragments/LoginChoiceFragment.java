/*
 * Dialog that lets a user with several accounts pick one by faculty from a spinner and hands the
 * matching User to a registered listener. The spinner's first entry is a "..." placeholder, so
 * spinner position i maps to userList index i - 1. Screen orientation is locked while the view is
 * created and unlocked on cancel. Touches outside do not close it.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.devutils.OrientationUtils;
import tr.com.torterix.iu.auzef.pojo.User;

public class LoginChoiceFragment extends DialogFragment {
	/**
	 * Only the constructor sets this; it is not saved in the instance state.
	 */
	private List<User> userList;
	private OnFacultySelectListener onFacultySelectListener;
	
	public LoginChoiceFragment(List<User> userList) {
		super();
		this.userList = userList;
	}

	// Used when the system recreates the dialog; the accounts are gone then, so it closes.
	public LoginChoiceFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_faculty_itemclick, container, false);
		getDialog().setCanceledOnTouchOutside(false);
		// requestFeature has to run before the dialog's content view is set, and onCreateView runs
		// before that point.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        OrientationUtils.lockOrientation(getActivity());
        configureChoiseView(rootView);
        return rootView;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationTablet; // Setup the animation here
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		configureDialogView();
		super.onCreate(savedInstanceState);
		if (userList == null)
			dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Unlocking happens on cancel, which undoes the lock taken in onCreateView.
		OrientationUtils.unlockOrientation(getActivity());
		super.onCancel(dialog);
	}

	private void configureDialogView() {}

	private void configureChoiseView(View rootView) {
		// One slot longer than the list for the placeholder. Example: two users give ["...",
		// faculty1, faculty2].
		final String[] faculties = new String[userList.size() + 1];
		faculties[0] = "...";

        Spinner spinner = rootView.findViewById(R.id.spinner1);

		for (int i = 1; i < userList.size() + 1; i++)
			faculties[i] = userList.get(i - 1).getLogin().getFaculty();

		// Application of the Array to the Spinner
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, faculties);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				String selectedFaculty = parent.getSelectedItem().toString();
				// The spinner reports position 0 when its adapter is first set, and this check
				// ignores that and any placeholder pick.
				if (!selectedFaculty.equals(faculties[0]) && position != 0) {
					if (selectedFaculty.equals(faculties[position])) {
						// Lookup goes by position, so two users with the same faculty name still
						// resolve to the right account; position 2 gives userList.get(1).
						User user = userList.get(position - 1);
						if (onFacultySelectListener != null)
							onFacultySelectListener.onFacultySelected(user);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	public void setOnFacultySelectListener(OnFacultySelectListener onFacultySelectListener) {
		this.onFacultySelectListener = onFacultySelectListener;
	}

	public interface OnFacultySelectListener {
		public void onFacultySelected(User user);
	}

}

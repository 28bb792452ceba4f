/*
 * Shows a dialog titled with the templates string and built from the template_list layout. Its
 * dialog theme is chosen to match the application's light or dark theme, and it creates a Template
 * helper bound to the hosting activity.
 */
package org.zalbezo.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import org.zalbezo.android.App;
import org.zalbezo.android.R;

public class PeriodDialog extends DialogFragment {

	private Template template;

	private int style = STYLE_NORMAL, theme = 0;
	private boolean lightTheme = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity's Application must be App. The light app theme picks the light dialog
		// theme, and any other theme picks the dark one.
		if (((App)getActivity().getApplication()).getThemeApp() == R.style.Theme_Zalbezo_Sherlock_Light) {
			theme = R.style.Theme_Zalbezo_Sherlock_Light_Dialog;
			lightTheme = true;
		} else {
			theme = R.style.Theme_Zalbezo_Sherlock_Dialog;
			lightTheme = false;
		}

		// setStyle must be called in onCreate, before the fragment builds its dialog, or the
		// chosen theme is not applied.
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated without a parent because the dialog window hosts it.
		View view = inflater.inflate(R.layout.template_list, null);

		getDialog().setTitle(R.string.templates);

		template = new Template(getActivity());

		return view;
	}

}

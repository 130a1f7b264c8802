package com.rennenia.sleepsheep;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Activity that shows warning.
 */
public class WarningActivity extends Activity {
	/**
	 * The checkbox state is saved to SharedPreferences on every toggle, not when OK is pressed.
	 */
	private CheckBox isremind;
	private Button ok;
	private SharedPreferences prefs;

	/**
	 * Sets listeners
	 */
	private void setupListeners() {
		// Definiujemy, co ma się stać, gdy użytkownik zaznaczy/odznaczy
		// checkboxa
		isremind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Do edycji obiektu SharedPreferences służy obiekt
				// SharedPreferences.Editor
				SharedPreferences.Editor edit = prefs.edit();

				// Readers must use the same file, "PrefFile", and the same key to see this value.
				edit.putBoolean("isWarning", isChecked);

				// commit writes synchronously on the UI thread. apply would write in the
				// background.
				edit.commit();

			}
		});
		// Button on this activity
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes the screen; the checkbox state has already been saved.
				finish();

			}
		});
	}

	// -----OVERRIDE METHODS----- //

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.warning);

		// SharedPreferences odczytuje ustawienia z pliku o podanej nazwie
		prefs = getSharedPreferences("PrefFile", MODE_PRIVATE);

		ok = (Button) findViewById(R.id.ok);
		isremind = (CheckBox) findViewById(R.id.isremind);

		setupListeners();
	}

}

/*
 * Shows the about_us layout; it holds no state and handles no input.
 */
package com.rennenia.sleepsheep.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.rennenia.sleepsheep.R;

public class AboutUsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}

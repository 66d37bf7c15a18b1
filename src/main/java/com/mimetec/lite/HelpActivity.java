/*
 * Shows the help screen with an Up button that closes it, and applies the app's asset font to the
 * help text and, when it can be found, the action bar title.
 */
package com.mimetec.lite;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class HelpActivity extends Activity {
	// UI
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Show the Up button in the action bar.
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.text_help));
		actionBar.setLogo(R.drawable.ic_help);

		Typeface font = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.font));
		// The action bar title view belongs to the platform, so its id is looked up by name at run
		// time. If no such id exists, findViewById returns null, and the check below skips the
		// font.
		int resId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTextView = (TextView)findViewById(resId);
		if(abTextView != null)
			abTextView.setTypeface(font);
		
		TextView helpTextView = (TextView)findViewById(R.id.textView1);
		helpTextView.setTypeface(font);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVue;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing returns to whatever screen opened help.
			finish();
			retVue = true;
			break;
		default:
			retVue = super.onOptionsItemSelected(item);
		}
		return retVue;

	}
}

/*
 * Supplies the five pages of the mode chooser: positions 0 to 4 map to the solo, multi, online,
 * wifi and bluetooth fragments in tab order, and any other position yields null.
 */
package com.mimetec.lite;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CustomPagerAdapter extends FragmentPagerAdapter {

	public CustomPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch(position)
		{
		case 0:
			fragment = new SoloFragment();
			break;
		case 1:
			fragment = new MultiFragment();
			break;
		case 2:
			fragment = new OnlineFragment();
			break;
		case 3:
			fragment = new WifiFragment();
			break;
		case 4 :
			fragment = new BTFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must equal the number of cases in getItem and the number of tabs added in
		// ChoiceGameActivity.
		return 5;
	}



}

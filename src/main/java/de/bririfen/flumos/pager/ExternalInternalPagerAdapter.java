package de.bririfen.flumos.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.bririfen.flumos.adapter.LogFileAdapter;
import de.bririfen.flumos.adapter.OtherFileAdapter;
import de.bririfen.flumos.adapter.SelectableListAdapter;
import de.bririfen.flumos.logs.LogFilesFragment;

import java.util.HashMap;

/**
 * Pager adapter with two log file pages; page 0 shows the external files.
 */
public class ExternalInternalPagerAdapter extends FragmentPagerAdapter {

	/**
	 * One fragment per position, built once in getItem and returned on every later call.
	 */
	private HashMap<Integer, LogFilesFragment> fragments = new HashMap<Integer, LogFilesFragment>();

	@Override
	public int getCount() {
		return 2;
	}

	private SelectableListAdapter[] pages = new SelectableListAdapter[2];

	public void setPages(LogFileAdapter externalLogAdapter,
			OtherFileAdapter otherAdapter) {
		// Slot 0 feeds the page that getItem marks as external.
		pages[0] = externalLogAdapter;
		pages[1] = otherAdapter;
	}

	public ExternalInternalPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		boolean isExternalLog;
		// position must be 0 or 1, matching the two slots in pages. setPages has to run first, or
		// the fragment is given a null adapter.
		LogFilesFragment fragment = fragments.get(position);
		if (fragment == null) {
			isExternalLog = false;
			if (position == 0) {
				isExternalLog = true;
			}
			Bundle args = new Bundle();
			args.putBoolean("isExternal", isExternalLog);

			fragment = new LogFilesFragment();
			fragment.setArguments(args);
			fragment.setFileAdapter(pages[position]);
			fragments.put(position, fragment);
		}
		return fragment;
	}

	public boolean isExternal(int position) {
		return position == 0;
	}

}

package de.bririfen.flumos.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.logs.GraphFragment;

import java.util.HashMap;

/**
 * GraphPagerAdapter provides one cached graph fragment per group of the
 * graph data.
 */
public class GraphPagerAdapter extends FragmentPagerAdapter {

	private final GraphSeriesData data;

	private final ViewPager pager;

	public GraphPagerAdapter(FragmentManager fm, GraphSeriesData data,
			ViewPager pager) {
		super(fm);
		this.data = data;
		this.pager = pager;
	}

	@Override
	public int getCount() {
		return data.getGroupCount();
	}

	/**
	 * Keyed by position. A fragment is built once and then returned from here, so initPage and
	 * refreshPage reach the same instance the pager shows.
	 */
	private HashMap<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();

	/**
	 * Returns a cached fragment for page at position, and creates it if
	 * necessary.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragmentCache.get(position);
		if (fragment == null) {
			Bundle args = new Bundle();
			String title = data.getGroupName(position);
			args.putString("title", title);

			fragment = new GraphFragment();
			fragment.setArguments(args);
			fragmentCache.put(position, fragment);
		}
		return fragment;
	}

	private int currentPage = 0;

	public int getCurrentPage() {
		return currentPage;
	}

	// Loads the data set into the fragment of the given page.
	public void initPage(int page) {
		// The cast holds because getItem only ever creates GraphFragment.
		GraphFragment f = (GraphFragment) getItem(page);
		f.showDataSet(data, page);
	}

	public int nextPage() {
		// Stays at the last index. With no groups, currentPage remains 0.
		if (currentPage < data.getGroupCount() -1) {
			currentPage++;
		}
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Moves to the previous page, if there is one.
	 * 
	 * @return the current page index.
	 */
	public int previousPage() {
		if (currentPage > 0) {
			currentPage--;
		}
		return currentPage;
	}

	public void goToPage(int i) {
		// Out-of-range indices are ignored. currentPage is not changed here.
		if (i >= 0 && i < data.getGroupCount()) {
			pager.setCurrentItem(i);
		}
	}

	public void refreshPage() {
		GraphFragment f = (GraphFragment) getItem(currentPage);
		f.redrawGraph(true);
	}

}

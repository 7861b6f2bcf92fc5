/*
 * Full-screen dialog that pages through graphs of a GraphSeriesData, one page per group, through a
 * GraphPagerAdapter. setData, setTitle and setDismissAction only store values. onCreateView passes
 * the data to the adapter and wires the buttons: previous and next, close, and share, which
 * dismisses and then runs the stored action. The previous and next buttons ask the adapter for a
 * neighbouring index and move the pager. The page listener keeps the adapter's current page in
 * step with the pager and loads the data set into the page that is shown.
 */
package de.bririfen.flumos.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.pager.GraphPagerAdapter;
import de.bririfen.flumos.ui.utils.ImageButtonPageListener;

/**
 * Shows pages with graphs of the given data.
 */
public class ContentPreviewDialogFragment extends DialogFragment {

	private GraphSeriesData data;

	/**
	 * Runs after the share button dismisses the dialog. It must be set before that click, or run()
	 * throws NullPointerException.
	 */
	private Runnable dismissAction;
	
	private String title = ""; 
	
	public ContentPreviewDialogFragment() {

	}

	@Override
	public void onStart() {
		super.onStart();
		// The window exists once the dialog is started, so it is stretched here to fill the screen
		// in both directions.
		Window window = getDialog().getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.content_preview_dialog, parent);
		ViewPager pager = (ViewPager) view.findViewById(R.id.graph_pager);
		// The child fragment manager holds the graph pages because they are nested in this
		// fragment. data must already be set by setData.
		final GraphPagerAdapter adapter = new GraphPagerAdapter(getChildFragmentManager(), data, pager);
		final ImageButton prevButton = (ImageButton) view
				.findViewById(R.id.button_prev);

		TextView titleView = (TextView) view.findViewById(R.id.textViewTitle);
		// The stored title is inserted into the preview_for string resource.
		titleView.setText(getString(R.string.preview_for, this.title));

		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// previousPage stops at 0, so on the first page a click keeps the pager on page 0.
				pager.setCurrentItem(adapter.previousPage());
			}
		});
		final ImageButton nextButton = (ImageButton) view
				.findViewById(R.id.button_next);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// nextPage stops at the last group; with 3 groups, a click on page 2 stays at 2.
				pager.setCurrentItem(adapter.nextPage());
			}
		});
		ImageButton closeButton = (ImageButton) view
				.findViewById(R.id.button_function2);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setImageResource(R.drawable.ic_close);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		ImageButton shareButton = (ImageButton) view
				.findViewById(R.id.button_function1);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setImageResource(R.drawable.ic_share_32px);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
				dismissAction.run();
			}
		});
		pager.setAdapter(adapter);
		// ViewPager raises any limit below 1 to its default of 1.
		pager.setOffscreenPageLimit(0);
		ViewPager.OnPageChangeListener pageListener = new ImageButtonPageListener(getContext(),
				adapter, prevButton, nextButton) {
			@Override
			public void onPageSelected(int position) {
				// The super call updates the previous and next buttons. The page is then recorded
				// in the adapter and its graph is loaded.
				super.onPageSelected(position);
				adapter.setCurrentPage(position);
				adapter.initPage(position);
			}
		};
		pager.addOnPageChangeListener(pageListener);
		// ViewPager does not report the page shown first, so page 0 is selected by hand to load
		// its graph and set the buttons.
		pageListener.onPageSelected(0);
		return view;
	}

	public void setDismissAction(Runnable dismissAction) {
		this.dismissAction = dismissAction;
	}
	
	public void setData(GraphSeriesData data) {
		this.data = data;
	}

	public void setTitle(String str) {
		title = str;
	}

}

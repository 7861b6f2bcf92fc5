/*
 * Alert-style dialog with a title, message, icon, up to three buttons and an optional checkbox
 * list. It is built from dialog_alert in onCreate. Setters store their values in fields, and
 * onCreate copies them into the views. setMessage and setIcon also update the views once they
 * exist. setTitleText and setItems take effect only if called before onCreate. The buttons are
 * found in onCreate, so setButton has no effect before then. Subclasses may fill contentFrame
 * after calling super.onCreate.
 */
package de.bririfen.flumos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bririfen.flumos.R;

/** A dialog that shows a text with optional icon left. */
public class MessageDialog extends Dialog {

	/**
	 * Null until onCreate; subclasses add their own views here.
	 */
	protected FrameLayout contentFrame;
	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;
	private CharSequence title;
	private CharSequence message;
	private int iconResId = R.drawable.ic_warning_black_32px;
	private TextView messageView;
	private ImageView iconView;

	public MessageDialog(Context context) {
		super(context);
		// Android requires feature requests before content is set, so the untitled window is
		// requested in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setIcon(int resId) {
		iconResId = resId;
		if (iconView != null) {
			iconView.setImageResource(iconResId);
		}
	}

	/**
	 * Resolves the message and title ids to strings through the context; the icon id is stored as
	 * is.
	 */
	public void configure(int messageId, int iconRes, int titleId) {
		setMessage(getContext().getString(messageId));
		setIcon(iconRes);
		setTitleText(getContext().getString(titleId));
	}

	/** Shows and sets up one of the buttons, similar to Android dialogs. */
	public void setButton(int which, CharSequence text,
			View.OnClickListener listener) {
		// The buttons are null before onCreate, and an unknown which value matches no case. In
		// both cases b stays null and the call does nothing.
		Button b = null;
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			b = positiveButton;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			b = negativeButton;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			b = neutralButton;
			break;
		}
		if (b == null) {
			return;
		}
		// Shown here because onCreate hides all three buttons.
		b.setVisibility(View.VISIBLE);
		b.setText(text);
		b.setOnClickListener(listener);
	}

	/**
	 * Before onCreate only the field is set, and onCreate shows it. Setting null empties the text
	 * but never hides a view that is already visible.
	 */
	public void setMessage(CharSequence text) {
		message = text;
		if (messageView != null) {
			messageView.setText(message);
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setPositiveButton(CharSequence text,
			View.OnClickListener listener) {
		setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(CharSequence text,
			View.OnClickListener listener) {
		setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
	}

	/**
	 * Read only in onCreate, so calling this later does not change the title on screen.
	 */
	public void setTitleText(String title) {
		this.title = title;
	}

	public void configure(String message, int iconId, String title) {
		setMessage(message);
		setIcon(iconId);
		setTitleText(title);
	}

	/**
	 * One flag per entry of items, at the same index, written by each checkbox's listener.
	 */
	private boolean[] checked;

	private String[] items;

	/**
	 * items must not be null. Each call replaces checked with a new all-false array.
	 */
	public void setItems(String[] items) {
		this.items = items;
		checked = new boolean[items.length];
	}

	public boolean[] getChecked() {
		// This is the array the listeners keep writing to, so it reflects later changes.
		return checked;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_alert, null);
		setContentView(view);

		contentFrame = (FrameLayout) view.findViewById(android.R.id.custom);

		// Add checkbox items to the content frame
		if (items != null && items.length > 0) {
			// The list is built only for a non-empty items array; otherwise the content frame is
			// left as the layout defines it.
			LinearLayout layout = new LinearLayout(getContext());
			layout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			final float scale = getContext().getResources()
					.getDisplayMetrics().density;
			// Converts 8 dp to pixels; at a density of 2.0 this gives 16 px on each side.
			int padding = (int) (8 * scale);
			layout.setPadding(padding, padding, padding, padding);
			layout.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < items.length; i++) {
				CheckBox box = (CheckBox) inflater.inflate(
						R.layout.element_checkbox_big, layout, false);
				box.setText(items[i]);
				// getDimension already returns pixels, so the size is applied in the pixel unit.
				box.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
						.getResources().getDimension(
								R.dimen.text_size_checkbox_big));
				// The array order is left, top, right, bottom. The box's right drawable is moved
				// to the left and the other sides are cleared.
				final Drawable[] drawables = box.getCompoundDrawables();
				final Drawable right = drawables[2];
				box.setCompoundDrawables(right, null, null, null);
				box.setCompoundDrawablePadding(getContext().getResources()
						.getDimensionPixelSize(R.dimen.checkbox_textmargin_big));
				// Final copy of the loop index, captured by the listener.
				final int position = i;
				box.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checked[position] = isChecked;
					}
				});
				layout.addView(box);
			}
			contentFrame.addView(layout);
			contentFrame.setVisibility(View.VISIBLE);
		}
		TextView titleView = (TextView) view.findViewById(R.id.alertTitle);
		titleView.setText(title);

		// By id, button1 is negative, button2 neutral and button3 positive.
		negativeButton = (Button) view.findViewById(R.id.button1);
		neutralButton = (Button) view.findViewById(R.id.button2);
		positiveButton = (Button) view.findViewById(R.id.button3);
		// All three start hidden; setButton shows the ones that are used.
		negativeButton.setVisibility(View.GONE);
		neutralButton.setVisibility(View.GONE);
		positiveButton.setVisibility(View.GONE);

		messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(message);
		// The message view becomes visible only when there is a message.
		if (message != null) {
			messageView.setVisibility(View.VISIBLE);
		}
		iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setImageResource(iconResId);
	}

	/**
	 * Preset with the info icon and the info string as title.
	 */
	public void setInfoMessage(String message) {
		setMessage(message);
		setIcon(R.drawable.ic_info_32px);
		setTitleText(getContext().getString(R.string.info));
	}
}

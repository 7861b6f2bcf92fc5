/*
 * Lets the user edit a LogKey as a name plus an address split into four pickers, each limited to
 * 0..255. setAddress and setDialogTitle only store values; onCreateView builds the widgets and
 * copies those values into them. On accept the dialog closes, readAddress rebuilds a LogKey from
 * the widgets, and the result goes to the registered listener. Cancel only closes the dialog.
 * Because the widget fields are assigned in onCreateView, readAddress works only after the view
 * has been created.
 */
package de.bririfen.flumos.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.bririfen.flumos.R;
import de.bririfen.flumos.logdb.LogKey;
import de.bririfen.flumos.ui.picker.NumberPicker;

/**
 * AddressDialogFragment shows a dialog with a name field and four number
 * pickers. Call setAcceptListener to get an address (callback onAccept), when
 * user presses the accept button.
 */
public class AddressDialogFragment extends DialogFragment {

	public static interface OnAcceptListener {
		public void onAccept(LogKey address);
	};

	/**
	 * Used when setAddress is never called or gets null. Its address must split into four decimal
	 * parts, because onCreateView parses each part.
	 */
	private final LogKey defaultAddress = new LogKey("CSI-C-11", "192.168.0.30");

	private TextView titleView;

	private EditText nameEdit;

	private NumberPicker firstOctetPicker;

	private NumberPicker secondOctetPicker;

	private NumberPicker thirdOctetPicker;

	private NumberPicker fourthOctetPicker;

	/**
	 * Never null: the constructor sets the default and setAddress ignores null. It is read only in
	 * onCreateView, so a change after that does not reach the widgets.
	 */
	private LogKey address;

	private String title;

	public AddressDialogFragment() {
		address = defaultAddress;
	}

	public LogKey readAddress() {
		String name = nameEdit.getText().toString();
		if (name.isEmpty()) {
			name = "Default";
		}
		String ip = firstOctetPicker.getValue() + "."
				+ secondOctetPicker.getValue() + "."
				+ thirdOctetPicker.getValue() + "."
				+ fourthOctetPicker.getValue();
		return new LogKey(name, ip);
	}

	/**
	 * A null argument keeps the current address. It only shows up in the widgets if this is called
	 * before onCreateView.
	 */
	public void setAddress(LogKey address) {
		if (address != null) {
			this.address = address;
		}
	}

	/**
	 * May stay null; accept then only closes the dialog.
	 */
	private OnAcceptListener acceptListener;

	public void setAcceptListener(OnAcceptListener listener) {
		this.acceptListener = listener;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// Inflate with a context that carries the number picker style.
		Context pickerContext = new ContextThemeWrapper(
				getActivity(), R.style.numberPickerStyle);
		// The cloned inflater carries the picker style theme, so the layout's pickers inflate with
		// that style.
		inflater = inflater.cloneInContext(pickerContext);
		// Android requires window features to be requested before content is added, so this must
		// come before inflate.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater
				.inflate(R.layout.dialog_address, parent);

		titleView = (TextView) view.findViewById(R.id.textViewTitle);
		titleView.setText(title);

		nameEdit = (EditText) view.findViewById(R.id.name_edit);

		// 1st octet
		firstOctetPicker = (NumberPicker) view.findViewById(R.id.numberPicker1);
		// Limits the picker to 0..255, the range of one octet; the other three pickers are set up
		// the same way.
		firstOctetPicker.setMaxValue(255);
		firstOctetPicker.setMinValue(0);
		firstOctetPicker.setFocusable(true);
		firstOctetPicker.setFocusableInTouchMode(true);

		// 2nd octet
		secondOctetPicker = (NumberPicker) view
				.findViewById(R.id.numberPicker2);
		secondOctetPicker.setMaxValue(255);
		secondOctetPicker.setMinValue(0);
		secondOctetPicker.setFocusable(true);
		secondOctetPicker.setFocusableInTouchMode(true);

		// 3rd octet
		thirdOctetPicker = (NumberPicker) view.findViewById(R.id.numberPicker3);
		thirdOctetPicker.setMaxValue(255);
		thirdOctetPicker.setMinValue(0);
		thirdOctetPicker.setFocusable(true);
		thirdOctetPicker.setFocusableInTouchMode(true);

		// 4th octet
		fourthOctetPicker = (NumberPicker) view
				.findViewById(R.id.numberPicker4);
		fourthOctetPicker.setMaxValue(255);
		fourthOctetPicker.setMinValue(0);
		fourthOctetPicker.setFocusable(true);
		fourthOctetPicker.setFocusableInTouchMode(true);

		// Fill pickers with the parts of the current address.
		String[] bytes = address.addressParts();
		// addressParts must yield at least four decimal strings. Anything else makes parseInt or
		// the array index throw here.
		firstOctetPicker.setValue(Integer.parseInt(bytes[0]));
		secondOctetPicker.setValue(Integer.parseInt(bytes[1]));
		thirdOctetPicker.setValue(Integer.parseInt(bytes[2]));
		fourthOctetPicker.setValue(Integer.parseInt(bytes[3]));
		// The name is filled in after the four octets.
		nameEdit.setText(address.getName());

		ImageButton editAcceptBtn = (ImageButton) view
				.findViewById(R.id.button_accept);
		editAcceptBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissing first is harmless: readAddress reads through widget references that
				// are still held in fields.
				getDialog().dismiss();
				// Without a listener, nothing is read or delivered.
				if (acceptListener != null) {
					LogKey key = readAddress();
					Log.d("Fragment", "onClick: accept " + key.toString());
					acceptListener.onAccept(key);
				}
			}
		});
		ImageButton editCancelBtn = (ImageButton) view
				.findViewById(R.id.button_cancel);
		editCancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel discards any edits and never calls the listener.
				getDialog().dismiss();
			}
		});

		return view;
	}
}

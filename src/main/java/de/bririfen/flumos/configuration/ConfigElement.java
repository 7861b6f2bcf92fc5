/*
 * Holds one configuration entry's wire values (text id, type, info), its display state, its raw
 * data bytes and its tree links, and builds its Android view. create picks the subclass for each
 * ElementType and then stamps the shared fields. inflate calls the overridable buildView and hides
 * the result when the element is hidden. The configuration manager's sorting fills in the children
 * and the flash-mask link, and getTotalSize adds their sizes into the byte count used when slicing
 * and saving data.
 */
package de.bririfen.flumos.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bririfen.flumos.element.CheckBoxElement;
import de.bririfen.flumos.element.DateTimeElement;
import de.bririfen.flumos.element.DividerElement;
import de.bririfen.flumos.element.EmptyElement;
import de.bririfen.flumos.element.LabelElement;
import de.bririfen.flumos.element.LinkElement;
import de.bririfen.flumos.element.NumberInputElement;
import de.bririfen.flumos.element.ReservedSpaceElement;
import de.bririfen.flumos.element.SpinnerElement;
import de.bririfen.flumos.element.TextInputElement;

import java.util.ArrayList;

/**
 * Datenhaltender Container, wird zur Anzeige inflated
 */
public class ConfigElement {

	/**
	 * Flash mask linked to this element. Its size counts toward getTotalSize, and on save its data
	 * is written ahead of this element's data.
	 */
	private ConfigElement flashMaskParent;
	private ElementType type = ElementType.ListItem;
	private int info;
	private boolean hidden;
	private boolean readOnly;
	private int textId;
	private String text = "unknown";
	private ArrayList<ConfigElement> children = new ArrayList<>();
	/**
	 * Raw value bytes, empty until set. setData stores the given array itself and getData returns
	 * it, so callers share one array.
	 */
	protected byte[] data = new byte[0];

	/**
	 * Signed and unsigned integer edits share NumberInputElement, told apart by its second
	 * argument, with info passed through. Password reuses TextInputElement with true, and a
	 * ListItem renders as a plain label.
	 */
	public static ConfigElement create(int textId, ElementType type, int info) {
		ConfigElement result = null;

		switch (type) {

			case Label:
				result = new LabelElement();
				break;
			case Link:
				result = new LinkElement(false);
				break;
			case Divider:
				result = new DividerElement();
				break;
			case StringEdit:
				result = new TextInputElement(false);
				break;
			case Password:
				result = new TextInputElement(true);
				break;
			case Int8Edit:
			case Int16Edit:
			case Int32Edit:
				result = new NumberInputElement(info, true);
				break;
			case Uint8Edit:
			case Uint16Edit:
			case Uint32Edit:
				result = new NumberInputElement(info, false);
				break;
			case DateEdit:
				result = new DateTimeElement(true);
				break;
			case TimeEdit:
				result = new DateTimeElement(false);
				break;
			case CheckBox:
				result = new CheckBoxElement();
				break;
			case List:
				result = new SpinnerElement();
				break;
			case ListItem:
				result = new LabelElement();
				break;
			case Send:
				result = new LinkElement(true);
				break;
			case Timer:
				result = new EmptyElement();
				break;
			case FlashMask:
				result = new ReservedSpaceElement();
				break;
		}
		// Set after construction so each subclass carries the wire values; this replaces the
		// ListItem default type.
		result.textId = textId;
		result.type = type;
		result.info = info;
		return result;
	}

	/**
	 * Hidden elements still get a view, set to GONE so it takes no layout space.
	 */
	public View inflate(Context context, LayoutInflater inflater, ViewGroup parent) {
		View view = buildView(context, inflater, parent);
		if (isHidden())
			view.setVisibility(View.GONE);
		return view;
	}

	public ArrayList<ConfigElement> getChildren() {
		return children;
	}

	public void setInfo(int info) {
		this.info = info;
	}

	public void addChild(ConfigElement child) {
		children.add(child);
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setData(byte[] newData) {
		data = newData;
	}

	/**
	 * Overriding this replaces the empty placeholder view with the element's widget.
	 */
	protected View buildView(Context context, LayoutInflater inflater, ViewGroup parent) {
		return new View(context);
	}

	public void setFlashMaskParent(ConfigElement parent) {
		this.flashMaskParent = parent;
	}

	public ConfigElement getFlashMaskParent() {
		return flashMaskParent;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public byte[] getData() {
		return data;
	}

	public int getInfo() {
		return info;
	}

	/**
	 * Without overrides the size is zero, and a linked flash mask's total and each child's total
	 * are added, so a List's size includes its items. Example: two children of 2 bytes each plus a
	 * 4-byte mask give 8.
	 */
	public int getTotalSize() {
		int size = 0;
		if (flashMaskParent != null) {
			size += flashMaskParent.getTotalSize();
		}

		for (ConfigElement element : children) {
			size += element.getTotalSize();
		}

		return size;
	}

	public String getText() {
		return text;
	}

	public int getTextId() {
		return textId;
	}

	public ElementType getType() {
		return type;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Prints to standard output and recurses into children between marker lines, so the nesting
	 * can be read off the log.
	 */
	public void dump() {
		System.out.println("---------------------------------");
		System.out.println("Type: " + type);
		System.out.println("TextId: " + textId);
		System.out.println("Text: " + text);
		System.out.println("Info: " + info);
		System.out.println(readOnly ? "Read Only" : "Editable");
		System.out.println(hidden ? "Hidden" : "Visible");
		System.out.println("Flashmask: " + (flashMaskParent == null ? "NO" : "YES"));

		if (!children.isEmpty()) {
			System.out.println("############# CHILDREN START ##############");
			for (ConfigElement child : children) {
				child.dump();
			}
			System.out.println("############# CHILDREN END ##############");
		}
	}

}

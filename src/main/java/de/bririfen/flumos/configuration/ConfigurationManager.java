/*
 * Drives a request/reply exchange with the connected device that loads one configuration section
 * into a shared element list and writes it back. requestDialogSection pauses measurements and asks
 * for the elements list. Each reply handler then requests the next step: each element's text in
 * turn, then the hide/read-only options, then the data only if something is editable. The last
 * step sorts the list into a tree and resumes measurements. The handlers share sectionId,
 * elementIndex and awaitingErrorText, so replies must arrive in that order for one section at a
 * time; after saveElements, a zero status reloads the section.
 */
package de.bririfen.flumos.configuration;

import android.util.Log;

import de.bririfen.flumos.BririfenApplication;
import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.ProtocolFrame;
import de.bririfen.flumos.file.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

public enum ConfigurationManager {
    INSTANCE;

    /**
     * Notified in registration order; a listener added twice is called twice.
     */
    private ArrayList<ConfigurationListener> listeners = new ArrayList<>();
    /**
     * Section being loaded. requestDialogSection sets it after reset, and buildSaveData writes it
     * as the first byte.
     */
    private byte sectionId = 0;
    private ArrayList<ConfigElement> elements = new ArrayList<>();
    /**
     * Position in the text chain, naming which element the next text reply belongs to; it returns
     * to 0 once all texts are in.
     */
    private int elementIndex = 0;
    /**
     * Used without a null check by requestDialogSection, pause/resume and the save status handler,
     * so it must be set before any of them runs.
     */
    public MainActivity activity;
    private boolean awaitingErrorText = false;
    /**
     * Section to reload after a successful save, as stored by saveElements.
     */
    private byte pendingSaveSection = 0;

    /**
     * Applies this byte's bits to every element from byteIndex*8 to the end of the list, using bit
     * i%8 for element i, so a later byte overwrites from its own start onward. Example with 10
     * elements: byte 0 sets elements 0-9 from bits 0-7 then 0-1, and byte 1 then re-sets elements
     * 8 and 9 from its bits 0 and 1.
     */
    private void parseHideBytes(byte b, int byteIndex) {
        System.out.println("parseHideBytes(" + byteIndex + ")");
        boolean[] bits = unpackBits(b);
        for (int i = byteIndex * 8; i < elements.size(); ++i) {
            elements.get(i).setHidden(bits[i % 8]);
        }
    }

    private void requestElementText(int textId, boolean errorText) {
        // Set before the request, because the reply comes back through onElementTextReceived, which
        // uses this flag to decide how to handle it.
        awaitingErrorText = errorText;
        try {
            BririfenApplication.connection.getElementText(textId, 1, false, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyError(String error) {
        for (ConfigurationListener l : listeners) {
            l.onError(error);
        }
    }

    /**
     * Spreads the read-only flags the same way parseHideBytes spreads the hide flags.
     */
    private void parseReadOnlyBytes(byte b, int byteIndex) {
        System.out.println("parseReadOnlyBytes(" + byteIndex + ")");
        boolean[] bits = unpackBits(b);
        for (int i = byteIndex * 8; i < elements.size(); ++i) {
            elements.get(i).setReadOnly(bits[i % 8]);
        }
    }

    /**
     * Layout: sectionId, then each element's data in list order, a linked flash mask's bytes
     * ahead of its element's own, as the data list is read. No element's data may be longer
     * than its getTotalSize(), or put() overflows the buffer. Shorter data leaves zero bytes at
     * the end.
     */
    private byte[] buildSaveData() {
        // One byte for sectionId plus each element's total size. Example: sizes 4 and 2 give 7
        // bytes.
        int capacity = 1;
        for (ConfigElement element : elements) {
            capacity += element.getTotalSize();
        }
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(sectionId);
        for (ConfigElement element : elements) {
            if (element.getFlashMaskParent() != null) {
                buffer.put(element.getFlashMaskParent().getData());
            }
            buffer.put(element.getData());
        }
        return buffer.array();
    }

    /**
     * result[i] holds bit i: each pass copies the top bit into the highest unfilled slot, then
     * shifts left. Example: 0x05 sets result[0] and result[2].
     */
    private boolean[] unpackBits(byte b) {
        boolean[] result = new boolean[8];
        for (int i = 8; --i >= 0; ) {
            result[i] = (b & 0x80) != 0;
            b = (byte) (b << 1);
        }
        return result;
    }

    private void notifyDataSent() {
        for (ConfigurationListener l : listeners) {
            l.onDataSent();
        }
    }

    private void resumeMeasurements() {
        activity.resumeMeasureTask();
        Log.d("HSIConfigurationManager",
                "***** resumeGetStateAndMeasures *****");
        // Sorting runs just before listeners hear onResumed, so they see list items and divider
        // children nested and flash masks gone from the top level.
        sortElements();
        dumpElements();
        for (ConfigurationListener l : listeners) {
            l.onResumed();
        }
    }

    private void pauseMeasurements() {
        activity.pauseMeasureTask();
        Log.d("HSIConfigurationManager",
                "***** pauseGetStateAndMeasures *****");
        for (ConfigurationListener l : listeners) {
            l.onPaused();
        }
    }

    private void applyElementData(ProtocolFrame frame) {
        // A null frame does nothing, not even resume measurements.
        if (frame != null) {
            byte payload[] = frame.getPayload();
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Slices the payload in list order, giving each element getTotalSize() bytes. Example:
            // a 5-byte payload with sizes 2 and 4 fills the first element and stops at the second,
            // since 4 exceeds the 3 bytes left.
            for (ConfigElement element : elements) {
                int totalSize = element.getTotalSize();
                // The element that no longer fits, and every element after it, keeps its previous
                // data.
                if (totalSize > buffer.remaining()) {
                    break;
                }
                // Zero-size elements take no bytes and keep their data.
                if (totalSize > 0) {
                    byte data[] = new byte[totalSize];
                    buffer.get(data, 0, totalSize);
                    element.setData(data);
                }
            }
            resumeMeasurements();
        }
    }

    private void dumpElements() {
        for (ConfigElement element : elements) {
            element.dump();
        }
    }

    private void loadElementsList(ProtocolFrame frame) {
        byte payload[] = frame.getPayload();
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The payload holds 4-byte records: a little-endian short text id, a type byte (the
        // ElementType ordinal) and an info byte. Trailing bytes short of a full record are
        // ignored.
        for (int i = 0; i < payload.length / 4; ++i) {
            // Both reads are signed, so a text id of 0xFFFF becomes -1 and an info byte above 127
            // becomes negative.
            int textId = buffer.getShort();
            byte typeAsByte = buffer.get();
            int info = buffer.get();
            ElementType[] types = ElementType.values();
            // An unknown type byte drops only its own record; the following records still load.
            if (typeAsByte < 0 || typeAsByte >= types.length) {
                continue;
            }
            ElementType type = types[typeAsByte];
            elements.add(ConfigElement.create(textId, type, info));
        }
        if (elements.size() != 0 && elementIndex < elements.size()) {
            // Starts the text chain; onElementTextReceived requests each following text and then the
            // options list.
            requestElementText(elements.get(elementIndex).getTextId(), false);
        } else {
            // Nothing to name or show: measuring resumes at once, as for a section without inputs.
            resumeMeasurements();
        }
    }

    private void requestDataList() {
        try {
            BririfenApplication.connection.getDataList(sectionId, false, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadOptionsList(ProtocolFrame frame) {
        byte payload[] = frame.getPayload();
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The first half of the payload holds hide bytes and the second half read-only bytes, each
        // half indexed from 0. Example: 5 bytes give n=2, so bytes 0-1 are hide bytes 0-1 and
        // bytes 2-4 are read-only bytes 0-2.
        int n = payload.length / 2;
        int index = 0;
        for (int i = 0; i < payload.length; ++i) {

            if (i < n) {
                byte hideByte = buffer.get();
                parseHideBytes(hideByte, index);
            } else {
                if (i == n) {
                    index = 0;
                }
                byte readonlyByte = buffer.get();
                parseReadOnlyBytes(readonlyByte, index);
            }
            ++index;
        }
        // Uses the same test as requestOptionsList's last-message flag, so data is requested
        // exactly when that flag was false.
        if (hasEditableElements()) {
            requestDataList();
        } else {
            resumeMeasurements();
        }
    }

    private void requestElementsList() {
        try {
            Log.d("HSIConfigurationManager", "requestElementsList");
            BririfenApplication.connection.getElementsList(sectionId, true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestOptionsList() {
        try {
            Log.d("HSIConfigurationManager", "requestOptionsList");
            // True when no data list will be requested afterwards, which loadOptionsList decides
            // with the same test.
            boolean lastMessage = !hasEditableElements();
            BririfenApplication.connection.getOptionsList(sectionId, false, lastMessage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the flat, unsorted list. A FlashMask counts as editable, while Label, Link, Divider,
     * ListItem, Send and Timer do not.
     */
    private boolean hasEditableElements() {
        ArrayList<ElementType> types = new ArrayList<>();
        for (ConfigElement element : elements) {
            types.add(element.getType());
        }
        return types.contains(ElementType.StringEdit) || types.contains(ElementType.Password)
                || types.contains(ElementType.Int8Edit) || types.contains(ElementType.Int16Edit)
                || types.contains(ElementType.Int32Edit) || types.contains(ElementType.Uint8Edit)
                || types.contains(ElementType.Uint16Edit) || types.contains(ElementType.Uint32Edit)
                || types.contains(ElementType.DateEdit) || types.contains(ElementType.TimeEdit)
                || types.contains(ElementType.CheckBox) || types.contains(ElementType.List)
                || types.contains(ElementType.FlashMask);
    }

    /*
     * Moves list items and divider children into their parent and links elements to a preceding
     * flash mask. An element that does not fit its parent drops the current parent.
     */
    private void sortElements() {
        // Elements moved under a parent, and every flash mask, are collected here and removed
        // after the loop, because removing during iteration would break the iterator.
        ArrayList<ConfigElement> marks = new ArrayList<>();
        Iterator<ConfigElement> iterator = elements.iterator();
        ElementType type = null;
        // parentInfo is the child limit of the current List or Divider (its info), and childCount
        // is how many children it has taken so far.
        int parentInfo = 0;
        ConfigElement parent = null;
        int childCount = 0;
        while (iterator.hasNext()) {
            ConfigElement current = iterator.next();
            type = current.getType();
            switch (type) {
                case ListItem:
                    // Example: a List with info 2 followed by three ListItems takes the first two;
                    // the third clears the parent and stays top-level.
                    if (parent != null && parent.getType() == ElementType.List && childCount < parentInfo) {
                        Log.d("Manager", "sortElements: addListitem");
                        parent.addChild(current);
                        ++childCount;
                        marks.add(current);
                    } else {
                        parent = null;
                    }
                    break;
                case StringEdit:
                case Password:
                case Int8Edit:
                case Int16Edit:
                case Int32Edit:
                case Uint8Edit:
                case Uint16Edit:
                case Uint32Edit:
                case DateEdit:
                case TimeEdit:
                case CheckBox:
                case Label:
                case Timer:
                    // An input, label or timer right after a flash mask is linked to the mask
                    // rather than nested, and the mask stops being a parent. Any other kind after
                    // a mask clears or replaces the parent, leaving the mask removed and unlinked.
                    if (parent != null && parent.getType() == ElementType.FlashMask) {
                        current.setFlashMaskParent(parent);
                        parent = null;
                    } else if (parent != null && parent.getType() == ElementType.Divider && childCount < parentInfo) {
                        parent.addChild(current);
                        ++childCount;
                        marks.add(current);
                    } else {
                        parent = null;
                    }
                    break;
                case Link:
                case Send:
                    if (parent != null && parent.getType() == ElementType.Divider && childCount < parentInfo) {
                        parent.addChild(current);
                        ++childCount;
                        marks.add(current);
                    } else {
                        parent = null;
                    }
                    break;
                case FlashMask:
                    // Flash masks never stay in the top-level list; they survive only as a linked
                    // element's flashMaskParent.
                    marks.add(current);
                    parent = current;
                    parentInfo = 0;
                    childCount = 0;
                    break;
                case List:
                case Divider:
                    // List and Divider stay top-level and start a new parent whose info is the
                    // number of following elements it may take. A List takes only ListItems, while
                    // a Divider takes inputs, labels, timers, links and sends.
                    parent = current;
                    parentInfo = current.getInfo();
                    childCount = 0;
                    break;
            }
        }
        elements.removeAll(marks);
    }

    public void reset() {
        // Leaves listeners, awaitingErrorText and pendingSaveSection untouched.
        sectionId = 0;
        elements.clear();
        elementIndex = 0;
    }

    public void requestDialogSection(byte sectionId) {
        // Nothing changes when sendCommand returns false; the caller must ask again later.
        boolean sent = activity.sendCommand(sectionId);
        if (sent) {
            Log.d("HSIConfigurationManager", "requestDialogSection sectionId= " + sectionId);
            // reset runs first because it zeroes sectionId.
            reset();
            this.sectionId = sectionId;
            pauseMeasurements();
            requestElementsList();
        }
        else {
            Log.d("HSIConfigurationManager", "requestDialogSection: waiting for AsyncTask...");
        }
    }


    public void onDataListReceived(ProtocolFrame frame) {
        Log.d("HSIConfigurationManager", "dataListReceived" + FileUtils.bytesToDecimal(frame.getPayload()));
        this.applyElementData(frame);
    }

    public void addListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public ArrayList<ConfigElement> getElements() {
        return elements;
    }

    public void saveElements(byte sectionId) {
        // The reply arrives through onSaveStatusReceived, which reloads this section on success.
        pendingSaveSection = sectionId;
        try {
            Log.d("HSIConfigurationManager", "saveElements");
            BririfenApplication.connection.setDataList(this.buildSaveData(), true, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * Receives each element's text, or an error text if one was requested.
     */
    public void onElementTextReceived(ProtocolFrame frame) {
        String messageText = FileUtils.bytesToCString(frame.getPayload());
        if (!awaitingErrorText) {
            // Guards against more text replies than there are elements.
            if (elementIndex < elements.size()) {
                elements.get(elementIndex).setText(messageText);
            }
            ++elementIndex;
            if (elements.size() != 0 && elementIndex < elements.size()) {
                requestElementText(elements.get(elementIndex).getTextId(), false);
            }
            else {
                // All texts are in, so the index returns to 0 and the options list is requested
                // next.
                elementIndex = 0;
                requestOptionsList();
            }
        } else {
            // An error text does not advance the chain; the flag is cleared after listeners are
            // told.
            Log.d("HSIConfigurationManager", "Error: isRequestingErrorText");
            notifyError(messageText);
            awaitingErrorText = false;
        }
    }

    public void onElementsListReceived(ProtocolFrame frame) {
        // An empty list arrives as a frame without a payload.
        if (frame.getPayload() == null) {
            frame.setPayload(new byte[0]);
        }
        Log.d("HSIConfigurationManager", "elementsListReceived " + FileUtils.bytesToDecimal(frame.getPayload()));
        this.loadElementsList(frame);
    }

    public void onOptionsListReceived(ProtocolFrame frame) {
        Log.d("HSIConfigurationManager", "optionsListReceived" + FileUtils.bytesToDecimal(frame.getPayload()));
        this.loadOptionsList(frame);
    }

    public void onSaveStatusReceived(ProtocolFrame frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte statusCode = buffer.get();
        Log.d("HSIConfigurationManager", "setDataList, statusCode=" + statusCode);
        if (statusCode == 0) {
            // Success notifies listeners, then reloads the section stored by saveElements, so the
            // displayed values are read back from the device.
            notifyDataSent();
            requestDialogSection(pendingSaveSection);
        } else if (statusCode == 0x54) {
            activity.showDisconnected(activity.getString(R.string.msg_device_restarting));
        } else {
            // Any other code reaches listeners as its signed decimal value.
            notifyError("StatusCode: " + statusCode);
        }
    }
}

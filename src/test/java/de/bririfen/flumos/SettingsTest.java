/*
 * Drives the settings tab of MainActivity against a SensorStub. A section is read from the sensor
 * and built into rows of label and input, and links load other sections. Edits are checked against
 * ranges, and Save writes the section back as bytes that the tests read from the stub.
 * openSettings connects, waits for the graph page, presses the fifth navigation button and waits
 * for section 0's Mode row, so every test starts there. Views are found by their visible label
 * text, and field takes the view right after a label in its row.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sensorstub.SensorStub;

/** The settings tab: the stand-in's sections loaded, navigated, edited, saved and the save answers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SensorStub stub = new SensorStub();
    /**
     * Kept so the tear-down can undo openSettings, since TimeZone.setDefault affects the whole JVM
     * and later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;
    private ViewGroup page;

    @Before
    public void openSettings() throws Exception {
        // UTC makes the shown date and time, and the epoch seconds saved from them, independent of
        // the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = AppDriver.connectWlan(stub);
        // The user waits for the graph page the app opens once measuring has started.
        AppDriver.waitFor("graph page", 10000, () -> AppDriver.text(activity, R.id.textViewTitle)
                .equals(activity.getString(R.string.device_graph_screen)));
        ((ViewGroup) activity.findViewById(R.id.navigation_buttonbar_container)).getChildAt(4).performClick();
        // The settings page is the container shown after pressing the navigation bar's fifth
        // button, index 4.
        page = activity.findViewById(R.id.device_settings_dialog_container);
        // Seeing the loading text first shows that the request went out; the Mode row then marks
        // section 0 as loaded.
        AppDriver.waitFor("wait view", 5000, () -> find(page, activity.getString(R.string.loading_section)) != null);
        waitShown("Mode");
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
        AppDriver.endApp();
        TimeZone.setDefault(zone);
    }

    @Test
    public void loadShowsSectionZeroWithTheSensorsValues() {
        assertEquals(activity.getString(R.string.device_settings_screen), AppDriver.text(activity, R.id.textViewTitle));
        // Each label must be visible, not merely present in the tree.
        for (String label : new String[]{"Sensor settings", "General", "Kept by the sensor", "Label style 3",
                "Check the filter", "More settings", "Save"}) {
            assertTrue(label, find(page, label).isShown());
        }
        assertEquals("FCU-01", value("Device name"));
        assertEquals("secret", value("Password"));
        assertEquals("-5", value("Offset"));
        assertEquals("21.5", value("Temperature limit"));
        assertEquals("500", value("Interval"));
        assertEquals("123.456", value("Volume"));
        assertEquals("14.11.2023", value("Date"));
        assertEquals("23:13:00", value("Time"));
        // A checkbox row holds the box as its first child, with the label after it, so the box is
        // reached through the label's parent.
        assertTrue(((CheckBox) ((ViewGroup) find(page, "Logging on").getParent()).getChildAt(0)).isChecked());
        Spinner mode = (Spinner) field("Mode");
        // Mode offers three entries, and position 1 is Auto.
        assertEquals(1, mode.getSelectedItemPosition());
        assertEquals("Auto", ((TextView) mode.getSelectedView()).getText().toString());
        assertEquals(3, mode.getCount());
        // Read-only: shown but not an input; hidden: not shown.
        assertEquals("-123.45", value("Calibration"));
        // A read-only value is shown as text but is not an EditText.
        assertFalse(field("Calibration") instanceof EditText);
        assertFalse(find(page, "Hysteresis").isShown());
    }

    @Test
    public void linkLoadsTheSectionItNames() throws Exception {
        // Pressing a link label loads the section it names and replaces the current rows, so Mode
        // is gone.
        find(page, "More settings").performClick();
        waitShown("Alarm");
        assertNull(find(page, "Mode"));
        assertEquals("60", value("Log interval"));
        assertFalse(((CheckBox) ((ViewGroup) find(page, "Alarm").getParent()).getChildAt(0)).isChecked());
        // Back returns to section 0, again replacing the rows.
        find(page, "Back").performClick();
        waitShown("Mode");
        assertNull(find(page, "Alarm"));
    }

    @Test
    public void editedSectionIsSavedOnTheSensorAndLoadedAgain() throws Exception {
        ((TextView) field("Device name")).setText("Pump-7");
        ((TextView) field("Temperature limit")).setText("-12.5");
        ((TextView) field("Offset")).setText("200");
        // 200 lies outside -128..127, so a toast names that range and the field is set at once to
        // the upper limit, 127.
        assertEquals(activity.getString(R.string.invalid_value_interval, -128, 127), ShadowToast.getTextOfLatestToast());
        assertEquals("127", value("Offset"));
        ((TextView) field("Volume")).setText("5000000");
        // The limit 4294967.295 is 4294967295 thousandths, the largest unsigned 32-bit value, and
        // 5000000 is clamped to it.
        assertEquals(activity.getString(R.string.invalid_value_interval_float, 0.0, 4294967.295),
                ShadowToast.getTextOfLatestToast());
        assertEquals("4294967.295", value("Volume"));
        ((TextView) field("Volume")).setText("3000000");
        ((ViewGroup) find(page, "Logging on").getParent()).getChildAt(0).performClick();
        ((Spinner) field("Mode")).setSelection(2);
        // updateDate takes a zero-based month, so 5 is June, giving 30.06.2025; the picker is
        // confirmed through button3.
        field("Date").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pick_date), ((TextView) picker.findViewById(R.id.alertTitle)).getText());
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 5, 30);
        picker.findViewById(R.id.button3).performClick();
        assertEquals("30.06.2025", value("Date"));

        // Kept so the later wait can tell the rebuilt rows from the ones still on screen.
        View typedVolume = field("Volume");
        find(page, "Save").performClick();
        // Saving is asynchronous; the first byte turning 'P' shows the new name has reached the
        // stub.
        AppDriver.waitFor("saved", 10000, () -> stub.getSettings(0)[0] == 'P');
        ByteBuffer data = ByteBuffer.wrap(stub.getSettings(0)).order(ByteOrder.LITTLE_ENDIAN);
        // The name is stored as ISO-8859-1 text at the start, followed by a 0 byte.
        assertEquals("Pump-7", new String(Arrays.copyOf(data.array(), 6), "ISO-8859-1"));
        assertEquals(0, data.get(6));
        // Offset is stored as the clamped 127, and the temperature limit -12.5 is stored as the
        // short -125.
        assertEquals(127, data.get(21));
        assertEquals(-125, data.getShort(22));
        // 3000000 in thousandths is 3000000000, which exceeds Integer.MAX_VALUE, so the unsigned
        // value reads back as a negative int and is compared after the same cast.
        assertEquals((int) 3000000000L, data.getInt(31));
        assertEquals(1751321600, data.getInt(35)); // 2025-06-30, the time of day kept
        assertEquals(1700003600, data.getInt(39));
        // The unticked logging box gives 0, and Mode position 2 is stored as 2.
        assertEquals(0, data.get(43));
        assertEquals(2, data.get(44));

        // A save loads the section again, and requiring a different Volume view proves the rows
        // were rebuilt, not just still showing the typed values.
        AppDriver.waitFor("section loaded again", 10000, () -> find(page, "Mode") != null
                && find(page, "Volume") != null && field("Volume") != typedVolume
                && "Pump-7".equals(value("Device name")));
        assertEquals("127", value("Offset"));
        assertEquals("-12.5", value("Temperature limit"));
        // The reloaded volume is shown as a float string, not as typed.
        assertEquals("3000000.0", value("Volume"));
        assertEquals("30.06.2025", value("Date"));
        assertFalse(((CheckBox) ((ViewGroup) find(page, "Logging on").getParent()).getChildAt(0)).isChecked());
        assertEquals(2, ((Spinner) field("Mode")).getSelectedItemPosition());
    }

    @Test
    public void maskedSectionIsSavedInTheLayoutItWasRead() throws Exception {
        stub.addElement(1, 3, 0, "Note"); // a StringEdit text field with no bytes reserved
        find(page, "More settings").performClick();
        waitShown("Alarm");
        // This copy of the section's bytes lets the wait below end as soon as the stub holds
        // anything else.
        byte[] before = stub.getSettings(1);
        ((TextView) field("Log interval")).setText("90");
        ((TextView) field("Note")).setText("x");
        ((ViewGroup) find(page, "Alarm").getParent()).getChildAt(0).performClick();
        find(page, "Save").performClick();
        AppDriver.waitFor("saved", 10000, () -> !Arrays.equals(before, stub.getSettings(1)));
        // the mask's two bytes, Log interval, Alarm
        assertArrayEquals(new byte[]{1, 0, 90, 0, 1}, stub.getSettings(1));
        AppDriver.waitFor("section loaded again", 10000,
                () -> find(page, "Alarm") != null && "90".equals(value("Log interval")));
        assertTrue(((CheckBox) ((ViewGroup) find(page, "Alarm").getParent()).getChildAt(0)).isChecked());
    }

    @Test
    public void sectionWithoutElementsIsShownEmpty() throws Exception {
        // With every element removed, section 1 must end up as an empty container, with neither
        // the loading text nor the previous rows.
        stub.clearSection(1);
        find(page, "More settings").performClick();
        AppDriver.waitFor("empty section shown", 10000, () -> find(page, "More settings") == null
                && find(page, activity.getString(R.string.loading_section)) == null);
        assertEquals(0, page.getChildCount());
    }

    @Test
    public void saveAnswersShowErrorCodeOrRestart() throws Exception {
        byte[] before = stub.getSettings(0);
        ((TextView) field("Device name")).setText("Pump-7");
        // Status 7 makes the save fail; the toast shows that code and the stored bytes stay
        // unchanged.
        stub.setSaveStatus(7);
        find(page, "Save").performClick();
        AppDriver.waitFor("error toast", 10000, () -> "StatusCode: 7".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Arrays.equals(before, stub.getSettings(0)));

        // Status 0x54 leads to the disconnected dialog with the restart message and a dropped
        // connection, again without changing the stored bytes.
        stub.setSaveStatus(0x54);
        find(page, "Save").performClick();
        AppDriver.waitFor("disconnected dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_disconnected_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        assertEquals(activity.getString(R.string.msg_device_restarting), ((TextView) dialog.findViewById(R.id.message)).getText());
        assertFalse(activity.isConnected());
        assertTrue(Arrays.equals(before, stub.getSettings(0)));
    }

    private void waitShown(String label) throws Exception {
        AppDriver.waitFor(label, 10000, () -> find(page, label) != null);
    }

    /** The view after the label in its row: the element's input, button or spinner. */
    private View field(String label) {
        // Throws NullPointerException when no view shows the label, so a row that may be missing
        // is checked with find first.
        TextView description = find(page, label);
        ViewGroup row = (ViewGroup) description.getParent();
        return row.getChildAt(row.indexOfChild(description) + 1);
    }

    private String value(String label) {
        return ((TextView) field(label)).getText().toString();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * label exactly, so a repeated label matches its first occurrence; null if none.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same search by type, used to reach the DatePicker inside the picker dialog's decor view.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

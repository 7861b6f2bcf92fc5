/*
 * Drives MainActivity under Robolectric against a SensorStub reached over WLAN and checks the
 * sensor-log page of the logs tab. It covers listing, selecting, pull-to-refresh, downloading into
 * local storage, cancelling a download and deleting on the sensor. Each test starts with
 * openSensorLogs, which connects, opens the logs tab and waits for the three logs the stub starts
 * with. The list is then worked through the static helpers list, row, rows and click, which
 * StoredLogsTest also imports for page 1. Those helpers shift every position by one because
 * adapter position 0 is the header row.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.bririfen.flumos.dialog.MessageDialog;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogFile;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sensorstub.SensorStub;

/** The connected sensor's logs: list, download, delete (logs tab, page 0). */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * JUnit makes a new instance for each test, so logs and statuses changed on this stub never
     * carry over to the next test.
     */
    private final SensorStub stub = new SensorStub();

    /**
     * Runs even when a test fails, so the next test starts with no stub running and no app left
     * open.
     */
    @After
    public void stopStub() throws Exception {
        stub.stop();
        AppDriver.endApp();
    }

    /**
     * Idles the main looper first so that pending fragment transactions and posted list updates
     * have run; otherwise the pager's fragment may still have no view. Page 0 holds the sensor's
     * logs and page 1 the stored ones.
     */
    static ListView list(MainActivity a, int page) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = a.findViewById(R.id.fileList_pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.listViewLogFilesList);
    }

    /** Row pos (header not counted) as "id|name|third column". */
    static String row(ListView l, int pos) {
        // Adapter position pos + 1 skips the header, so pos 0 is the first log; building without a
        // convertView reflects the adapter's current data.
        View v = l.getAdapter().getView(pos + 1, null, l);
        return ((TextView) v.findViewById(R.id.textViewFileId)).getText() + "|"
                + ((TextView) v.findViewById(R.id.textViewFileName)).getText() + "|"
                + ((TextView) v.findViewById(R.id.textViewFileDateTime)).getText();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Subtracts the header row, so an empty list gives 0 and the three starting logs give 3.
     */
    static int rows(ListView l) {
        return l.getAdapter().getCount() - 1;
    }

    static void click(ListView l, int pos) {
        // Goes through the list's item click path at the header-shifted position, as a tap would;
        // clicking the same row twice toggles its selection off again.
        l.performItemClick(l.getAdapter().getView(pos + 1, null, l), pos + 1, l.getItemIdAtPosition(pos + 1));
    }

    static Dialog shownDialog() {
        // Fails if the latest dialog was created but is not showing; if no dialog was ever shown,
        // getLatestDialog gives null and this throws.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Waits until the latest dialog is a shown MessageDialog. */
    private static void waitForMessageDialog(String what, long timeoutMs) throws Exception {
        // Checks both type and visibility, so a progress dialog still up or a dismissed message
        // dialog does not end the wait.
        AppDriver.waitFor(what, timeoutMs, () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    private static boolean selected(ListView l, int pos) {
        // Selection is read from the name column's text color, so a row counts as selected only
        // while the adapter paints it with selected_files_text_color.
        View v = l.getAdapter().getView(pos + 1, null, l);
        return ((TextView) v.findViewById(R.id.textViewFileName)).getCurrentTextColor()
                == ContextCompat.getColor(l.getContext(), R.color.selected_files_text_color);
    }

    private MainActivity openSensorLogs() throws Exception {
        // Waiting for the graph tab shows that the connection is up before the logs button is
        // pressed.
        MainActivity a = AppDriver.connectWlan(stub);
        AppDriver.waitFor("graph tab", 10000, () -> a.findViewById(R.id.graph_pager) != null);
        a.findViewById(R.id.buttonLogs).performClick();
        ListView l = list(a, 0);
        // The download and delete tests rely on these three rows in this order, highest id first.
        AppDriver.waitFor("sensor logs", 10000, () -> rows(l) == 3);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.fileList_pager)).getCurrentItem());
        return a;
    }

    /** Drags the list down by 400 px, as a finger pulling to refresh. */
    private static void swipeDown(View v) {
        // All events share down time t. Moves go in 20 px steps from y = 30 to y = 410, giving 20
        // moves after the down at y = 10. The up lands at 410, 400 px lower and 450 ms later, so
        // the layout sees a drag rather than a jump.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 50, 410, 0));
    }

    @Test
    public void listsSelectsAndRefreshesSensorLogs() throws Exception {
        MainActivity a = openSensorLogs();
        ListView l = list(a, 0);
        // Rows are ordered by descending id, and the third column holds date and time.
        assertEquals("3|LOG003|04.01.2024 00:00:00", row(l, 0));
        assertEquals("2|LOG002|03.01.2024 00:00:00", row(l, 1));
        assertEquals("1|LOG001|02.01.2024 00:00:00", row(l, 2));
        click(l, 1);
        assertTrue(selected(l, 1));
        click(l, 1);
        assertFalse(selected(l, 1));
        // The select-all checkbox sits in the list header, so it is found through the list and not
        // the activity.
        l.findViewById(R.id.checkBoxSelectAllFiles).performClick();
        assertTrue(selected(l, 0) && selected(l, 1) && selected(l, 2));

        // The fourth log exists on the sensor only after the list was loaded, so it can appear
        // only through a refresh.
        stub.putLog(4, "LOG004.csv");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) l.getParent();
        swipeDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's animation ends; nothing draws here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so this reflection ties the test to
        // that field name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The reload is asynchronous; it ends with four rows and the new log on top.
        AppDriver.waitFor("refreshed list", 10000, () -> rows(l) == 4);
        assertEquals("4|LOG004|05.01.2024 00:00:00", row(l, 0));
        // The refresh clears the selection, although every row was selected before it.
        assertFalse(selected(l, 0) || selected(l, 1));
    }

    @Test
    public void downloadsSelectedLogs() throws Exception {
        MainActivity a = openSensorLogs();
        ListView l = list(a, 0);
        click(l, 0);
        click(l, 2);
        // On this page button_function1 downloads the selected rows.
        a.findViewById(R.id.button_function1).performClick();
        // The progress dialog must already be the latest dialog right after the click, before the
        // download reports back.
        assertTrue(ShadowDialog.getLatestDialog() instanceof de.bririfen.flumos.dialog.ProgressDialog);
        waitForMessageDialog("completion dialog", 15000);
        Dialog done = shownDialog();
        // The report lists the logs in list order and names the folder after the sensor's serial.
        assertEquals("Files downloaded:\nLOG003\nLOG001\n\nDownload folder: Bririfen/FCU-12345/", message(done));

        // The two stored records come back in the same order, each keeping the serial folder, the
        // name and the id.
        List<LogFile> stored = FileUtils.getAllLogs(a);
        assertEquals(2, stored.size());
        assertEquals("FCU-12345 LOG003 3", stored.get(0).getDirPath() + " " + stored.get(0).getFileName() + " " + stored.get(0).getIndex());
        assertEquals("FCU-12345 LOG001 1", stored.get(1).getDirPath() + " " + stored.get(1).getFileName() + " " + stored.get(1).getIndex());
        // Each downloaded log is written in all three formats into the serial's folder.
        for (String name : new String[]{"LOG003", "LOG001"}) {
            for (String ext : new String[]{".csv", ".dat", ".flumos"}) {
                assertTrue(name + ext, new File(FileUtils.getStorageDir() + "FCU-12345/" + name + ext).isFile());
            }
        }
        String csv = new String(Files.readAllBytes(new File(FileUtils.getStorageDir() + "FCU-12345/LOG003.csv").toPath()));
        // The CSV export uses commas and CRLF line ends; log 3 has five records, all of which
        // appear at its end.
        assertTrue(csv.contains("FileId,3\r\n") && csv.contains("RecordCount,5\r\n"));
        assertTrue(csv.endsWith("04.01.2024,00:00:00,0,16,14,10,45.0,23.5,12.50,11\r\n04.01.2024,00:01:00,1,17,15,11,46.0,24.0,12.60,22\r\n"
                + "04.01.2024,00:02:00,2,18,16,12,47.0,24.5,12.70,33\r\n04.01.2024,00:03:00,3,16,14,10,45.0,23.5,12.50,44\r\n"
                + "04.01.2024,00:04:00,4,17,15,11,46.0,24.0,12.60,55\r\n"));
        String dat = new String(Files.readAllBytes(new File(FileUtils.getStorageDir() + "FCU-12345/LOG001.dat").toPath()));
        // The .dat export uses tabs, with a *Data* marker before the column names; log 1 holds
        // three records.
        assertTrue(dat.endsWith("*Data*\r\nDate\tTime\tState\tISO4\tISO6\tISO14\tSat\tTemp\tPressure\tFlowState\r\n"
                + "02.01.2024\t00:00:00\t0\t16\t14\t10\t45.0\t23.5\t12.50\t11\r\n02.01.2024\t00:01:00\t1\t17\t15\t11\t46.0\t24.0\t12.60\t22\r\n"
                + "02.01.2024\t00:02:00\t2\t18\t16\t12\t47.0\t24.5\t12.70\t33\r\n"));

        // Confirming the report switches the pager to page 1, where the third column shows the
        // serial instead of a time.
        done.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.fileList_pager)).getCurrentItem());
        ListView storedList = list(a, 1);
        assertEquals("3|LOG003|FCU-12345", row(storedList, 0));
        assertEquals("1|LOG001|FCU-12345", row(storedList, 1));
    }

    @Test
    public void listsOnlyLogsWhoseFilesWereSaved() throws Exception {
        MainActivity a = openSensorLogs();
        ListView l = list(a, 0);
        click(l, 0);
        click(l, 2);
        // A folder in the place of LOG001.csv makes that export fail, as a full storage would.
        assertTrue(new File(FileUtils.getStorageDir() + "FCU-12345/LOG001.csv").mkdirs());
        a.findViewById(R.id.button_function1).performClick();
        waitForMessageDialog("completion dialog", 15000);
        // Only LOG003 is reported, so a log whose export failed is left out even though it was
        // selected.
        assertEquals("Files downloaded:\nLOG003\n\nDownload folder: Bririfen/FCU-12345/", message(shownDialog()));
    }

    @Test
    public void cancelledDownloadWaitsForTheNextFrame() throws Exception {
        MainActivity a = openSensorLogs();
        click(list(a, 0), 0);
        // Status 7 is held, so the download cannot finish until setHeldStatus(-1) below lets the
        // reply through.
        stub.setHeldStatus(7);
        a.findViewById(R.id.button_function1).performClick();
        Dialog progress = shownDialog();
        // The cancel button is pressed only once it is enabled.
        AppDriver.waitFor("cancel enabled", 10000, () -> progress.findViewById(R.id.button1).isEnabled());
        progress.findViewById(R.id.button1).performClick();
        // The interrupted download thread waits (not spins) until the held reply arrives.
        AppDriver.waitFor("download thread waiting", 5000, () -> {
            // Scans every live thread for a stack containing LogDownloadTask.doInBackground and
            // judges only the first such thread. It must be WAITING with a wait method on top, so
            // a busy loop or a sleep fails the check. While no such thread exists the lambda gives
            // false and polling goes on.
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.toString(t.getValue()).contains("LogDownloadTask.doInBackground")) {
                    return t.getKey().getState() == Thread.State.WAITING && t.getValue()[0].getMethodName().startsWith("wait");
                }
            }
            return false;
        });
        // Releasing the held reply lets the waiting thread wake, see the cancel and report that
        // nothing was downloaded.
        stub.setHeldStatus(-1);
        waitForMessageDialog("cancel report", 10000);
        assertEquals("No log files were downloaded.", message(shownDialog()));
    }

    @Test
    public void deletesSelectedLogsOnSensor() throws Exception {
        MainActivity a = openSensorLogs();
        ListView l = list(a, 0);
        // Rows 1 and 2 are LOG002 and LOG001, while LOG003 stays unselected.
        click(l, 1);
        click(l, 2);
        a.findViewById(R.id.button_function2).performClick();
        Dialog confirm = shownDialog();
        // On this page the confirmation text is fixed and names no files, unlike on the stored
        // page.
        assertEquals("Delete all log files on the device?", message(confirm));
        confirm.findViewById(R.id.button1).performClick();
        // The wait excludes the confirmation dialog itself, so it ends only on a new shown message
        // dialog, the report.
        AppDriver.waitFor("report", 15000, () -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        // Only log 3 is left on the sensor, keyed by its id.
        assertEquals("{3=LOG003.csv}", stub.getLogs().toString());
        Dialog report = shownDialog();
        assertEquals("LOG002\nLOG001\n", message(report));
        report.findViewById(R.id.button1).performClick();
        // Closing the report reloads the sensor list, which then holds only LOG003.
        AppDriver.waitFor("refreshed list", 10000, () -> rows(l) == 1);
        assertEquals("3|LOG003|04.01.2024 00:00:00", row(l, 0));
    }

    @Test
    public void refusesWithoutSelectionAndOnLegacyModel() throws Exception {
        // With this sensor name set, the list still loads its three logs, but deleting is refused
        // below.
        stub.setName("FCU 3.10");
        MainActivity a = openSensorLogs();
        ListView l = list(a, 0);
        // With nothing selected, both buttons answer with the same toast and do nothing else.
        a.findViewById(R.id.button_function1).performClick();
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        // After the reset, the next assertion can pass only on a toast from the delete button.
        ShadowToast.reset();
        a.findViewById(R.id.button_function2).performClick();
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        click(l, 0);
        a.findViewById(R.id.button_function2).performClick();
        assertEquals("These files cannot be deleted.", ShadowToast.getTextOfLatestToast());
        // The refusal left all three logs on the sensor.
        assertEquals(3, stub.getLogs().size());
    }
}

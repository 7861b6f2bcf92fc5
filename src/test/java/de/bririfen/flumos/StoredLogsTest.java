/*
 * Drives the stored-logs page, page 1 of the logs tab, and the paths that add logs to it:
 * importing data files passed in ACTION_VIEW intents, and saving live data from the graph by a
 * long press. Logs are seeded through FileParser.importFile with text built by dataFile, so only
 * the last test connects to the SensorStub. Rows are read with the LogsTest helpers and checked
 * against FileUtils.getAllLogs. Exported files are read back from the storage directory under the
 * serial's folder. Tear-down stops the stub, ends the app and restores the default time zone,
 * which one test changes.
 */
package de.bririfen.flumos;

import static de.bririfen.flumos.LogsTest.click;
import static de.bririfen.flumos.LogsTest.list;
import static de.bririfen.flumos.LogsTest.message;
import static de.bririfen.flumos.LogsTest.row;
import static de.bririfen.flumos.LogsTest.rows;
import static de.bririfen.flumos.LogsTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import de.bririfen.flumos.file.FileParser;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sensorstub.SensorStub;

/** Logs kept on the phone: stored page, share, preview, import, saving online data (page 1). */
@RunWith(RobolectricTestRunner.class)
public class StoredLogsTest {

    /**
     * The folder of serial FCU-12345 under the storage dir, where that serial's exported files go.
     */
    private static final String DIR = "FCU-12345/";
    private final SensorStub stub = new SensorStub();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stopStub() throws Exception {
        stub.stop();
        AppDriver.endApp();
        TimeZone.setDefault(zone);
    }

    /** A data file as the app exports it: header, "*Data*", column names, two records. */
    private static String dataFile(int id, String serial, String sep) {
        // Lines are joined with CRLF, and the trailing empty element adds a final CRLF. sep is a
        // tab or a comma, so the same content serves tab-separated and comma-separated inputs.
        // There are four channel columns after Date and Time, matching ChannelCount 4.
        return String.join("\r\n", "Flumos 1.0 Data File", "FileId" + sep + id, "RecordCount" + sep + "2",
                "Interval" + sep + "60", "SerNumber" + sep + serial, "ChannelCount" + sep + "4",
                String.join(sep, "LowerRange", "-32768.00", "0", "0.0", "-20.0"),
                String.join(sep, "UpperRange", "32767.00", "28", "100.0", "100.0"),
                String.join(sep, "Unit", "", "", "%", "C"), "*Data*",
                String.join(sep, "Date", "Time", "State", "ISO4", "Sat", "Temp"),
                String.join(sep, "02.01.2024", "00:00:00", "0", "16", "45.0", "23.5"),
                String.join(sep, "02.01.2024", "00:01:00", "1", "17", "46.0", "24.0"), "");
    }

    /** Stores a log the way an import does. */
    private static void seed(String name, int id, String serial) {
        // The name becomes the log's stored file name, as the rows show with 007_A.
        FileParser.importFile(RuntimeEnvironment.getApplication(), dataFile(id, serial, "\t"), name + ".dat");
    }

    private static File file(String path) {
        return new File(FileUtils.getStorageDir() + path);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app with no sensor connection and opens the logs tab, which then opens on page 1.
     */
    private static MainActivity openStored() throws Exception {
        MainActivity a = AppDriver.startApp();
        a.findViewById(R.id.buttonLogs).performClick();
        idle();
        return a;
    }

    private static int page(MainActivity a) {
        return ((ViewPager) a.findViewById(R.id.fileList_pager)).getCurrentItem();
    }

    private static List<String> storedRows(MainActivity a) {
        List<String> result = new ArrayList<>();
        // Keeps the order FileUtils.getAllLogs returns, in the same id|name|third column form as
        // LogsTest.row.
        for (LogFile f : FileUtils.getAllLogs(a)) result.add(f.getIndex() + "|" + f.getFileName() + "|" + f.getDirPath());
        return result;
    }

    private static List<CheckBox> formatBoxes(Dialog chooser) {
        // The first child of the custom view holds one checkbox per format, in order.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.custom)).getChildAt(0);
        List<CheckBox> result = new ArrayList<>();
        for (int i = 0; i < boxes.getChildCount(); i++) result.add((CheckBox) boxes.getChildAt(i));
        return result;
    }

    @Test
    public void storedPageListsAndDeletesLogs() throws Exception {
        seed("007_A", 7, "FCU-12345");
        seed("008_B", 8, "FCU-12345");
        seed("009_C", 9, "FCU-99999");
        // The export files for 007_A exist only to check that deleting the stored log also removes
        // its files from the serial's folder.
        file(DIR).mkdirs();
        for (String ext : new String[]{".csv", ".dat", ".flumos"}) {
            Files.write(file(DIR + "007_A" + ext).toPath(), "x".getBytes());
        }
        MainActivity a = openStored();
        // With no sensor connected, the page lists logs of every serial, including FCU-99999.
        assertEquals(1, page(a));
        ListView l = list(a, 1);
        // Here the third header column names the serial instead of a date.
        assertEquals(a.getString(R.string.sensor_serial_number), LogsTest.text(l, R.id.log_files_header_column3));
        assertEquals(3, rows(l));
        assertEquals("7|007_A|FCU-12345", row(l, 0));
        assertEquals("9|009_C|FCU-99999", row(l, 2));

        click(l, 0);
        click(l, 2);
        a.findViewById(R.id.button_function2).performClick();
        Dialog confirm = shownDialog();
        // Unlike the sensor page, this confirmation lists the selected names, one per line in list
        // order.
        assertEquals("Delete the following files?\n007_A\n009_C\n", message(confirm));
        confirm.findViewById(R.id.button1).performClick();
        // Deletion runs when the dialog is confirmed, so the list, the stored records and the
        // files are checked without waiting.
        assertFalse(confirm.isShowing());
        assertEquals(1, rows(l));
        assertEquals("8|008_B|FCU-12345", row(l, 0));
        assertEquals(Arrays.asList("8|008_B|FCU-12345"), storedRows(a));
        assertFalse(file(DIR + "007_A.csv").exists() || file(DIR + "007_A.dat").exists() || file(DIR + "007_A.flumos").exists());
    }

    @Test
    public void sharesTickedFormatsOfSelectedLogs() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // times must not shift on the way
        seed("007_A", 7, "FCU-12345");
        seed("008_B", 8, "FCU-12345");
        MainActivity a = openStored();
        ListView l = list(a, 1);
        click(l, 0);
        click(l, 1);
        a.findViewById(R.id.button_function1).performClick();
        Dialog chooser = shownDialog();
        List<CheckBox> boxes = formatBoxes(chooser);
        assertEquals(".csv .dat .flumos", boxes.get(0).getText() + " " + boxes.get(1).getText() + " " + boxes.get(2).getText());
        // Pressing OK with no box ticked gives a toast and keeps the chooser open.
        chooser.findViewById(R.id.button1).performClick();
        assertEquals("No file format selected", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());

        boxes.get(0).performClick();
        boxes.get(2).performClick();
        chooser.findViewById(R.id.button1).performClick();
        assertFalse(chooser.isShowing());
        // The chooser starts a share intent for several streams and grants read access to the
        // content URIs.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String base = "content://de.bririfen.flumos.exportprovider/export/" + DIR;
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs are grouped by format first and then by file: both .csv files, then both
        // .flumos files.
        assertEquals(Arrays.asList(Uri.parse(base + "007_A.csv"), Uri.parse(base + "008_B.csv"),
                Uri.parse(base + "007_A.flumos"), Uri.parse(base + "008_B.flumos")), uris);
        // The files behind the URIs were written from the stored blobs.
        String csv = read(file(DIR + "007_A.csv"));
        // The CSV is written with commas although the log was imported from tab-separated text,
        // and its times match the input under the Berlin zone.
        assertTrue(csv.contains("FileId,7\r\n") && csv.endsWith("*Data*\r\nDate,Time,State,ISO4,Sat,Temp\r\n"
                + "02.01.2024,00:00:00,0,16,45.0,23.5\r\n02.01.2024,00:01:00,1,17,46.0,24.0\r\n"));
        // The .flumos export keeps tab separators.
        assertTrue(read(file(DIR + "008_B.flumos")).contains("FileId\t8\r\n"));
    }

    @Test
    public void previewPagesChannelGroupsAndLeadsToShare() throws Exception {
        seed("007_A", 7, "FCU-12345");
        MainActivity a = openStored();
        ListView l = list(a, 1);
        // longPress takes the adapter position unshifted, so 1 is the first log after the header.
        longPress(l, 1);
        Dialog d = preview(a);
        assertTrue(d.isShowing());
        assertEquals("Preview of 007_A", LogsTest.text(d.getWindow().getDecorView(), R.id.textViewTitle));
        ViewPager graphs = d.findViewById(R.id.graph_pager);
        // Four channels are shown two per page, giving two graph pages.
        assertEquals(2, graphs.getAdapter().getCount());
        d.findViewById(R.id.button_next).performClick();
        assertEquals(1, graphs.getCurrentItem());
        d.findViewById(R.id.button_prev).performClick();
        assertEquals(0, graphs.getCurrentItem());
        // button_function2 closes the preview.
        d.findViewById(R.id.button_function2).performClick();
        idle();
        assertFalse(d.isShowing());

        // A double click opens it too; its share button leads to the format chooser.
        click(l, 0);
        click(l, 0);
        idle();
        // Found again through the stored page's child fragment tagged "dialog".
        Dialog again = preview(a);
        assertTrue(again.isShowing());
        // button_function1 closes the preview and opens the format chooser for that log.
        again.findViewById(R.id.button_function1).performClick();
        idle();
        assertFalse(again.isShowing());
        assertEquals("Choose the formats to share the files in:", message(shownDialog()));
    }

    private static void longPress(ListView l, int position) {
        // Unlike LogsTest.click, the position is used as given, header included.
        View row = l.getAdapter().getView(position, null, l);
        l.getOnItemLongClickListener().onItemLongClick(l, row, position, l.getItemIdAtPosition(position));
        idle();
    }

    /** The preview dialog that the stored page shows. */
    private static Dialog preview(MainActivity a) {
        ViewPager pager = a.findViewById(R.id.fileList_pager);
        // Fails with a NullPointerException when page 1 has no fragment tagged "dialog".
        return ((DialogFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)
                .getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static MainActivity openWith(File file) throws Exception {
        // Starts the app as if another app had asked it to view the file.
        return AppDriver.startApp(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static File input(String name, int id, String sep) throws Exception {
        // Inputs go to the app's cache dir, outside the storage dir, so only the import can place
        // them among the stored logs.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), dataFile(id, "FCU-777", sep).getBytes());
        return f;
    }

    @Test
    public void importsOpenedDataFile() throws Exception {
        // With the storage permission granted before start, the import question appears at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = openWith(input("012_X.csv", 12, ","));
        Dialog ask = shownDialog();
        assertEquals("Import the file 012_X.csv?", message(ask));
        ask.findViewById(R.id.button1).performClick();
        idle();
        // Confirming imports the file and shows the logs tab on the stored page.
        assertEquals("Log files", AppDriver.text(a, R.id.textViewTitle));
        assertEquals(1, page(a));
        assertEquals("12|012_X|FCU-777", row(list(a, 1), 0));
        assertEquals(Arrays.asList("12|012_X|FCU-777"), storedRows(a));
        // Without a Names line the channels take their names from the column row.
        ListView l = list(a, 1);
        longPress(l, 1);
        ViewPager graphs = preview(a).findViewById(R.id.graph_pager);
        assertEquals(2, graphs.getAdapter().getCount());
        preview(a).findViewById(R.id.button_next).performClick();
        idle();
        // The second graph page carries Sat and Temp, whose axis labels join the column names with
        // the Unit row.
        View sat = ((FragmentPagerAdapter) graphs.getAdapter()).getItem(1).getView();
        assertEquals("Sat in % / Temp in C", LogsTest.text(sat, R.id.yaxis1_desc) + " / " + LogsTest.text(sat, R.id.yaxis2_desc));
    }

    @Test
    public void importWaitsForPermissionAndRefusesOtherTypes() throws Exception {
        MainActivity a = openWith(input("013_Y.flumos", 13, "\t"));
        // Without the permission the app first requests it, with request code 8791, and imports
        // nothing yet.
        assertEquals(8791, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(storedRows(a).isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, and replaying the result makes the app ask the
        // import question.
        a.onRequestPermissionsResult(8791, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shownDialog().findViewById(R.id.button1).performClick();
        idle();
        assertEquals("13|013_Y|FCU-777", row(list(a, 1), 0));

        // While the logs tab shows, another file arrives: the rebuilt tab lists both.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(input("014_Z.dat", 14, "\t"))));
        // The second import is confirmed while the logs tab is already showing.
        shownDialog().findViewById(R.id.button1).performClick();
        idle();
        ListView l = list(a, 1);
        assertEquals(2, rows(l));
        assertEquals("14|014_Z|FCU-777", row(l, 1));

        Dialog before = ShadowDialog.getLatestDialog();
        // A .txt file is refused with a toast; no new dialog opens and nothing is stored.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(input("notes.txt", 15, "\t"))));
        assertEquals("This file type is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(2, storedRows(a).size());
    }

    @Test
    public void longPressOnGraphSavesOnlineData() throws Exception {
        // A log of another serial is seeded to show that the stored page later lists only the
        // connected sensor's logs.
        seed("009_C", 9, "FCU-99999");
        MainActivity a = AppDriver.connectWlan(stub);
        AppDriver.waitFor("graph tab", 10000, () -> a.findViewById(R.id.linechart) != null);
        // to the logs tab and back: the graph pages are built again
        a.findViewById(R.id.buttonLogs).performClick();
        a.findViewById(R.id.buttonMeasurs).performClick();
        idle();
        // A value starting with 17 shows that the stub's second record has arrived on the rebuilt
        // page, so the chart holds data.
        AppDriver.waitFor("second poll", 10000, () -> AppDriver.text(a, R.id.textViewMeasureValue).startsWith("17"));
        View chart = a.findViewById(R.id.linechart);
        long t = SystemClock.uptimeMillis();
        // A down event with no up, followed by one second of main-looper time, acts as a long
        // press on the chart.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // The online data is saved as 999_, with id 999, in the connected sensor's folder.
        assertEquals("Online data stored: 999_", ShadowToast.getTextOfLatestToast());
        String saved = read(file(DIR + "999_.flumos"));
        // The text after the *Data* marker is split into lines: the column names, then at least
        // the two records polled so far.
        String[] data = saved.split("\\*Data\\*\r\n")[1].split("\r\n");
        assertEquals("Date\tTime\tState\tISO4\tISO6\tISO14\tSat\tTemp\tPressure\tFlowState", data[0]);
        assertTrue(data.length >= 3);
        assertTrue(data[1].endsWith("\t16\t14\t10\t45.0\t23.5\t12.50\t11"));
        assertTrue(data[2].endsWith("\t17\t15\t11\t46.0\t24.0\t12.60\t22"));
        // Both logs are stored, but page 1 now shows only the connected serial's log.
        assertEquals(Arrays.asList("9|009_C|FCU-99999", "999|999_|FCU-12345"), storedRows(a));
        // the stored page shows the connected sensor's logs only
        assertEquals(1, page(a));
        ListView l = list(a, 1);
        assertEquals(1, rows(l));
        assertEquals("999|999_|FCU-12345", row(l, 0));
    }
}

/*
 * Lists log files for selection and acts on them in one of two modes, chosen by the "isExternal"
 * argument. In external mode, the action downloads the selected files with a LogDownloadTask while
 * the activity's measure task is paused. In local mode, it collects the files' URIs, lets the user
 * check file formats, and shares the matching files as content URIs. A quick double tap or a long
 * press on a local row opens a preview whose dismiss action leads into the same share flow.
 * setFileAdapter must run before onCreateView, which wires the adapter to the list and header.
 */
package de.bririfen.flumos.logs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.bririfen.flumos.MainActivity;
import de.bririfen.flumos.R;
import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.file.FileType;
import de.bririfen.flumos.file.FileUtils;
import de.bririfen.flumos.file.LogFile;
import de.bririfen.flumos.task.LogDownloadTask;
import de.bririfen.flumos.adapter.LogFileAdapter;
import de.bririfen.flumos.adapter.OtherFileAdapter;
import de.bririfen.flumos.adapter.SelectableListAdapter;
import de.bririfen.flumos.dialog.ContentPreviewDialogFragment;
import de.bririfen.flumos.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogFilesFragment extends Fragment implements Fadeable {

    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView;
    private MainActivity mainActivity;
    private boolean isExternal;
    /**
     * Supplied through setFileAdapter and null until then. It must be a LogFileAdapter in external
     * mode and an OtherFileAdapter in local mode, matching the casts below.
     */
    private SelectableListAdapter fileAdapter = null;

    public LogFilesFragment() {
    }

    /**
     * Lists the FileType extensions in enum order, so checked index i in shareSelectedFiles means
     * FileType.values()[i].
     */
    private void showFormatChooser(final ArrayList<Uri> uris) {
        final MessageDialog dlg = new MessageDialog(getContext());
        dlg.configure(getString(R.string.choose_file_format_message),
                R.drawable.ic_file_32px, getString(R.string.choose_file_format));

        int count = FileType.values().length;
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = FileType.values()[i].getExtension();
        }
        dlg.setItems(names);
        dlg.show();

        // The positive button carries the cancel label and only closes the dialog. The negative
        // button carries OK and passes the checked formats on.
        dlg.setPositiveButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelectedFiles(uris, dlg.getChecked(), dlg);
            }
        });
    }

    /**
     * Keeps each URI whose path ends in a checked extension and converts it to a content URI under
     * the "<package>.exportprovider" FileProvider authority. found is true once any format is
     * checked, even if no file matches, so the share can go out with an empty list. With nothing
     * checked, a toast is shown and the dialog stays open.
     */
    private void shareSelectedFiles(ArrayList<Uri> uris, boolean[] selection, Dialog dlg) {
        ArrayList<Uri> whitelisted = new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                for (Uri item : uris) {
                    if (item.getPath().endsWith(FileType.values()[i].getExtension())) {
                        File outFile = new File(item.getPath());
                        Uri contentUri = FileProvider.getUriForFile(getContext(),
                                getActivity().getApplicationContext().getPackageName() + ".exportprovider", outFile);
                        whitelisted.add(contentUri);
                    }
                }
                found = true;
            }
        }
        if (found) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, whitelisted);
            // Lets the receiving app read the content URIs passed in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The dialog is closed before launching, so it is gone even when no activity can
            // handle the intent.
            dlg.dismiss();
            try {
                startActivityForResult(shareIntent, 1337);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.no_share_activity_found,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_option_selected,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds graph data from the file and shows it in a preview. The Runnable given as dismiss
     * action starts the share flow for the same file.
     */
    private void showFileOptions(final LogFile file) {
        GraphSeriesData data = FileUtils.buildGraphSeriesData(file, getContext());
        ContentPreviewDialogFragment contentPreview = new ContentPreviewDialogFragment();
        contentPreview.setData(data);
        contentPreview.setTitle(file.getFileName());
        contentPreview.show(getChildFragmentManager(), "dialog");
        contentPreview.setDismissAction(new Runnable() {
            @Override
            public void run() {
                shareLogFile(file);
            }
        });
    }

    /**
     * Needs a live connection and at least one selected file; otherwise it only shows a toast. The
     * adapter is cast to LogFileAdapter, so this is the external-mode path.
     */
    private void startDownload() {
        if (!mainActivity.isConnected()) {
            Toast.makeText(mainActivity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileAdapter.getSelectedPositions().size() < 1) {
            Toast.makeText(mainActivity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
        } else {
            LogDownloadTask task = new LogDownloadTask(mainActivity);
            task.setLogList((LogFileAdapter) fileAdapter);
            task.setExportName(mainActivity.getSensorId());
            task.setFolder(mainActivity.getDeviceInfo().getIdentity());
            task.setMeasurePoint(mainActivity.getMeasurePoint());
            // The pause must come before the task starts; the finished callback resumes the
            // measure task. Success opens the logs page, and failure calls
            // onButtonGraphClick(null).
            mainActivity.pauseMeasureTask();
            task.setFinishedCallback(new Runnable() {
                @Override
                public void run() {
                    mainActivity.resumeMeasureTask();
                }
            });
            task.setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    mainActivity.showLogsPage();
                }
            });
            task.setFailureCallback(new Runnable() {
                @Override
                public void run() {
                    mainActivity.onButtonGraphClick(null);
                }
            });
            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a serial executor,
            // so the thread pool lets this download run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (LogFileAdapter) fileAdapter);
            } else {
                task.execute((LogFileAdapter) fileAdapter);
            }
        }
    }

    /**
     * Local-mode path. Gathers every URI that FileUtils reports for each selected file and hands
     * them to the format chooser. The capacity of two per file is only a sizing hint, and an empty
     * selection only shows a toast.
     */
    private void shareCheckedFiles() {
        OtherFileAdapter adapter = (OtherFileAdapter) fileAdapter;
        List<Integer> selected = adapter.getSelectedPositions();
        if (selected.size() == 0) {
            Toast.makeText(this.mainActivity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<Uri> fileList = new ArrayList<>(selected.size() * 2);
            for (Integer pos : selected) {
                fileList.addAll(FileUtils.getFileUris(adapter.getItem(pos), getContext()));
            }
            showFormatChooser(fileList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bun = getArguments();
        // Missing arguments mean local mode.
        this.isExternal = bun != null && bun.getBoolean("isExternal");
        this.mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.content_log_files_new, container, false);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        titleView.setText("");

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Refreshes external files or reloads local ones, then hides the spinner after a fixed
        // 1000 ms, regardless of how the reload is going.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isExternal) {
                    mainActivity.refreshLogFiles();
                } else {
                    mainActivity.reloadLogFiles();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        ListView logList = (ListView) view.findViewById(R.id.listViewLogFilesList);
        View header = inflater.inflate(R.layout.listheader_log_files, null);
        if (!this.isExternal) {
            // local files show the sensor serial number in the third column
            TextView sn = (TextView) header.findViewById(R.id.log_files_header_column3);
            sn.setText(R.string.sensor_serial_number);
        }
        // Not selectable, so clicks and long presses reach only the file rows.
        logList.addHeaderView(header, null, false);
        // The adapter keeps this checkbox, and a tap on it selects or clears every row.
        final CheckBox selectAllBox = (CheckBox) header.findViewById(R.id.checkBoxSelectAllFiles);
        fileAdapter.setSelectAllCheckBox(selectAllBox);
        selectAllBox.setText(getString(R.string.select_all));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectAllBox.isChecked()) {
                    fileAdapter.selectAll();
                } else {
                    fileAdapter.clearSelection();
                }
            }
        });
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Captured once when the listener is built, so fileAdapter must already be set.
            public AdapterView.OnItemClickListener delegate = LogFilesFragment.this.fileAdapter.itemClickListener;
            private boolean firstClick = true;
            private long lastTime = System.currentTimeMillis();
            private long lastId = 0;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // forward the click, then unselect "all"
                delegate.onItemClick(parent, view, position, id);
                // Any row click unchecks select-all, since the selection may no longer cover every
                // row.
                selectAllBox.setChecked(false);
                // on double click, show item menu
                long now = System.currentTimeMillis();
                // Two clicks on the same row id within 200 ms count as a double click. Clicks at 0
                // and 150 ms open the menu. A second click at 250 ms becomes the new reference
                // instead. The very first click has nothing to compare with, so it only records
                // its time and id.
                if (this.firstClick) {
                    this.firstClick = false;
                } else {
                    if (now - this.lastTime <= 200 && this.lastId == id) {
                        if (!LogFilesFragment.this.isExternal) {
                            LogFilesFragment.this.showItemMenu(view);
                            // Rearming firstClick makes a third quick click start a new pair
                            // instead of reopening the menu.
                            firstClick = true;
                        }
                        // In external mode a double click is swallowed without updating lastTime
                        // or lastId.
                        return;
                    }
                }
                this.lastTime = now;
                this.lastId = id;
            }
        });
        logList.setAdapter(fileAdapter);

        if (!isExternal) {
            // Returning true consumes the long press, so the item click handler does not also run.
            logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showItemMenu(view);
                    return true;
                }
            });
        }
        return view;
    }

    /**
     * Nothing to fade: the title is set to an empty string in onCreateView.
     */
    @Override
    public void setFadeAlpha(float alpha) {
    }

    public void shareLogFile(LogFile file) {
        ArrayList<Uri> fileList = new ArrayList<>();
        fileList.addAll(FileUtils.getFileUris(file, getContext()));
        showFormatChooser(fileList);
    }

    public void setFileAdapter(SelectableListAdapter fileAdapter) {
        this.fileAdapter = fileAdapter;
    }

    /**
     * The row view's tag must be an Integer adapter position, and the item at that position must
     * be a LogFile.
     */
    public void showItemMenu(View view) {
        int pos = (Integer) view.getTag();
        showFileOptions((LogFile) fileAdapter.getItem(pos));
    }

    public void showDeleteDialog() {
        fileAdapter.showDeleteDialog(mainActivity);
    }

    /**
     * Single entry point for the page's action: download in external mode, share in local mode.
     */
    public void onActionClicked() {
        if (isExternal) {
            startDownload();
        } else {
            shareCheckedFiles();
        }
    }
}

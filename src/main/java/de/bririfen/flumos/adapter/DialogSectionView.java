/*
 * Fills a LinearLayout with views for the configuration elements held by the shared
 * ConfigurationManager, and reacts to that manager's listener callbacks. loadSections registers
 * this object and then requests section 0. While the manager reports it is paused, a loading
 * indicator replaces the content; on resume the container is rebuilt from the current elements.
 * Errors show as a long toast, and successful sends are only logged.
 */
package de.bririfen.flumos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.bririfen.flumos.R;
import de.bririfen.flumos.configuration.ConfigElement;
import de.bririfen.flumos.configuration.ConfigurationListener;
import de.bririfen.flumos.configuration.ConfigurationManager;

public class DialogSectionView implements ConfigurationListener {
    private LinearLayout container;

    /**
     * The process-wide singleton, so every instance of this class talks to the same manager.
     */
    private ConfigurationManager manager = ConfigurationManager.INSTANCE;

    public DialogSectionView(LinearLayout container) {
        this.container = container;
    }

    private void rebuildDialogView() {
        Log.d("Adapter", "rebuildDialogView() called with: ");
        // Clearing first keeps a rebuild from stacking new views on top of old ones.
        container.removeAllViews();
        for (ConfigElement element : manager.getElements()) {
            Log.d("Adapter", "rebuildDialogView: " + element.getType().toString());
            LayoutInflater inflater = (LayoutInflater) this.container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each element builds its own view from the container's context and inflater, and
            // views are appended in the order getElements returns them.
            View inflatedView = element.inflate(this.container.getContext(), inflater, this.container);
            container.addView(inflatedView);
        }
    }

    private void showWaitView() {
        container.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false, so the layout is not yet placed in the container.
        View waitView = inflater.inflate(R.layout.content_wait_for_connection, this.container, false);

        View progressView = waitView.findViewById(R.id.progress_container);
        TextView textView = (TextView) progressView.findViewById(R.id.waitConnectTextView);
        textView.setText(container.getContext().getString(R.string.loading_section));
        LinearLayout cancelButton = (LinearLayout) waitView.findViewById(R.id.buttonCancelConnect);
        // The cancel control is hidden, leaving only the progress indicator and its text.
        cancelButton.setVisibility(View.GONE);

        // Only the progress part of the inflated layout goes into the container, not the whole
        // layout.
        container.addView(progressView);
    }

    @Override
    public void onResumed() {
        rebuildDialogView();
    }

    @Override
    public void onError(String errorText) {
        Log.d("Adapter", "sectionDataSaveError() called with: errorText = [" + errorText + "]");
        Toast.makeText(container.getContext(), errorText, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDataSent() {
        Log.d("Adapter", "sectionDataSaveSuccess() called with: ");
    }

    @Override
    public void onPaused() {
        showWaitView();
    }

    public void loadSections() {
        // Registering before the request puts the listener in place for any callbacks the request
        // triggers.
        manager.addListener(this);
        this.manager.requestDialogSection((byte) 0x00);
    }
}

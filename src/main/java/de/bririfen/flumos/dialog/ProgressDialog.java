/*
 * Dialog on the dialog_alert layout that shows progress in one of two styles. Spinner style
 * replaces the content panel with dialog_progress. Horizontal style adds dialog_alert_progress to
 * the custom frame, with a count text and a percent text. Max, progress, secondary progress,
 * increments and drawables set before onCreate wait in fields and are replayed at the end of
 * onCreate; after that the setters write straight to the ProgressBar. In horizontal style each
 * change posts one message, and a Handler then rewrites the count and percent texts from the bar.
 * setProgressStyle must run before onCreate, and setTitleText only after it.
 */
package de.bririfen.flumos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bririfen.flumos.R;

import java.text.NumberFormat;

/** Dialog with a spinner or a horizontal progress bar. */
public class ProgressDialog extends Dialog {

    /**
     * True between onStart and onStop. setProgress checks this flag instead of progressBar, so a
     * value set during onCreate is only stored and is applied in onStart.
     */
    private boolean                started;
    private Button                 positiveButton;
    private Button                 negativeButton;
    private Button                 neutralButton;
    /**
     * setProgressStyle(1) selects the horizontal bar; any other value gives the spinner.
     */
    private int                    progressStyle   = ProgressDialog.STYLE_SPINNER;
    private TextView               messageView;
    private CharSequence           message;
    private ImageView              iconView;
    private ProgressBar            progressBar;
    /**
     * Values that wait in these fields until the bar exists.
     */
    private int                    progress;
    private int                    secondaryProgress;
    private int                    max;
    private boolean                indeterminate;
    private TextView               progressNumberView;
    private CharSequence           title;
    private TextView               titleView;
    private TextView               progressPercentView;
    private String                 progressFormat;
    private NumberFormat           percentFormat;
    private RotateAnimation        spinnerAnimation;
    private Handler                handler;
    /**
     * Increments added up before the bar exists. onCreate replays them only when the total is
     * positive.
     */
    private int                    pendingProgressBy;
    private int                    pendingSecondaryBy;
    private Drawable               pendingProgressDrawable;
    private Drawable               pendingIndeterminateDrawable;

    private static final int       STYLE_SPINNER   = 0;
    private static final int       STYLE_HORIZONTAL = 1;

    public ProgressDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initFormats();
    }

    private void initFormats() {
        // Without a dollar sign, 1 and 2 are minimum widths, not argument positions, so progress 3
        // and max 10 show as "3/10".
        progressFormat = "%1d/%2d";
        // Percent format of the default locale with no decimals, so 0.25 shows as "25%" in an
        // English locale.
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    private void postProgressUpdate() {
        if (progressStyle == ProgressDialog.STYLE_HORIZONTAL) {
            // Only horizontal style has a handler, and only after onCreate. The hasMessages check
            // merges many quick updates into a single text refresh.
            if (handler != null && !handler.hasMessages(0)) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    /** Return max, same as progressBar.getMax();. */
    public int getMax() {
        // Before onCreate this returns the stored value, which is 0 unless setMax was called.
        if (progressBar != null) {
            return progressBar.getMax();
        }
        return max;
    }

    /** Adds to the progress, or remembers the amount until the bar exists. */
    public void incrementProgressBy(final int diff) {
        // Before the bar exists the increment is added to pendingProgressBy, so two calls of 5 are
        // later replayed as one increment of 10.
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            postProgressUpdate();
        } else {
            pendingProgressBy += diff;
        }
    }

    public void setButton(final int whichButton, final CharSequence text,
        final View.OnClickListener listener) {
        // The buttons are null before onCreate, so the call then does nothing.
        Button b = null;
        switch (whichButton) {
        case AlertDialog.BUTTON_POSITIVE:
            b = positiveButton;
            break;
        case AlertDialog.BUTTON_NEGATIVE:
            b = negativeButton;
            break;
        case AlertDialog.BUTTON_NEUTRAL:
            b = neutralButton;
            break;
        }
        if (b == null) {
            return;
        }
        b.setVisibility(View.VISIBLE);
        b.setText(text);
        b.setOnClickListener(listener);
    }

    public void setButtonEnabled(int whichButton, boolean enabled) {
        Button b = null;
        switch (whichButton) {
        case AlertDialog.BUTTON_POSITIVE:
            b = positiveButton;
            break;
        case AlertDialog.BUTTON_NEGATIVE:
            b = negativeButton;
            break;
        case AlertDialog.BUTTON_NEUTRAL:
            b = neutralButton;
            break;
        }
        if (b == null) {
            return;
        }
        // Also redraws the button at once; like setButton, this does nothing before onCreate.
        b.setEnabled(enabled);
        b.invalidate();
    }

    public void setIndeterminateDrawable(final Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            pendingIndeterminateDrawable = d;
        }
    }

    /**
     * Stores the text; the view is updated only once it exists.
     */
    public void setMessage(final CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    /**
     * Only shown for STYLE_HORIZONTAL.
     * The default is "%1d/%2d".
     */
    public void setProgressFormat(final String format) {
        // String.format receives progress and max as two int arguments, in that order. A null
        // format clears the count text.
        progressFormat = format;
        postProgressUpdate();
    }

    /**
     * Stored until onCreate, which always applies it, including the default false.
     */
    public void setIndeterminate(final boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    public void incrementSecondaryProgressBy(final int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            postProgressUpdate();
        } else {
            pendingSecondaryBy += diff;
        }
    }

    public void setProgressDrawable(final Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            pendingProgressDrawable = d;
        }
    }

    public void setTitleText(final String title) {
        this.title = title;
        // titleView is assigned only in onCreate, so calling this earlier throws
        // NullPointerException. Before that, setTitle stores the text instead.
        titleView.setText(this.title);
    }

    /**
     * Sets the maximum, or remembers it until the bar exists.
     */
    public void setMax(final int max) {
        // Before onCreate the value is stored and replayed only if it is positive.
        if (progressBar != null) {
            progressBar.setMax(max);
            postProgressUpdate();
        } else {
            this.max = max;
        }
    }

    public void setProgress(final int v) {
        // Before onStart only the field is set; onStart applies it.
        if (started) {
            progressBar.setProgress(v);
            postProgressUpdate();
        } else {
            progress = v;
        }
    }

    /**
     * Sets the style: 1 shows a horizontal bar, any other value a spinner.
     * Only takes effect when called before the dialog is created.
     */
    public void setProgressStyle(final int style) {
        // Read in onCreate, show and postProgressUpdate. Changing it after onCreate makes the
        // update logic disagree with the views that were built.
        progressStyle = style;
    }

    /**
     * Sets the secondary progress, or remembers it until the bar exists.
     */
    public void setSecondaryProgress(final int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            postProgressUpdate();
        } else {
            this.secondaryProgress = secondaryProgress;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_alert, null);
        setContentView(view);
        titleView = (TextView) view.findViewById(R.id.alertTitle);
        titleView.setText(title);

        negativeButton = (Button) view.findViewById(R.id.button1);
        neutralButton = (Button) view.findViewById(R.id.button2);
        positiveButton = (Button) view.findViewById(R.id.button3);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);

        iconView = (ImageView) view.findViewById(R.id.icon);
        // The header icon shows the spinner drawable; the rotation below is prepared for it.
        iconView.setImageResource(R.drawable.hy_spinner);

        // Rotates about the icon's centre, one full turn each 700 ms at constant speed, repeating
        // without end.
        spinnerAnimation = new RotateAnimation(0, 360,
            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        spinnerAnimation.setInterpolator(new LinearInterpolator());
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setDuration(700);

        if (progressStyle == ProgressDialog.STYLE_HORIZONTAL) {

            // A Handler built without a Looper binds to the current thread's Looper. onCreate runs
            // on the UI thread, so the texts are updated there.
            handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    final int progress = progressBar.getProgress();
                    final int max = progressBar.getMax();
                    if (progressFormat != null) {
                        progressNumberView.setText(String.format(
                            progressFormat, progress, max));
                    } else {
                        progressNumberView.setText("");
                    }
                    // A max of 0 skips the division and clears the percent text. Progress 30 of
                    // max 120 gives 0.25, shown as "25%".
                    if (percentFormat != null && max != 0) {
                        final double percent = (double) progress
                            / max;
                        final SpannableString percentString = new SpannableString(
                            percentFormat.format(percent));
                        // The whole percent string is bold.
                        percentString.setSpan(new StyleSpan(
                            android.graphics.Typeface.BOLD), 0,
                            percentString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        progressPercentView.setText(percentString);
                    } else {
                        progressPercentView.setText("");
                    }
                }
            };

            // In horizontal style the message view comes from the alert layout; the spinner style
            // takes it from its own frame.
            messageView = (TextView) view.findViewById(R.id.message);

            final FrameLayout layout = (FrameLayout) view.findViewById(
                android.R.id.custom);
            layout.setVisibility(View.VISIBLE);
            final View progressFrame = inflater.inflate(
                R.layout.dialog_alert_progress, null);
            progressBar = (ProgressBar) progressFrame.findViewById(R.id.progress);
            progressNumberView = (TextView) progressFrame.findViewById(
                R.id.progress_number);
            progressPercentView = (TextView) progressFrame.findViewById(
                R.id.progress_percent);
            layout.addView(progressFrame);
        } else {
            final View progressFrame = inflater.inflate(
                R.layout.dialog_progress, null);
            messageView = (TextView) progressFrame.findViewById(R.id.message);
            progressBar = (ProgressBar) progressFrame.findViewById(R.id.progress);
            final LinearLayout layout = (LinearLayout) view.findViewById(
                R.id.contentPanel);
            // Spinner style replaces the whole content panel with the progress frame.
            layout.removeAllViews();
            layout.addView(progressFrame);
        }

        messageView.setText(message);

        // Apply values that were set before the views existed.
        if (max > 0) {
            // The bar now exists, so each replay goes to it and, in horizontal style, posts a text
            // update. Zero and negative stored values are skipped.
            setMax(max);
        }
        if (progress > 0) {
            // started is still false during onCreate, so this only stores the value again; onStart
            // applies it.
            setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }
        if (pendingProgressBy > 0) {
            incrementProgressBy(pendingProgressBy);
        }
        if (pendingSecondaryBy > 0) {
            incrementSecondaryProgressBy(pendingSecondaryBy);
        }
        if (pendingProgressDrawable != null) {
            setProgressDrawable(pendingProgressDrawable);
        }
        if (pendingIndeterminateDrawable != null) {
            setIndeterminateDrawable(pendingIndeterminateDrawable);
        }
        // Always applied, so the stored flag, default false, overrides whatever the layout sets.
        setIndeterminate(indeterminate);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here on setProgress goes straight to the bar; a value stored before is applied now.
        started = true;
        // Applied here because started is now true; a stored progress of 0 is not applied.
        if (progress > 0) {
            setProgress(progress);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From now on setProgress stores values again instead of writing to the bar.
        started = false;
    }

    /** Stores the title text that onCreate shows. */
    @Override
    public void setTitle(final int titleId) {
        // Only stored, so it changes the title on screen only if called before onCreate.
        title = getContext().getString(titleId);
    }

    @Override
    public void show() {
        // On first use super.show runs onCreate, so iconView and spinnerAnimation exist by the
        // next line. The rotation starts only in horizontal style.
        super.show();
        if (progressStyle == ProgressDialog.STYLE_HORIZONTAL) {
            iconView.startAnimation(spinnerAnimation);
        }
    }
}

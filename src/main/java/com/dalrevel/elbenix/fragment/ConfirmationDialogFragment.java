/*
 * Wraps an AlertDialog whose title, message, button texts and button visibility are set through
 * setters before showing and are built once in onCreateDialog. Up to three buttons map to
 * positive, negative and neutral: positive reports OK with the caller's custom data, negative
 * reports a cancel, and neutral only dismisses. Results go to the target fragment when one is set,
 * otherwise to the host activity, which must then implement ConfirmationDialogListener.
 * onSaveInstanceState and onCreate carry the plain fields across recreation, and onStart makes
 * links in the message clickable.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.caramel.AdScheduler;

import java.util.List;

/**
 * Display a dialog with a confirmation message.  The caller can provide objects that will be
 * returned in the callback.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    // Help make the dialog easy to customize.
    private String title = "";
    /**
     * These fields are plain members, not arguments. Call the setters on the instance before it is
     * shown, because onCreateDialog reads them only once. The saved state keeps all but customData
     * (live objects of the caller) when the dialog is recreated; customData is then null.
     */
    private String message = "";
    private SpannableString messageSpannable = null;
    private String positiveButtonText = "Yes";
    private String negativeButtonText = "No";
    private String cancelButtonText = "Cancel";
    private boolean showCancelButton = true;
    private boolean showNegativeButton = true;
    private boolean showPositiveButton = true;
    private List<Object> customData; // allow the caller to pass back data through the listener

    public ConfirmationDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values overwrite the field defaults; messageSpannable is rebuilt because the
        // bundle returns a CharSequence and the field needs a SpannableString.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            CharSequence spannable = savedInstanceState.getCharSequence("messageSpannable");
            messageSpannable = spannable == null ? null : new SpannableString(spannable);
            positiveButtonText = savedInstanceState.getString("positiveButtonText");
            negativeButtonText = savedInstanceState.getString("negativeButtonText");
            cancelButtonText = savedInstanceState.getString("cancelButtonText");
            showCancelButton = savedInstanceState.getBoolean("showCancelButton");
            showNegativeButton = savedInstanceState.getBoolean("showNegativeButton");
            showPositiveButton = savedInstanceState.getBoolean("showPositiveButton");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putCharSequence("messageSpannable", messageSpannable);
        outState.putString("positiveButtonText", positiveButtonText);
        outState.putString("negativeButtonText", negativeButtonText);
        outState.putString("cancelButtonText", cancelButtonText);
        outState.putBoolean("showCancelButton", showCancelButton);
        outState.putBoolean("showNegativeButton", showNegativeButton);
        outState.putBoolean("showPositiveButton", showPositiveButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.p3);
        builder.setTitle(title);
        // A spannable message wins over the plain one, so once setTitleMessageSpannable has been
        // called the plain message is ignored.
        if(messageSpannable != null) {
            builder.setMessage(messageSpannable);
        }
        else {
            builder.setMessage(message);
        }

        if(showPositiveButton) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The target fragment takes priority over the activity, and the cast throws
                    // ClassCastException if the chosen receiver does not implement
                    // ConfirmationDialogListener.
                    if (getTargetFragment() != null) {
                        ((ConfirmationDialogListener) getTargetFragment()).onConfirmationDialogOK(getTag(), customData);
                    } else {
                        ((ConfirmationDialogListener) getActivity()).onConfirmationDialogOK(getTag(), customData);
                    }
                    // The listener runs before dismissal, and AdScheduler.showAd is called last,
                    // only on this positive path.
                    dismiss();
                    AdScheduler.showAd();
                }
            });
        }
        if(showNegativeButton) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The negative path reports a cancel with the tag only; customData is not
                    // passed back.
                    if (getTargetFragment() != null) {
                        ((ConfirmationDialogListener) getTargetFragment()).onConfirmationDialogCancel(getTag());
                    } else {
                        ((ConfirmationDialogListener) getActivity()).onConfirmationDialogCancel(getTag());
                    }
                    dismiss();
                }
            });
        }
        // The neutral button closes the dialog without calling the listener, so the caller gets no
        // result from it.
        if(showCancelButton) {
            builder.setNeutralButton(cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        // The dialog's views exist only after onCreateDialog, so the movement method is set here;
        // LinkMovementMethod lets URL and clickable spans in the message respond to taps.
        super.onStart();

        //make links work
        ((TextView)getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setCancelButtonText(String cancelButtonText) { this.cancelButtonText = cancelButtonText; }

    public void setCancelButtonVisibility(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    /**
     * The list is held by reference and handed back unchanged in onConfirmationDialogOK.
     */
    public void setCustomData(List<Object> data) {this.customData = data; }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNegativeButtonVisibility(boolean showNegativeButton) {
        this.showNegativeButton = showNegativeButton;
    }

    public void setPositiveButtonText(String okButtonText) { this.positiveButtonText = okButtonText; }

    public void setPositiveButtonVisibility(boolean showPositiveButton) {
        this.showPositiveButton = showPositiveButton;
    }

    /**
     * Leaves messageSpannable as it is, so an earlier spannable still takes precedence over this
     * message.
     */
    public void setTitleMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setTitleMessageSpannable(String title, SpannableString message) {
        this.title = title;
        this.messageSpannable = message;
    }

    /**
     * This interface must be implemented by the target fragment or the activity
     * to receive the dialog's button results.
     */
    public interface ConfirmationDialogListener {
        /**
         * tag is the fragment tag used when showing, which lets one listener tell several dialogs
         * apart.
         */
        void onConfirmationDialogOK(String tag, List<Object> customData);
        void onConfirmationDialogCancel(String tag);
    }
}

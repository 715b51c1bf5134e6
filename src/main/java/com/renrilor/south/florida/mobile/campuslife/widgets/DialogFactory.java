/*
 * Builds the app's standard AppCompat dialogs without showing them: simple alerts, message and
 * progress layouts inflated into a bare AlertDialog, button dialogs, list dialogs and
 * single-choice pickers. Most methods go through AlertDialog.Builder with a light alert theme. The
 * custom-layout ones create the dialog first and then attach the inflated view with zero spacing.
 * Callers show the returned dialog themselves, and where one listener serves several buttons it
 * tells them apart by the which argument.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class DialogFactory {

    public static Dialog createAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("");
        builder.setMessage(message);
        // The listener does nothing; pressing OK simply lets AlertDialog dismiss itself.
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    public static Dialog createImageMessageDialog(Context context, String message, int imageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        final AlertDialog dialog = builder.create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_message, null);
        final TextView text = (TextView) layout.findViewById(R.id.dialog_message_id);
        text.setText(message);
        ImageView imageView = (ImageView) layout.findViewById(R.id.custom_image);
        // An imageId of 0 means no picture, so the image view is hidden and takes no space instead
        // of leaving an empty frame.
        if (imageId == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            // The view is attached to the already created dialog, so the builder itself carries no
            // content.
            imageView.setImageDrawable(context.getResources().getDrawable(imageId));
        }
        // Zero spacing lets the inflated layout fill the dialog edge to edge.
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Creates a new progress dialog with a title and string it should display
     */
    public static Dialog createProgressDialog(Context context, String title, String message) {
        // Uses the dark alert theme, unlike the other builders here, which use the light one.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
        final AlertDialog dialog = builder.create();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_progress, null);
        TextView text = (TextView) layout.findViewById(R.id.dialog_title_id);
        text.setText(title);
        text = (TextView) layout.findViewById(R.id.dialog_message_id);
        text.setText(message);

        dialog.setView(layout, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * Creates a new edit dialog
     */
    public static Dialog createEditDialog(Context context,
                                          String positiveLabel, String negativeLabel,
                                          DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        final AlertDialog dialog = builder.create();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_edit, null);
        dialog.setView(layout, 0, 0, 0, 0);

        // A null label leaves that button out; both buttons share listener, which receives
        // BUTTON_POSITIVE or BUTTON_NEGATIVE as which.
        if (positiveLabel != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, listener);
        if (negativeLabel != null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, listener);

        return dialog;
    }

    /**
     * Convenience method to create a two-button (yes/no) dialog.
     *
     * @param context       The context of the activity calling this.
     * @param message       The message to display.
     * @param positiveLabel Label of the positive button
     * @param negativeLabel Label of the negative button
     * @param listener      The listener to be invoked on completion.
     * @return The resulting alert dialog.
     */
    public static Dialog createTwoButtonDialog(Context context,
                                               String message, String positiveLabel, String negativeLabel,
                                               DialogInterface.OnClickListener listener) {

        // The theme is applied through a ContextThemeWrapper here rather than through the
        // builder's theme argument used by the sibling methods.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert));
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, listener);
        builder.setNegativeButton(negativeLabel, listener);
        return builder.create();
    }

    public static Dialog createTitledDialog(Context context,
                                            String message, String positiveLabel, String negativeLabel,
                                            DialogInterface.OnClickListener listener, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, listener);
        builder.setNegativeButton(negativeLabel, listener);
        return builder.create();
    }

    public static Dialog createThreeButtonDialog(Context context, String message, String positiveLabel,
                                                 String negativeLabel, String neutralLabel, DialogInterface.OnClickListener listener,
                                                 String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, listener);
        // All three buttons share one listener, so it must switch on which to tell positive,
        // neutral and negative apart.
        builder.setNeutralButton(neutralLabel, listener);
        builder.setNegativeButton(negativeLabel, listener);
        return builder.create();

    }

    /**
     * Creates and returns a simple click to dismiss dialog
     */
    public static Dialog createListDialog(Context context, String[] items,
                                          DialogInterface.OnClickListener listener, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        // Tapping an item passes its index as which to the listener and closes the dialog.
        builder.setItems(items, listener);
        AlertDialog dialog = builder.create();
        // Disable ability to exit dialog by tapping outside or the
        // back button
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Creates a new choice dialog.
     */
    public static Dialog createChoiceDialog(Context context, String[] items,
                                            DialogInterface.OnClickListener listener, String title, int defaultChoice,
                                            boolean showOk, boolean showCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        // Selecting an item passes its index to the listener without closing the dialog. The OK
        // and Cancel buttons reach the same listener with negative which values, so it can
        // separate a selection from a confirmation. A defaultChoice of -1 starts with nothing
        // checked.
        builder.setSingleChoiceItems(items, defaultChoice, listener);
        if (showOk)
            builder.setPositiveButton(R.string.ok, listener);
        if (showCancel)
            builder.setNegativeButton(R.string.cancel, listener);

        return builder.create();
    }


    /**
     * Resets the minimum height of the frame around a dialog's custom view so a short custom
     * layout is not padded out. It does nothing when the window or the android.R.id.custom view
     * cannot be found.
     */
    public static void clearMinHeight(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            View customView = window.findViewById(android.R.id.custom);
            if (customView != null) {
                View parent = (View) customView.getParent();
                parent.setMinimumHeight(0);
            }
        }
    }

    public static Dialog createListDialogWithButtons(Context context, String[] items,
                                                     DialogInterface.OnClickListener listener, String title) {
        // Preselects the first item and shows both OK and Cancel.
        return createChoiceDialog(context, items, listener, title, 0, true, true);
    }

}

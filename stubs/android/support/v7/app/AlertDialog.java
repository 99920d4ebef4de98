// Stands in for the Android support library (appcompat-v7): AlertDialog and its Builder, with the
// renamed members the app calls. The dialog is the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
    AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final AlertDialog dialog;

        public Builder(Context context)
        {
            dialog = new AlertDialog(context);
        }

        /** setTitle(int) */
        public Builder a(int titleId)
        {
            dialog.setTitle(titleId);
            return this;
        }

        /** setView(View) */
        public Builder a(View view)
        {
            dialog.setView(view);
            return this;
        }

        /** setMessage(CharSequence) */
        public Builder b(CharSequence message)
        {
            dialog.setMessage(message);
            return this;
        }

        /** The positive button, labelled OK. */
        public Builder a(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public Builder b(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create() */
        public AlertDialog c()
        {
            // The same dialog, already built by the calls above, comes back on every call, unlike
            // the support Builder, whose create() makes a new dialog each time.
            return dialog;
        }
    }
}

// A stand-in for the Android support library's AlertDialog and its Builder, written for this
// project. The dialog is the platform android.app.AlertDialog; the builder sets the view, message,
// buttons and cancel listener on it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Shrunk name; nothing at the call sites tells what it does, so it does nothing.
         */
        public Builder a()
        {
            return this;
        }

        public Builder setView(View view)
        {
            this.view = view;
            return this;
        }

        /**
         * Sets the positive button, its label and its listener.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /**
         * Sets the negative button, its label and its listener.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
            return this;
        }

        public Builder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }

        /**
         * Creates the dialog (not yet shown).
         */
        public AlertDialog create()
        {
            AlertDialog dialog = new AlertDialog(context);
            if (view != null)
            {
                dialog.setView(view);
            }
            if (message != null)
            {
                dialog.setMessage(message);
            }
            if (positiveText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (cancelListener != null)
            {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}

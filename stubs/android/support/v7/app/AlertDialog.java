// A stand-in for the Android support library's AlertDialog and its Builder, written for this
// project. The dialog is the platform android.app.AlertDialog; the builder, called under shrunk
// member names, sets the view, message, buttons and cancel listener on it.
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
        private boolean hasPositive;
        private boolean hasNegative;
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

        /**
         * Sets the dialog's content view.
         */
        public Builder a(View view)
        {
            this.view = view;
            return this;
        }

        /**
         * Sets the positive button (labelled android.R.string.ok) and its listener.
         */
        public Builder a(DialogInterface.OnClickListener listener)
        {
            positiveListener = listener;
            hasPositive = true;
            return this;
        }

        /**
         * Sets the negative button (labelled android.R.string.cancel) and its listener.
         */
        public Builder b(DialogInterface.OnClickListener listener)
        {
            negativeListener = listener;
            hasNegative = true;
            return this;
        }

        /**
         * Sets the cancel listener; same as setOnCancelListener.
         */
        public Builder a(DialogInterface.OnCancelListener listener)
        {
            return setOnCancelListener(listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
            return this;
        }

        /**
         * Sets the message.
         */
        public Builder b(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * Creates the dialog (not yet shown).
         */
        public AlertDialog b()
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
            if (hasPositive)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (hasNegative)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            if (cancelListener != null)
            {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}

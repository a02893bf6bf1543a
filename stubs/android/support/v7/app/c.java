package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, under the short names the app calls. Its
 * builder keeps what the app sets and hands it on to the framework's android.app.AlertDialog.
 */
public final class c {

    private c() {
    }

    /** What the builder has been given; the app sets a few of these fields directly. */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static final class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Builds the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setOnCancelListener(a.cancelListener);
            if (a.k != null) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }
}

/*
 * Wraps an AlertDialog so that every showing goes through show(), which registers the dialog with
 * MainActivity.trackDialog() and then sizes its window with resize(). The Builder passes the
 * AlertDialog.Builder calls straight through and carries the activity along to the dialog it
 * creates.
 */
package ru.dradarix.archiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * An alert dialog whose window is fitted to the screen. Showing it hands it to MainActivity, which
 * keeps one dialog at a time and fits it again when the screen changes.
 */
final class AdaptiveDialog {
    private final MainActivity activity;
    private final AlertDialog dialog;

    private AdaptiveDialog(MainActivity activity, AlertDialog dialog) { this.activity = activity; this.dialog = dialog; }

    boolean isShowing() { return dialog.isShowing(); }
    void dismiss() { dialog.dismiss(); }
    void setOnDismissListener(DialogInterface.OnDismissListener listener) { dialog.setOnDismissListener(listener); }
    void setOnShowListener(DialogInterface.OnShowListener listener) { dialog.setOnShowListener(listener); }
    /**
     * AlertDialog builds its buttons only when it is shown, so this returns null before show().
     */
    Button getButton(int which) { return dialog.getButton(which); }

    /**
     * Tracking comes first, so the activity already holds this dialog when it appears. Resizing
     * comes after showing, so the width is set on the window as shown.
     */
    void show() {
        activity.trackDialog(this);
        dialog.show();
        resize();
    }

    /** Up to 560dp wide, never wider than nine tenths of the screen; the height follows the content. */
    void resize() {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        // For example, a 1080-pixel-wide screen at density 2.75 gives min(972, 1540) = 972 pixels,
        // and a 2560-pixel screen at density 2 gives min(2304, 1120) = 1120.
        window.setLayout(Math.min(metrics.widthPixels * 9 / 10, Math.round(560 * metrics.density)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    static final class Builder {
        private final MainActivity activity;
        private final AlertDialog.Builder builder;

        /**
         * The context must be a MainActivity; any other kind fails the cast here, when the builder
         * is made.
         */
        Builder(Context context) { activity = (MainActivity) context; builder = new AlertDialog.Builder(context); }

        Builder setTitle(int title) { builder.setTitle(title); return this; }
        Builder setMessage(int message) { builder.setMessage(message); return this; }
        Builder setMessage(CharSequence message) { builder.setMessage(message); return this; }
        Builder setView(View view) { builder.setView(view); return this; }
        Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) { builder.setItems(items, listener); return this; }
        Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) { builder.setPositiveButton(text, listener); return this; }
        Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) { builder.setNegativeButton(text, listener); return this; }
        AdaptiveDialog create() { return new AdaptiveDialog(activity, builder.create()); }

        /**
         * Runs create() and then show(), and returns the shown dialog so the caller can dismiss it
         * or reach its buttons.
         */
        AdaptiveDialog show() {
            AdaptiveDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}

/*
 * Builds and shows an AlertDialog in one call, returning the builder. The shorter Show overloads
 * each fill in a default and pass on to the next, ending in the full version: no-op listeners for
 * missing button handlers and an empty list of button texts. The button style picks OK, Yes/No
 * using the platform strings, or custom labels taken from the list.
 */
package norrolio.gameconsole.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.ArrayList;

public class MessageBox {
    public enum MessageBoxButtons {
        OK, YES_NO, CUSTOM;
    }

    /**
     * The default listener does nothing, so the OK button just dismisses the dialog.
     */
    public static AlertDialog.Builder Show(Context ctx, String title, String message, MessageBoxButtons buttonsType, boolean cancelable) {
        DialogInterface.OnClickListener onButton1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        };

        return Show(ctx, title, message, buttonsType, onButton1, cancelable);
    }

    public static AlertDialog.Builder Show(Context ctx, String title, String message, MessageBoxButtons buttonsType, DialogInterface.OnClickListener onButton1, boolean cancelable) {
        DialogInterface.OnClickListener onButton2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        };

        return Show(ctx, title, message, buttonsType, onButton1, onButton2, cancelable);
    }

    public static AlertDialog.Builder Show(Context ctx, String title, String message, MessageBoxButtons buttonsType, DialogInterface.OnClickListener onButton1,
            DialogInterface.OnClickListener onButton2, boolean cancelable) {
        // Passing an empty text list means CUSTOM through this overload shows a dialog with no
        // buttons at all.
        return Show(ctx, title, message, buttonsType, new ArrayList<String>(), onButton1, onButton2, cancelable);
    }

    public static AlertDialog.Builder Show(Context ctx, String title, String message, MessageBoxButtons buttonsType, ArrayList<String> buttonTexts, DialogInterface.OnClickListener onButton1,
            DialogInterface.OnClickListener onButton2, boolean cancelable) {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);
        msgBox.setTitle(title);
        msgBox.setMessage(message);

        msgBox.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key event, so the back key never reaches the
                // dialog's own cancel handling, even when cancelable is true.
                return true;
            }
        });

        switch (buttonsType) {
        case OK:
            msgBox.setPositiveButton(ctx.getResources().getString(android.R.string.ok), onButton1);
            break;

        case YES_NO:
            msgBox.setPositiveButton(ctx.getResources().getString(android.R.string.yes), onButton1);
            msgBox.setNegativeButton(ctx.getResources().getString(android.R.string.no), onButton2);
            break;

        case CUSTOM:
            // One text gives only a positive button, two give positive and negative; texts after
            // the second are ignored, and an empty list adds no buttons.
            if (buttonTexts.size() >= 1) {
                msgBox.setPositiveButton(buttonTexts.get(0), onButton1);
                if (buttonTexts.size() >= 2)
                    msgBox.setNegativeButton(buttonTexts.get(1), onButton2);
            }
        }

        msgBox.setCancelable(cancelable);

        // show() creates and displays a new dialog from the builder; calling show on the returned
        // builder again would create a second dialog.
        msgBox.show();

        return msgBox;
    }
}

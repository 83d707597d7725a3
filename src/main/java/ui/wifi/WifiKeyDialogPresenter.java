/*
 * Asks the user for a Wi-Fi network key in an AlertDialog titled with the SSID and reports the
 * answer to a WifiKeyListener. init must supply the activity and listener before
 * createWifiKeyDialog is called. The layout and input field ids come from the injected
 * DialogResources.
 */
package ui.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.wifi.strings.Localization;
import app.wifi.strings.WifiStrings;

import javax.inject.Inject;

public class WifiKeyDialogPresenter {
    private Activity activity;
    private static final WifiStrings strings = Localization.getInstance();
    private DialogResources resources;
    private WifiKeyListener listener;
    /**
     * True from show until dismissal, so a second key dialog cannot open while one is on screen.
     */
    private boolean dialogShowing;

    @Inject
    public WifiKeyDialogPresenter(DialogResources resources) {
        this.resources = resources;
    }

    private void onPositiveClicked(EditText textInputBox, DialogInterface dialog, int which) {
        // Surrounding whitespace is dropped, so "  mykey " is passed on as "mykey"; an empty entry
        // is passed as an empty string.
        String key = textInputBox.getText().toString().trim();
        listener.shouldUpdateNetworkKeyAndConnect(key);
        dialog.dismiss();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.shouldDisconnect();
    }

    public void createWifiKeyDialog(String ssid, boolean shouldShowKey) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogKeyInputView = activity.getLayoutInflater().inflate(this.resources.getDialogKeyInputLayout(), null);
        dialogBuilder.setView(dialogKeyInputView);
        EditText textInputBox = dialogKeyInputView.findViewById(this.resources.getDialogKeyInputEditText());
        dialogBuilder.setTitle(ssid);
        dialogBuilder.setMessage(strings.key_lbl());
        dialogBuilder.setPositiveButton(strings.ok(), (dialog, which) -> this.onPositiveClicked(textInputBox, dialog, which));
        dialogBuilder.setNegativeButton(strings.cancel(), (dialog, which) -> this.onNegativeClicked(dialog, which));
        AlertDialog dialog = dialogBuilder.create();
        // Any dismissal, including back or an outside tap, resets the flag, but only the two
        // buttons notify the listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WifiKeyDialogPresenter.this.dialogShowing = false;
            }
        });
        // A freshly created dialog is never already showing, so in practice dialogShowing alone
        // decides whether it is shown.
        if (!dialog.isShowing() && !dialogShowing) {
            dialogShowing = true;
            dialog.show();
        }
    }

    public void init(Activity activity, WifiKeyListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public interface DialogResources {
        int getDialogKeyInputLayout();

        int getDialogKeyInputEditText();
    }
}

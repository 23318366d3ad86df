/*
 * Guides the user through replacing an expired password. onCreate shows an explanation alert, and
 * its Continue button opens a dialog with old and new password fields, each with a checkbox that
 * toggles masking. Continue in that dialog calls confirmChange, and Cancel closes the flow.
 * changePassword runs the limited-access login inside AlertHelper.runWithProgress and posts
 * onSuccess or onFailure to the handler created in onCreate. On failure the dialog is rebuilt from
 * the current field text and checkbox states so the user can retry; on success an empty password
 * is saved under index 0 and the flow closes.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.ClientApplication;
import com.app.core.ErrorReporter;
import com.eldato.android.AlertHelper;
import com.eldato.android.PreferencesStore;
import com.eldato.android.activity.PasswordExpiredActivity;
import com.eldato.model.ServiceResult;

public class PasswordExpiredActivity extends CvBaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Read from the "com.eldato.android.user" extra; used in the dialog title and sent with the
     * change request.
     */
    private String userName;
    private Handler handler;
    /**
     * These four views are recreated on every showPasswordDialog call, so they always refer to the
     * latest dialog.
     */
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private CheckBox showOldCheckBox;
    private CheckBox showNewCheckBox;

    public static Class<?> getExpiredActivityClass() {
        return PasswordExpiredActivity.class;
    }
    /**
     * Left empty, so nothing happens here when the session is not found.
     */
    @Override
    public void handleSessionNotFound() {
        // do nothing.  This activity takes care of its own UI
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Checking a box removes masking with a null transformation, and unchecking restores
     * PasswordTransformationMethod; any other button is ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == showNewCheckBox) {
            if (isChecked) {
                newPasswordField.setTransformationMethod(null);
            } else {
                newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (compoundButton == showOldCheckBox) {
            if (isChecked) {
                oldPasswordField.setTransformationMethod(null);
            } else {
                oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the starting intent to carry extras; getExtras returning null would throw.
        userName = getIntent().getExtras().getString("com.eldato.android.user");
        // get the handler bound to the UI thread
        handler = new Handler();

        // Show an alert informing the user that their password has expired
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Password expired");
        alertDialog.setMessage( "Your password has expired." +
                "   To continue you must change your password by entering your existing password and your new password." );
        alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The first password dialog opens with both fields empty and masked.
                showPasswordDialog("", false, "", false);
            }
        });
        Dialog dlg = alertDialog.create();
        dlg.show();
    }


    /**
     * Closes the view controller on back; any error is shown through AlertHelper rather than
     * thrown.
     */
    @Override
    protected Runnable getBackRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    getUtil().getViewController().close();
                } catch (Throwable t) {
                    AlertHelper.showError(t);
                }
            }
        };
    }

    /**
     * Result callbacks are posted to the handler, so they run on the thread that created it in
     * onCreate. A result carrying an exception posts onFailure and shows the message directly from
     * this runnable. A thrown Throwable posts onFailure and is only logged.
     */
    public void changePassword(final String userName, final String oldPassword, final String newPassword, final Runnable onSuccess, final Runnable onFailure) {

        final ErrorReporter errorReporter = ClientApplication.getInstance().getErrorHandler();
        AlertHelper.runWithProgress( new Runnable() {
            @Override
            public void run() {
                // Credentials are switched to the new password before the request, so they hold it
                // even if the change fails.
                ClientApplication.getInstance().setCredentials(userName, newPassword);
                try {
                    String tenantId = ClientApplication.getInstance().resolveTenantId();
                    ServiceResult clientResult = ClientApplication.getInstance().loginWithLimitedAccess(tenantId,
                            userName, oldPassword, newPassword);
                    if (clientResult.hasException()) {
                        // handle error of some kind
                        if (onFailure != null) {
                            handler.post(onFailure);
                        }
                        errorReporter.showMessage("Change Password Error", clientResult.getException());
                    } else {
                        // success!
                        getCvApplication().getContext().clearState();
                        if (onSuccess != null) {
                            // Posted only after the context state has been cleared.
                            handler.post(onSuccess);
                        }
                    }
                } catch (Throwable t) {
                    if (onFailure != null) {
                        handler.post(onFailure);
                    }
                    errorReporter.logError("Change Password Error", t);
                }

            }
        }, "Change Password", "Wireless transfer...");
    }

    /**
     * Reopens the dialog with whatever is currently typed and the current checkbox states; used as
     * the failure path.
     */
    private void submitPasswords() {

        showPasswordDialog(oldPasswordField.getText().toString(), showOldCheckBox.isChecked(),
                newPasswordField.getText().toString(), showNewCheckBox.isChecked());

    }
    /**
     * Each call builds a fresh layout and overwrites the field and checkbox references.
     */
    private void showPasswordDialog(final String oldPassword, final boolean showOld, final String newPassword, final boolean showNew) {


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView oldPasswordLabel = new TextView(this);
        oldPasswordLabel.setText("Original password");
        linearLayout.addView(oldPasswordLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oldPasswordField = new EditText(this);
        oldPasswordField.setText(oldPassword);
        linearLayout.addView(oldPasswordField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        showOldCheckBox = new CheckBox(this);
        showOldCheckBox.setText("Show original password");
        showOldCheckBox.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so passing true fires onCheckedChanged and
        // unmasks the field.
        showOldCheckBox.setChecked(showOld);
        linearLayout.addView(showOldCheckBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView newPasswordLabel = new TextView(this);
        newPasswordLabel.setText("New password");

        linearLayout.addView(newPasswordLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newPasswordField = new EditText(this);
        newPasswordField.setText(newPassword);
        linearLayout.addView(newPasswordField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        showNewCheckBox = new CheckBox(this);
        showNewCheckBox.setText("Show new password");
        showNewCheckBox.setOnCheckedChangeListener(this);
        showNewCheckBox.setChecked(showNew);
        linearLayout.addView(showNewCheckBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Needed because setChecked(false) on a new, unchecked box fires no change, so masking
        // must be applied explicitly.
        if (!showOld) {
            oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        showOldCheckBox.setOnCheckedChangeListener(this);

        if (!showNew) {
            newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        showNewCheckBox.setOnCheckedChangeListener(this);

        new AlertDialog.Builder(getActivity())
                .setTitle("Password Expired for: " + userName)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmChange();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the flow without sending any request.
                        getUtil().closeFlow();
                    }
                })
                .setView(linearLayout)
                .create()
                .show();
    }

    /**
     * Reads both fields when Continue is pressed. On success, an empty password is saved for index
     * 0 and the user name, and the flow closes. On failure, the dialog reopens with the same
     * inputs.
     */
    private void confirmChange() {
        final PreferencesStore prefs = PreferencesStore.getInstance(this);
        final Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                prefs.savePassword(0, userName, "");
                getUtil().closeFlow();
            }
        };
        final Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                submitPasswords();
            }
        };
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        changePassword(userName, oldPassword, newPassword, onSuccess, onFailure);
    }
}

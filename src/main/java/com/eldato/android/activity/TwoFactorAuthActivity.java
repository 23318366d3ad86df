/*
 * Asks the user one authentication question taken from the intent and sends the answer, along with
 * the intent's user name and password, to authenticateLimited. The request runs inside
 * AlertHelper.runWithProgress, and the outcome is posted to a handler created in onCreate. Success
 * and failure both close the flow, so there is no retry. Cancel in the question dialog closes the
 * flow without sending anything.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.ClientApplication;
import com.app.core.ErrorReporter;
import com.eldato.android.AlertHelper;
import com.eldato.android.activity.TwoFactorAuthActivity;
import com.eldato.model.ServiceResult;

public class TwoFactorAuthActivity extends CvBaseActivity {
    private String userName;
    /**
     * Taken from the "com.eldato.android.password" extra and passed to authenticateLimited
     * unchanged.
     */
    private String password;
    private String prompt;
    private Handler handler;
    /**
     * Set by showQuestionDialog and read by submitAnswer when Continue is pressed.
     */
    private EditText answerField;

    public static Class<?> getTwoFactorActivityClass() {
        return TwoFactorAuthActivity.class;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user, password and prompt all come from the intent extras, which must be present.
        userName = getIntent().getExtras().getString("com.eldato.android.user");
        password = getIntent().getExtras().getString("com.eldato.android.password");
        prompt = getIntent().getExtras().getString("com.eldato.android.prompt");
        // get the handler bound to the UI thread
        handler = new Handler();

        showQuestionDialog();
    }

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
     * A result carrying an exception posts onFailure first and the error display second, so on the
     * handler the flow closes before the message appears. A thrown Throwable posts onFailure and
     * is only logged, never shown.
     */
    public void authenticate(final String userName, final String password, final String answer, final Runnable onSuccess, final Runnable onFailure) {

        final ErrorReporter errorReporter = ClientApplication.getInstance().getErrorHandler();
        AlertHelper.runWithProgress( new Runnable() {
            @Override
            public void run() {
                try {
                    String tenantId = ClientApplication.getInstance().resolveTenantId();
                    ServiceResult clientResult =
                            ClientApplication.getInstance().authenticateLimited(tenantId, userName, password, answer);
                    if (clientResult.hasException()) {
                        // handle error of some kind
                        if (onFailure != null) {
                            handler.post(onFailure);
                        }
                        // The message is posted rather than shown directly, so it runs on the
                        // handler's thread.
                        Runnable showError = new Runnable() {
                            public void run() {
                                errorReporter.showMessage("Authentication Error", clientResult.getException());
                            }
                        };
                        handler.post(showError);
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
                    errorReporter.logError("Authentication Error", t);
                }

            }
        }, "Authenticating", "Wireless transfer...");
    }

    /**
     * The prompt label is added above a plain, unmasked answer field.
     */
    private void showQuestionDialog() {

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView promptLabel = new TextView(this);
        promptLabel.setText(prompt);
        answerField = new EditText(this);
        linearLayout.addView(promptLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(answerField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        new AlertDialog.Builder(getActivity())
                .setTitle("Authentication question")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        submitAnswer();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the flow without authenticating.
                        getUtil().closeFlow();
                    }
                })
                .setView(linearLayout)
                .create()
                .show();
    }

    /**
     * Both callbacks close the flow, so a wrong answer ends the flow instead of asking again.
     */
    private void submitAnswer() {
        final Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                getUtil().closeFlow();
            }
        };
        final Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                getUtil().closeFlow();
            }
        };
        String answer = answerField.getText().toString();
        authenticate(userName, password, answer, onSuccess, onFailure);
    }
}

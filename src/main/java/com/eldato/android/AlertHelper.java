/*
 * Routes error dialogs, alerts, toasts and progress indicators to whichever activity the
 * application context currently reports, looking it up again on every call. Error paths turn an
 * exception into styled text through the application context, append a stack trace and record it
 * when call logging is on, then show a dialog or start an error popup activity. The progress
 * helpers run work on a new thread when called from the UI thread and inline otherwise, sharing a
 * depth counter so the window's spinner stays on until the last overlapping job ends.
 */
package com.eldato.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Window;

import com.app.core.AppException;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.eldato.android.activity.CvActivityCallbacks;
import com.eldato.android.activity.ErrorPopupActivity;
import com.eldato.android.v2.R;
import com.eldato.android.util.UiUtil;
import com.eldato.model.ServerException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class AlertHelper
{
    public static class ErrorRecord
    {
        public final String title;
        public final String details;
        final Date timestamp;

        public ErrorRecord(String title, String details)
        {
            this.title = title;
            this.details = details;
            this.timestamp = new Date();
        }
    }

    /**
     * Public and mutable so callers can change the texts; transferMessage is the fallback message
     * of the four-argument runWithProgress.
     */
    public static String buildingMessage = "Building page";
    public static String refreshingMessage = "Refreshing";
    public static String transferMessage = "Wireless transfer...";

    /**
     * Number of unfinished spinner jobs; only changed on the UI thread, through beginProgress and
     * endProgress.
     */
    private static int progressDepth = 0;
    private static boolean busy = false;

    public static boolean isBusy()
    {
        return busy;
    }

    public static void setBusy(boolean newValue)
    {
        busy = newValue;
    }

    /**
     * Called first by the alert, info and error methods; its body is empty, so the call has no
     * effect.
     */
    public static void prepare()
    {
    }

    public static void showError(Throwable t)
    {
        // The application context's description of the error becomes the dialog title.
        showError(ClientApplication.getInstance().getContext().describeError(t), t);
    }

    public static void showError(String title, Throwable t)
    {
        prepare();

        t.printStackTrace();
        // The context's result is cast to SpannableStringBuilder, so handleError must return one
        // or this line throws ClassCastException.
        SpannableStringBuilder ssb = (SpannableStringBuilder)ClientApplication.getInstance().getContext().handleError(t);
        appendDetails(ssb, t);

        // AppException opens ErrorPopupActivity as its own screen, with the text frozen into a
        // SpannableString for the intent; any other throwable gets an alert dialog on the current
        // activity.
        if (t instanceof AppException) {
            Intent intent = ErrorPopupActivity.createIntent(title, SpannableString.valueOf(ssb), R.drawable.ic_dialog_alert);
            getCurrentActivity().getActivity().startActivity(intent);
        } else {
            getCurrentActivity().getUtil().showAlertDialog(title, ssb, loadIcon(R.drawable.ic_dialog_alert));
        }
    }

    public static void showError(ServerException message)
    {
        showError(message.getTitle(), message);
    }

    public static void showError(String title, ServerException message)
    {
        prepare();
        // Unlike the Throwable overload, this prints no stack trace, takes its text from
        // handleMessage and always uses an alert dialog.
        SpannableStringBuilder ssb = (SpannableStringBuilder)ClientApplication.getInstance().getContext().handleMessage(message);
        appendDetails(ssb, message);
        getCurrentActivity().getUtil().showAlertDialog(title, ssb, loadIcon(R.drawable.ic_dialog_alert));
    }

    public static void showAlert(String title, String message)
    {
        prepare();
        getCurrentActivity().getUtil().showMessage(title, message, loadIcon(R.drawable.ic_dialog_alert));
    }

    public static void showInfo(String title, String message)
    {
        prepare();
        getCurrentActivity().getUtil().showMessage(title, message, loadIcon(R.drawable.ic_dialog_info));
    }

    public static void showToast(String message)
    {
        getCurrentActivity().getUtil().showToast(message);
    }

    /** show the message as a toast, and report the exception */
    public static void showToastAndError(String message, Throwable thr)
    {
        showToast(message);
        // reportError records details but shows nothing, so the toast is all the user sees.
        reportError(thr);
    }

    public static void showToast(String message, int length)
    {
        getCurrentActivity().getUtil().showToastFor(message, length);
    }

    /**
     * Run a block on a background thread with a visible progress indicator.
     */
    public static void runWithProgress(Runnable work)
    {
        runWithProgress(work, null);
    }

    /**
     * Run a block on a background thread with a visible progress indicator.
     */
    public static void runWithProgress(final Runnable work, final Runnable onFinish)
    {
        // Only a call from the UI thread moves the work to a new thread; from any other thread it
        // runs inline and the caller blocks until it ends.
        if (UiUtil.isUiThread())
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        beginProgress();
                        if (work != null)
                            work.run();
                    }
                    finally {
                        // The nested finally runs endProgress even if posting onFinish throws,
                        // keeping the depth counter balanced with the beginProgress above.
                        try {
                            if (onFinish != null)
                                getCurrentActivity().getUtil().getHandler().post(onFinish);
                        }
                        finally {
                            endProgress();
                        }
                    }
                }
            }).start();
        }
        else
        {
            try
            {
                beginProgress();
                if (work != null)
                    work.run();
            }
            finally
            {
                // Same guarantee as the threaded branch: endProgress runs exactly once whether or
                // not posting onFinish fails, and the failure is rethrown.
                try {
                    if (onFinish != null)
                        getCurrentActivity().getUtil().getHandler().post(onFinish);
                } catch (Throwable t) {
                    endProgress();
                    throw t;
                }
                endProgress();
            }
        }
    }

    /**
     * Run a block on a background thread with an alert Style progress dialog.
     */
    public static void runWithProgress(final Runnable work, final String title, final String message)
    {
        runWithProgress(work, null, title, message);
    }

    /**
     * Run a block on a background thread with an alert Style progress dialog.
     */
    public static void runWithProgress(final Runnable work, final Runnable onFinish, final String title, final String message)
    {
        // A null message falls back to transferMessage.
        final String msg = message != null ? message : transferMessage;

        if (UiUtil.isUiThread())
        {
            // The activity is captured before the thread starts, so the dialog is dismissed on the
            // activity that showed it even if another becomes current; onFinish instead goes to
            // whichever activity is current at the end.
            final CvActivityCallbacks activity = getCurrentActivity();
            activity.getUtil().showProgress(title, msg);

            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Unlike the two-argument overload, work must not be null here.
                        work.run();
                    }
                    finally {
                        activity.getUtil().dismissProgress();
                        if (onFinish != null)
                            getCurrentActivity().getUtil().getHandler().post(onFinish);
                    }
                }
            }).start();
        }
        else
        {
            final CvActivityCallbacks activity = getCurrentActivity();
            // The dialog is dismissed afterwards only if updateProgress returned true.
            boolean progressStarted = getCurrentActivity().getUtil().updateProgress(title, msg);
            try
            {
                work.run();
            }
            finally
            {
                if (progressStarted) activity.getUtil().dismissProgress();

                if (onFinish != null)
                    getCurrentActivity().getUtil().getHandler().post(onFinish);
            }
        }
    }

    /**
     * Builds the same text and records the same details as showError but displays nothing; the
     * built text is then dropped.
     */
    public static void reportError(final Throwable t)
    {
        prepare();

        t.printStackTrace();
        SpannableStringBuilder ssb = (SpannableStringBuilder)ClientApplication.getInstance().getContext().handleError(t);
        appendDetails(ssb, t);
    }

    /**
     * Does nothing unless call logging is enabled. The type tests run in order and the first match
     * wins; any other object gives no details, and then nothing is recorded or appended.
     */
    private static void appendDetails(SpannableStringBuilder ssb, Object obj)
    {
        if (AndroidApplicationProvider.getInstance().isCallLoggingEnabled())
        {
            String details = null;
            if (obj instanceof ClientException)
            {
                details = ((ClientException)obj).getDetails();
            }
            else if (obj instanceof Exception)
            {
                StringWriter sw = new StringWriter();
                ((Exception)obj).printStackTrace(new PrintWriter(sw));
                details = sw.toString();
            }
            else if (obj instanceof ServerException)
            {
                details = ((ServerException)obj).getStackTrace();
            }
            if (details != null)
            {
                // The record is made before the separator and details are appended, so its title
                // holds only the user-facing text.
                AndroidApplicationProvider.getInstance().addRecentError(new ErrorRecord(ssb.toString(), details));
                ssb.append("\n**********\n");
                ssb.append(details);
            }
        }
    }

    private static CvActivityCallbacks getCurrentActivity()
    {
        // The cast requires the application context to be an AndroidApplicationProvider.
        return ((AndroidApplicationProvider)ClientApplication.getInstance().getContext()).getActivityProvider();
    }

    private static Drawable loadIcon(int resourceId)
    {
        return getCurrentActivity().getActivity().getResources().getDrawable(resourceId);

    }

    private static void endProgress()
    {
        // Decrements at once on the UI thread; from any other thread the decrement is posted to
        // the UI handler, so the spinner may hide slightly after the work ends.
        if (UiUtil.isUiThread())
        {
            decrementProgress();
        }
        else
        {
            Runnable action = new Runnable()
            {
                public void run()
                {
                    decrementProgress();
                }
            };
            AndroidApplicationProvider.getInstance().getActivityProvider().getUtil().getHandler().post(action); // run on UI thread
        }
    }

    private static void decrementProgress()
    {
        // Example: two overlapping jobs raise the depth to 2; the first end leaves 1 and the
        // spinner on, the second reaches 0 and hides it. A value below 0 is reset to 0.
        progressDepth--;
        if (progressDepth <= 0)
        {
            progressDepth = 0;
            Window w = getWindow2();
            w.setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        }
    }

    private static void beginProgress()
    {
        // Like endProgress, the increment runs now on the UI thread or is posted there from other
        // threads.
        if (UiUtil.isUiThread())
        {
            incrementProgress();
        }
        else
        {
            Runnable action = new Runnable()
            {
                public void run()
                {
                    incrementProgress();
                }
            };
            AndroidApplicationProvider.getInstance().getActivityProvider().getUtil().getHandler().post(action); // run on UI thread
        }
    }

    private static void incrementProgress()
    {
        progressDepth++;
        // The spinner is set visible on every increment, not only on the step from 0 to 1.
        getWindow2().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }

    private static  Window getWindow2(){
        return AndroidApplicationProvider.getInstance().getActivityProvider().getActivity().getWindow();
    }
}

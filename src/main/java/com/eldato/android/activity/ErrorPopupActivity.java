/*
 * Shows an error message as a non-cancellable alert in its own activity. createIntent keeps the
 * message details as an ErrorSpec in a static map keyed by an int id and puts only that id in the
 * intent. onCreate looks the spec up and builds the dialog, whose Continue button finishes the
 * activity. onDestroy releases the spec once the activity is really finishing. The static map is
 * shared by every popup in the process.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.SparseArray;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.activity.ErrorPopupActivity;

public class ErrorPopupActivity extends Activity {
    private static String specExtraKey = "ERROR_POPUP_ACTIVITY_SPEC";
    /**
     * Specs stay here in memory instead of inside the intent, which lets a SpannableString and its
     * styling reach the dialog unchanged.
     */
    private static SparseArray<ErrorSpec> pendingSpecs = new SparseArray<ErrorSpec>();

    private static Class<? extends ErrorPopupActivity> getActivityClass() {
        return ErrorPopupActivity.class;
    }
    
    public static Intent createIntent(String title, SpannableString message, Integer iconResId) {
        return createIntent(title, message, null, iconResId);
    }

    /**
     * The public overload passes null details, so details are only set through this path.
     */
    private static Intent createIntent(String title, SpannableString message, String details, Integer iconResId) {
        ErrorSpec errorSpec = new ErrorSpec();
        errorSpec.title = title;
        errorSpec.message = message;
        errorSpec.details = details;
        errorSpec.iconResId = iconResId;

        // The intent is built against whichever context the application provider reports as
        // current, not against a caller-supplied one.
        Intent intent =
                new Intent(AndroidApplicationProvider.getInstance().getCurrentContext(), getActivityClass());
        pendingSpecs.put(errorSpec.getId(), errorSpec);
        intent.putExtra(specExtraKey, errorSpec.getId());

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing extra reads as 0, which is also the id of the first spec created.
        int id = getIntent().getIntExtra(specExtraKey, 0);
        ErrorSpec errorSpec = pendingSpecs.get(id);
        
        AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this)
        .setTitle(errorSpec.title)
        .setCancelable(false)
        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        if (errorSpec.iconResId != null) {
            adb.setIcon(errorSpec.iconResId);
        }
        
        // The message wins over details; details are shown only when there is no message.
        if (errorSpec.message != null) {
            adb.setMessage(errorSpec.message);
        }
        else if (errorSpec.details != null) {
            adb.setMessage(errorSpec.details);
        }

        adb.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The spec is kept while the popup is only recreated, as on rotation, and released once
        // it closes. The slot is set to null rather than removed, which lets the spec be released.
        if (isFinishing()) {
            pendingSpecs.put(getIntent().getIntExtra(specExtraKey, 0), null);
        }
    }
    
    public static class ErrorSpec {
        /**
         * Incremented once per spec, so ids are unique for the life of the process, starting at 0.
         */
        private static int nextId = 0;
        
        private int id;
        public String title;
        public SpannableString message;
        public String details;
        public Integer iconResId;

        {
            // The instance initializer gives every spec a fresh id and the default title "Error"
            // before createIntent fills in the fields.
            id = ErrorSpec.nextId++;
            title = "Error";
            message = null;
            details = null;
            iconResId = null;
        }

        public int getId() {
            return id;
        }
    }

}

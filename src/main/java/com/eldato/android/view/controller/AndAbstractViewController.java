/*
 * Base for controllers whose view is an Android activity. The constructor stores the given view;
 * openView builds an intent for the subclass's getActivityClass, attaches an AndControllerContext
 * wrapping this controller under VIEW_CONTROLLER_CONTEXT, and starts it from the provider's
 * context, so the controller travels with the intent to the activity it opens.
 */
package com.eldato.android.view.controller;

import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.selnero.java.client.controller.view.AbstractViewController;
import com.selnero.java.client.view.AbstractControlledView;

public abstract class AndAbstractViewController extends AbstractViewController {

    /**
     * Extra key read alongside newIntent; AndEditorViewController and AndLogonViewController put
     * their contexts under this same key.
     */
    public static final String VIEW_CONTROLLER_CONTEXT = "com.eldato.android.activity.VIEW_CONTROLLER_CONTEXT";

    public AndAbstractViewController(String pViewControllerHandle, AbstractControlledView pView) {
        super(pViewControllerHandle);
        this.setView(pView);
    }

    @Override
    public void openView() {
        getAndroidApplicationProvider().getContext().startActivity(newIntent());
        return;
    }

    protected AndroidApplicationProvider getAndroidApplicationProvider() {
        return AndroidApplicationProvider.getInstance();
    }

    protected Intent newIntent() {
        Intent wI = new Intent(getAndroidApplicationProvider().getContext(), getActivityClass());
        wI.putExtra(VIEW_CONTROLLER_CONTEXT, new AndControllerContext(this));
        return wI;
    }

    protected abstract Class<?> getActivityClass();

}

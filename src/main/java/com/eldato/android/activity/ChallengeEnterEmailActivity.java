/*
 * Shows a one-field form that collects the e-mail answer to a challenge and passes it, together
 * with the activity itself, to the shared view controller, which is cast to a reset-password
 * controller. Back and cancel both close the view without submitting anything.
 */
package com.eldato.android.activity;

import com.eldato.android.v2.R;
import com.eldato.android.controller.ResetPasswordController;
import com.eldato.gml.GMLViewBuilder;

import java.util.HashMap;

/**
 *
 * ChallengeEnterEmailActivity
 *
 * Form asking for the e-mail answer of a challenge.
 *
 */
public class ChallengeEnterEmailActivity extends GmlViewActivity {

  @Override
  protected int getGmlResourceId() {
    return R.raw.gml_challenge_email;
  }

  @Override
  protected HashMap<String, GMLViewBuilder.GMLPropertySpec> createPropertySpecs() {
    HashMap<String, GMLViewBuilder.GMLPropertySpec> propertySpecs = new HashMap<String, GMLViewBuilder.GMLPropertySpec>();
    addPropertySpec(propertySpecs, "email", "Your answer", 400, true);
    return propertySpecs;
  }

  @Override
  protected void onViewBuilt() {
  }

  @Override
  public Runnable getBackRunnable() {
    return new Runnable() {
      public void run() {
        cancelView();
      }
    };
  }

  @Override
  protected void onContinue() {
    // Inputs are disabled first so the answer cannot be changed or sent again while the controller
    // works on it.
    disableInputs();
    String email = (String) findBinding("email").getController().getValue();
    getChallengeController().submitEmail(email,this);
  }

  @Override
  protected void onCancel() {
    cancelView();
  }

  private ResetPasswordController getChallengeController() {
    return (ResetPasswordController)getUtil().getViewController();
  }
}

/*
 * Builds a password form whose fields depend on the INTENT_ID_PROMPT_OLD_PASSWORD intent flag.
 * With the flag set, it asks for the old password and the new one twice, and passes all three to a
 * change-password controller. Without it, the form asks only for the new password twice and passes
 * both to a reset-password controller. The same shared view controller is cast to whichever type
 * the flag selects, so the flag must match the controller the caller installed.
 */
package com.eldato.android.activity;

import com.app.core.format.DataTypes;
import com.eldato.android.v2.R;
import com.eldato.android.controller.ChangePasswordController;
import com.eldato.android.controller.ResetPasswordController;
import com.eldato.gml.GMLViewBuilder;

import java.util.HashMap;

/**
 *
 * ChallengeEnterPasswordActivity
 *
 * Form for entering a new password.
 *
 */
public class ChallengeEnterPasswordActivity extends GmlViewActivity {

  @Override
  protected int getGmlResourceId() {
    return R.raw.gml_challenge_enter_password;
  }

  @Override
  protected void onViewBuilt() {
  }

  @Override
  protected HashMap<String, GMLViewBuilder.GMLPropertySpec> createPropertySpecs() {
    HashMap<String, GMLViewBuilder.GMLPropertySpec> propertySpecs = new HashMap<String, GMLViewBuilder.GMLPropertySpec>();
    // The old-password field is only added when the flag is set, so onContinue must read it under
    // the same test.
    if (promptsOldPassword()) {
      addPropertySpec(propertySpecs, "oldPassword", "Old password", 40, DataTypes.DATA_PASSWORD, true);
    }
    addPropertySpec(propertySpecs, "newPassword1", "New password", 40, DataTypes.DATA_PASSWORD, true);
    addPropertySpec(propertySpecs, "newPassword2", "Re-type new password", 40, DataTypes.DATA_PASSWORD, true);
    return propertySpecs;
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
    disableInputs();
    // Stays null when no old password is prompted, because findBinding may only be asked for
    // fields that createPropertySpecs added.
    String oldPassword = null;
    if (promptsOldPassword()) {
      oldPassword = (String)findBinding("oldPassword").getController().getValue();
    }
    String newPassword1 = (String)findBinding("newPassword1").getController().getValue();
    String newPassword2 = (String)findBinding("newPassword2").getController().getValue();
    if (promptsOldPassword()) {
      getOldPasswordController().changePassword(oldPassword, newPassword1, newPassword2,this);
    } else {
      getNewPasswordController().changePassword(newPassword1, newPassword2,this);
    }
  }

  @Override
  protected void onCancel() {
    cancelView();
  }

  protected boolean promptsOldPassword() {
    return getIntent().getBooleanExtra("INTENT_ID_PROMPT_OLD_PASSWORD", false);
  }

  private ResetPasswordController getNewPasswordController() {
    return (ResetPasswordController)getUtil().getViewController();
  }

  private ChangePasswordController getOldPasswordController() {
    return (ChangePasswordController)getUtil().getViewController();
  }
}

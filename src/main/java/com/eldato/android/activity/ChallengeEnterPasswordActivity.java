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
  protected int getLayoutId() {
    return R.layout.gml_challenge_enter_password;
  }

  @Override
  protected void onViewsReady() {
  }

  @Override
  protected HashMap<String, GMLViewBuilder.GMLPropertySpec> createPropertySpecs() {
    HashMap<String, GMLViewBuilder.GMLPropertySpec> propertySpecs = new HashMap<String, GMLViewBuilder.GMLPropertySpec>();
    if (promptsOldPassword()) {
      addTypedPropertySpec(propertySpecs, "oldPassword", "Old password", 40, DataTypes.DATA_PASSWORD, true);
    }
    addTypedPropertySpec(propertySpecs, "newPassword1", "New password", 40, DataTypes.DATA_PASSWORD, true);
    addTypedPropertySpec(propertySpecs, "newPassword2", "Re-type new password", 40, DataTypes.DATA_PASSWORD, true);
    return propertySpecs;
  }

  @Override
  public Runnable getBackRunnable() {
    return new Runnable() {
      public void run() {
        closeView();
      }
    };
  }

  @Override
  protected void onSubmit() {
    hideFormView();
    String oldPassword = null;
    if (promptsOldPassword()) {
      oldPassword = (String)getPropertyView("oldPassword").getController().getValue();
    }
    String newPassword1 = (String)getPropertyView("newPassword1").getController().getValue();
    String newPassword2 = (String)getPropertyView("newPassword2").getController().getValue();
    if (promptsOldPassword()) {
      getOldPasswordController().changePassword(oldPassword, newPassword1, newPassword2,this);
    } else {
      getNewPasswordController().submitNewPassword(newPassword1, newPassword2,this);
    }
  }

  @Override
  protected void onCancel() {
    closeView();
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

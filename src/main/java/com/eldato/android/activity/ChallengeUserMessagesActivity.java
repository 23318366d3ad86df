/*
 * Shows the texts of pending challenges, followed by the handler's plain messages, in one
 * read-only text block. Both continue and back call the challenge handler's onFinished. The
 * messages are wrapped in paragraph tags and rendered with Html.fromHtml once the view is built.
 */
package com.eldato.android.activity;

import android.text.Html;

import com.app.core.format.DataTypes;
import com.eldato.android.v2.R;
import com.eldato.android.field.TextController;
import com.eldato.android.controller.ChallengeHandler;
import com.eldato.model.UserMessage;
import com.eldato.gml.GMLViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeUserMessagesActivity extends GmlViewActivity {

  @Override
  protected int getGmlResourceId() {
    return R.raw.gml_challenge_user_messages;
  }

  @Override
  protected HashMap<String, GMLViewBuilder.GMLPropertySpec> createPropertySpecs() {
    HashMap<String, GMLViewBuilder.GMLPropertySpec> propertySpecs = new HashMap<String, GMLViewBuilder.GMLPropertySpec>();
    addPropertySpec(propertySpecs, "messages", "Messages", 2000, DataTypes.DATA_TEXT_BLOCK, false);
    return propertySpecs;
  }

  @Override
  public Runnable getBackRunnable() {
    return new Runnable() {
      public void run() {
        onContinue();
      }
    };
  }

  protected List<String> getMessages() {
    List<String> result = new ArrayList<String>();
    // Challenge texts come first and the handler's other messages after them, each group in the
    // order the handler returns it.
    for (UserMessage challenge: getMessageController().getChallenges()) {
      result.add(challenge.getMessage());
    }
    result.addAll(getMessageController().getMessages());
    return result;
  }

  protected String getMessagesHtml() {
    StringBuffer htmlBuffer = new StringBuffer();
    for (String message: getMessages()) {
      // Messages go into the HTML as they are, so any markup they contain is interpreted by
      // Html.fromHtml; an empty list yields an empty string and an empty text block.
      htmlBuffer.append("<p>"+message+"</p>");
    }
    return htmlBuffer.toString();
  }

  @Override
  protected void onCancel() {
    cancelView();
  }

  @Override
  protected void onContinue() {
    // Disabling inputs is posted to the content view so it runs on the UI thread after the current
    // event, while onFinished is called straight away.
    findViewById(android.R.id.content).post(new Runnable() {
      @Override
      public void run() {
        disableInputs();
      }}
    );
    getMessageController().onFinished(this);
  }

  @Override
  protected void onViewBuilt() {
    TextController controller = (TextController)findBinding("messages").getController();
    controller.getTextView().setText(Html.fromHtml(getMessagesHtml()));
  }

  private ChallengeHandler getMessageController() {
    return (ChallengeHandler) getUtil().getViewController();
  }

}

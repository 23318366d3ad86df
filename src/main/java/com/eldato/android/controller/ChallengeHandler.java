package com.eldato.android.controller;

import android.app.Activity;

import com.eldato.model.UserMessage;

import java.util.List;

/**
 * Implemented by the controllers that drive the password challenge screens.
 */
public interface ChallengeHandler {

    /**
     * Called when a challenge screen is done with the given activity.
     */
    void onFinished(Activity activity);

	/**
	 * Texts for the user-messages screen, such as errors.
	 */
	List<String> getMessages();

	/**
	 * User messages from the latest server response.
	 */
	List<UserMessage> getChallenges();
}

/*
 * Holds one challenge read from JSON. challengeId and challengeType are required and throw
 * JSONException when missing, while description, data and response are optional and stay null.
 * Only the response can be changed after construction.
 */
package com.eldato.model;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONException;

public class Challenge implements Serializable
{
	private String challengeId;
	private String challengeType;
	private String challengeDescription;
	private String challengeData;
	private String challengeResponse;

	public Challenge() {}
	
	public Challenge(JSONObject challenge) throws JSONException {

		challengeId = challenge.getString("challengeId");
		
		challengeType = challenge.getString("challengeType");
		
		if (challenge.has("challengeDescription")) {
			challengeDescription = challenge.getString("challengeDescription");
		}
		
		if (challenge.has("challengeData")) {
			challengeData = challenge.getString("challengeData");
		}
		
		if (challenge.has("challengeResponse")) {
			challengeResponse = challenge.getString("challengeResponse");
		}		
	}		

	public final String getChallengeData() {
		return challengeData;
	}
	public final String getChallengeDescription() {
		return challengeDescription;
	}
	public final String getChallengeId() {
		return challengeId;
	}
	public final String getChallengeResponse() {
		return challengeResponse;
	}
	
	public final void setChallengeResponse(String value) {
		this.challengeResponse = value;
	}
	
	public final String getChallengeType() {
		return challengeType;
	}

	/**
	 * Joins the five fields with colons and writes an empty string for each null, so id a and type
	 * b with nothing else give a:b:::
	 */
	@Override
	public String toString() {
		
		return 
			((getChallengeId() == null) ? "" : getChallengeId().toString()) + ":" +
				((getChallengeType() == null) ? "" : getChallengeType().toString()) + ":" +
			((getChallengeDescription() == null) ? "" : getChallengeDescription().toString()) + ":" +
			((getChallengeData() == null) ? "" : getChallengeData().toString()) + ":" +				
			((getChallengeResponse() == null) ? "" : getChallengeResponse().toString());
	}
}

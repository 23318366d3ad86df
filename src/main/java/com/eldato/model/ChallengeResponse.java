/*
 * Parses a login reply into lists of challenges and user messages, each read only when its key is
 * present and only when readException from DialogReply returns false. Both lists must carry the
 * expected WS_LTYPE tag, and a missing key leaves its list null.
 */
package com.eldato.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;

public class ChallengeResponse extends DialogReply implements Serializable
{
	private List<Challenge> challenges;
	private List<UserMessage> userMessages;
	
	public ChallengeResponse() {
		
	}
	
	public ChallengeResponse(JSONObject loginResult) throws JSONException {			
		
		if (!readException(loginResult))
		{
			if (loginResult.has("challenges"))
			{				
				JSONObject wsListValue = loginResult.getJSONObject("challenges");
				// A list tagged with any other type is rejected with IllegalArgumentException
				// instead of being read.
				String wsListType = wsListValue.getString("WS_LTYPE");
				if (!wsListType.equals("WSChallenge")) {
					throw new IllegalArgumentException("Expected list type of WSChallenge: " + wsListType);
				}
				JSONArray result = wsListValue
						.getJSONArray("values");
				List<Challenge> typedList = new ArrayList<Challenge>(result.length());
				for (int i = 0; i < result.length(); i++)
				{
					Object obj = result.get(i);
					// Null and JSON null entries are kept as null so each position matches the
					// array; a values array of object, null, object gives three entries with the
					// middle one null.
					if (obj != null && obj != JSONObject.NULL)
					{
						typedList.add(new Challenge((JSONObject)obj));							
					}
					else
					{
						typedList.add(null);
					}		
				}
				this.setChallenges(typedList);
			}
			if (loginResult.has("userMessages"))
			{
				JSONObject wsListValue = loginResult.getJSONObject("userMessages");
				String wsListType = wsListValue.getString("WS_LTYPE");
				if (!wsListType.equals("WSUserMessage")) {
					throw new IllegalArgumentException("Expected list type of WSUserMessage: " + wsListType);
				}
				JSONArray result = wsListValue
						.getJSONArray("values");															

				List<UserMessage> typedList = new ArrayList<UserMessage>(result.length());
				for (int i = 0; i < result.length(); i++)
				{
					Object obj = result.get(i);
					if (obj != null && obj != JSONObject.NULL)
					{
						typedList.add(new UserMessage((JSONObject)obj));							
					}
					else
					{
						typedList.add(null);
					}		
				}
				this.setUserMessages(typedList);					
			}
		}
	}
	
	/**
	 * Returns the list as stored, which is null when the reply had no challenges or carried an
	 * exception.
	 */
	public List<Challenge> getChallenges()
	{
		return challenges;
	}
	public void setChallenges(List<Challenge> challenges)
	{
		this.challenges = challenges;
	}
	public final List<UserMessage> getUserMessages() {
		return userMessages;
	}
	public final void setUserMessages(List<UserMessage> userMessages) {
		this.userMessages = userMessages;
	}
}

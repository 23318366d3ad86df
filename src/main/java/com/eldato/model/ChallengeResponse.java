package com.eldato.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.app.data.NoValue;
import com.app.data.ServiceException;
import com.app.data.ServiceList;

/**
 * Both lists stay null unless the reply is not an error and has the matching key.
 */
public class ChallengeResponse extends DialogReply implements Serializable
{
	private List<Challenge> challenges;
	private List<UserMessage> userMessages;
	
	public ChallengeResponse() {
		
	}
	
	public ChallengeResponse(NoValue loginResult) throws ServiceException {			
		
		if (!isErrorResponse(loginResult))
		{
			if (loginResult.hasProperty("challenges"))
			{				
				NoValue wsListValue = loginResult.getNoValue("challenges");
				String wsListType = wsListValue.getString("WS_LTYPE");
				// The list tag must match before any item is read. Otherwise the exception names
				// the tag that was received.
				if (!wsListType.equals("WSChallenge")) {
					throw new IllegalArgumentException("Expected list type of WSChallenge: " + wsListType);
				}
				ServiceList result = wsListValue
						.getServiceList("values");
				List<Challenge> typedList = new ArrayList<Challenge>(result.size());
				for (int i = 0; i < result.size(); i++)
				{
					Object obj = result.getItem(i);
					// Null and NULL_VALUE items become null entries instead of being dropped. This
					// keeps positions aligned with the server list, but callers can meet null
					// elements.
					if (obj != null && obj != NoValue.NULL_VALUE)
					{
						typedList.add(new Challenge((NoValue)obj));							
					}
					else
					{
						typedList.add(null);
					}		
				}
				this.setChallenges(typedList);
			}
			if (loginResult.hasProperty("userMessages"))
			{
				NoValue wsListValue = loginResult.getNoValue("userMessages");
				String wsListType = wsListValue.getString("WS_LTYPE");
				if (!wsListType.equals("WSUserMessage")) {
					throw new IllegalArgumentException("Expected list type of WSUserMessage: " + wsListType);
				}
				ServiceList result = wsListValue
						.getServiceList("values");															

				List<UserMessage> typedList = new ArrayList<UserMessage>(result.size());
				for (int i = 0; i < result.size(); i++)
				{
					Object obj = result.getItem(i);
					if (obj != null && obj != NoValue.NULL_VALUE)
					{
						typedList.add(new UserMessage((NoValue)obj));							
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
	
	public List<Challenge> getChallenges()
	{
		return challenges;
	}
	/**
	 * Stores the list as given, with no copy.
	 */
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

/*
 * Parses a textual action request once, in the constructor, into an action ID to perform or a list
 * of properties to append or update. errorText is set when the text is malformed or the action ID
 * is unknown. dispatchRequest picks the parser by prefix, and parseParts splits the text after the
 * prefix into name:value Parts. resolve later applies the result to a GMLViewSource, resolving
 * @const/ values through TopGML.
 */
package com.eldato.gml;

import com.eldato.android.action.ServerAction;

import java.util.ArrayList;

public class ActionRequest {

	// Request forms:
	//   ACTION_ID                                          performs the action with that ID
	//   #perform/ACTION_ID:...                             performs the action named left of ':'
	//   #append/name:value  or  #append/[name:value,...]   appends properties
	//   #update/name:value  or  #update/[name:value,...]   replaces properties
	// A value starting with @const/ is resolved as a constant.

	public static class Part{

		public String left;
		public String right;

		/**
		 * Splits at the first colon only, so a:b:c gives left a and right b:c. The text must
		 * contain a colon, which checkPropertySeparator checks before any Part is built.
		 */
		public Part (String part){
			int colonIndex = part.indexOf(":");
			left = part.substring(0, colonIndex).trim();
			right = part.substring(colonIndex + 1).trim();
		}
		public boolean hasConstant(){
			return right.startsWith("@const/");
		}
		public String resolvedConstant(String selfID, TopGML topGML) {
			return topGML.getConstant(selfID, right);
		}
	}

	private String requestText;
	private String actionId;
	private Part[] appendParts;
	private Part[] updateParts;
	private String errorText;

	public ActionRequest(String actionRequestText, GMLViewSource viewSource){
		requestText = actionRequestText;
		dispatchRequest(viewSource);
	}
	public String getErrorText() {
		return errorText;
	}

	public boolean hasError(){
		return errorText != null;
	}

	public boolean isAppend(){
		return appendParts != null;
	}

	public boolean isPerform(){
		return actionId != null;
	}

	public boolean isUpdate(){
		return updateParts != null;
	}

	public void resolve(GMLViewSource cwg, String selfID, TopGML topGML) {
		if(isPerform()){
			cwg.performAction(ServerAction.findAction(actionId, cwg.getActions()));
		}else if(isAppend()){
			for(Part part:appendParts){
				if(part.hasConstant())
					cwg.appendConstant(part.left, part.resolvedConstant(selfID, topGML));
				else
					cwg.appendProperty(part.left, part.right);
			}
		}else if(isUpdate()){
			for(Part part:updateParts){
				if(part.hasConstant())
					cwg.updateConstant(part.left, part.resolvedConstant(selfID, topGML));
				else
					cwg.updateProperty(part.left, part.right);
			}
		}
	}
	/**
	 * Only perform requests act here; append and update requests are ignored.
	 */
	public void resolve(GMLViewSource cwg, int serverIndex) {
		if(isPerform()){
			cwg.performAction(ServerAction.findAction(actionId, cwg.getActions()), serverIndex);
		}
	}

	/**
	 * treatmentKey is the prefix already matched by dispatchRequest. For #update/[w:1,h:2], the
	 * text after the slash loses its brackets and is split on each comma, giving Parts w=1 and
	 * h=2. A part without a colon sets errorText, but valid parts are still kept. parts stays null
	 * only when no part was found, and then a generic malformed message is used if no specific one
	 * was set.
	 */
	private Part[] parseParts(String treatmentKey) {
		Part[] parts = null;
		ArrayList<Part> partList = new ArrayList<>();
		int appendLength = treatmentKey.length();
		String toCheck = requestText.substring(appendLength);
		if(!toCheck.startsWith("/")){
			errorText = "Malformed action ID request.  (expecting '/' after " + treatmentKey + "): " + requestText;
		}else{
			toCheck = toCheck.substring(1);
			if(toCheck.startsWith("[")){
				if(!toCheck.endsWith("]")){
					errorText = "Malformed action ID request.  (unmatched brackets): " + requestText;
				}else{
					toCheck = toCheck.substring(1, toCheck.length() - 1);
					String[] partsToCheck = toCheck.split(",");
					for(String part:partsToCheck){
						if(checkPropertySeparator(part))
							partList.add(new Part(part));
					}
				}
			}else{
				if(checkPropertySeparator(toCheck))
					partList.add(new Part(toCheck));
			}
		}
		if(partList.size() == 0 && errorText == null)
			errorText = malformedRequestMessage();
		else{
			parts = new Part[partList.size()];
			partList.toArray(parts);
		}
		return parts;
	}

	private String malformedRequestMessage() {
		return "Malformed action ID request: " + requestText;
	}

	private void dispatchRequest(GMLViewSource cwg) {
		if(requestText.startsWith("#perform")){
			parsePerform(cwg);
		}else if(requestText.startsWith("#update")){
			parseUpdate(cwg);
		}else if(requestText.startsWith("#append")){
			parseAppend(cwg);
		}else{
			parseBareAction(cwg);
		}
	}

	private void parseAppend(GMLViewSource cwg) {
		Part[] toSet = parseParts("#append");
		if(!hasError())
			appendParts = toSet;
	}
	private void parsePerform(GMLViewSource cwg) {
		Part[] toSet = parseParts("#perform");
		// The action ID is the left side of the single part, so #perform/save:x looks up save.
		if(!hasError() && toSet.length > 1)
			errorText = "Only one action ID may be specified on a #perform: " + requestText;
		else if(!hasError()){
			actionId = toSet[0].left;
			if(ServerAction.findAction(actionId, cwg.getActions()) == null){
				errorText = "Action ID not found: " + actionId;
			}
		}
	}
	/**
	 * Any text without a known prefix is taken whole as an action ID.
	 */
	private void parseBareAction(GMLViewSource cwg) {
		actionId = requestText;
		if(ServerAction.findAction(actionId, cwg.getActions()) == null){
			errorText = "Action ID not found: " + actionId;
		}
	}
	private void parseUpdate(GMLViewSource cwg) {
		Part[] toSet = parseParts("#update");
		if(!hasError())
			updateParts = toSet;
	}

	private boolean checkPropertySeparator(String aStatement) {
		if(aStatement.indexOf(":") == -1){
			errorText = "Malformed action ID request.  (missing property/value separator of ':'):" + requestText;
			return false;
		}
		return true;
	}

}

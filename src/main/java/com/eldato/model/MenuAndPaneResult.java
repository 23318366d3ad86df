/*
 * Base for combined responses that carry optional menu and pane definitions; the package-private
 * setters let subclasses such as EditorResult and QueryResult fill them, while outside callers can
 * only read them.
 */
package com.eldato.model;

public class MenuAndPaneResult extends WsObject {

	private MenuDefList menuDefsResult;
	private PaneDefResult paneDefResult;
	
	final public MenuDefList getMenuDefsResult() {
		return menuDefsResult;
	}
	
	final void setMenuDefsResult(MenuDefList menuDefsResult) {
		this.menuDefsResult = menuDefsResult;
	}
	
	final public PaneDefResult getPaneDefResult() {
		return paneDefResult;
	}

	final void setPaneDefResult(PaneDefResult paneDefResult) {
		this.paneDefResult = paneDefResult;
	}
	
	
}

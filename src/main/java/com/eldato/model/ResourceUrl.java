package com.eldato.model;

import java.util.UUID;

public class ResourceUrl {
	
	/**
	 * Shared by all instances and never reset, so each internal URL gets a distinct number within
	 * the process.
	 */
	private static long nextId = 1;

	private boolean local;
	private PropertyBag handle;
	private String uuid; // generated, deterministic from the URL and the dialog affinity
	private String url;
	private boolean modified;
	
	/**
	 * Takes the last path segment and cuts it at its last '_'. For example, ".../files/photo_12"
	 * gives "photo". A segment without '_' is returned whole.
	 */
	public String getResourceName() {
		String n = null;
		String url = getUrl();
		if (url != null) {
			n = url.substring(url.lastIndexOf('/') + 1, url.length());
			int underscore = n.lastIndexOf('_');
			if (underscore >= 0) {
				n = n.substring(0, underscore);
			}
		}
		return n;
	}
	
	public String getUrl() {	
		String u = null;
		if ( this.isInternal() ) {
			// internal resources get a generated URL on first use
			if (url == null) {
				this.url = "internal://" + (ResourceUrl.nextId++);
			}
			u = this.url;				
		} else if ( this.local ) {
			if (url != null) {
				u = ( url.startsWith("/") ? "file://" + url : "file:///" + url );
			}
		} else {
			u = url;						
		}
		return u;
	}

	public PropertyBag getHandle() {
		return this.handle;
	}
	
	/**
	 * Cached on the first call that has a URL, so later calls return the same uuid whatever
	 * dialogAffinity they pass. Stays null, and is retried, while the URL is null.
	 */
	public String getUuid(String dialogAffinity) {
		if (this.uuid == null) {
			if (this.getUrl() != null) {
				String uid = this.getUrl();
				if (dialogAffinity != null) {
					// Resolve to same URL but in different dialog yields different resource uuid
					uid += dialogAffinity;
				}
				// nameUUIDFromBytes is deterministic, so equal input strings always map to the
				// same uuid.
				this.uuid = UUID.nameUUIDFromBytes(uid.getBytes()).toString();
			}
		}
		return this.uuid;
	}

	public boolean isInternal() {
		// The handle key is cast to String, so a key of any other type throws ClassCastException.
		return this.getHandle() != null && this.getHandle().getValue() != null && !((String) this.getHandle().getValue()).isEmpty();
	}

	public ResourceUrl(String url) {
		this.local = false;
		// The literal string "null" is treated like a missing URL.
		if(url!=null && !url.equals("null") && !url.isEmpty()) {
			this.url = url;
			this.local = UrlUtils.isLocalUrl(url);
		} else {
			this.url = null;
		}
	}
	
	/**
	 * The handle must be non-null because its properties are read at once. An empty "webURL"
	 * leaves url null.
	 */
	public ResourceUrl(PropertyBag handle) {
		this.handle = handle;
		String webUrl = (String) handle.getProperties().get("webURL");
		if(webUrl!=null && !webUrl.isEmpty()) {
			this.url = webUrl;
			this.local = UrlUtils.isLocalUrl(url);					
		} else {
			this.local = false;
		}
	}
	
	public boolean isLocal() {
		return local;
	}

	public boolean isModified() {
		// A URL without a handle always counts as modified.
		return this.handle==null || modified;
	}

	public void markModified() {
		this.modified = true;
	}

	public void setUrl(String url) {
		this.url = url;
		this.local = UrlUtils.isLocalUrl(url);
		this.modified = true;
	}

}

package com.eldato.model;

public class SystemContext {

    private String hostUrl;
    private String callPath;

    public SystemContext(String pHostURL, String pCallPath) {
        if (pHostURL == null) {
            throw new IllegalArgumentException("pHostURL cannot be null.");
        }
        if (pCallPath == null) {
            throw new IllegalArgumentException("pCallPath cannot be null.");
        }
        if (!pHostURL.startsWith("http")) {
            throw new IllegalArgumentException("Invalid HTTP protocol: " + pHostURL);
        }
        this.setHostUrl(pHostURL);
        this.setCallPath(pCallPath);
    }

    public final String getHostUrl() {
        return hostUrl;
    }

    private void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public final String getCallPath() {
        return callPath;
    }

    private void setCallPath(String callPath) {
        this.callPath = callPath;
    }
}

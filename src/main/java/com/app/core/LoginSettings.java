package com.app.core;

/**
 * Where and as whom ClientApplication logs on: host path, tenant, user and password. The logon
 * screens build it and hand it over through setSettings; setCredentials later replaces user and
 * password.
 */
public class LoginSettings {

    private String hostPath;

    private String tenantId;

    private String userId;

    private String password;

    /**
     * Kept as given; the logon screens pass "" and nothing reads it.
     */
    private String extra;

    public LoginSettings(String hostPath, String tenantId, String userId, String password, String extra) {
        this.hostPath = hostPath;
        this.tenantId = tenantId;
        this.userId = userId;
        this.password = password;
        this.extra = extra;
    }

    public String getHostPath() {
        return hostPath;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}

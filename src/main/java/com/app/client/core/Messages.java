package com.app.client.core;

/**
 * Texts shown by the list and panel views.
 */
public class Messages {

    public static final String refresh_in_progress = "Refresh in progress, please wait.";

    public static final String server_currently_busy = "The server is currently busy, please try again.";

    public static final String no_data_ = "No data.";

    public static final String noData = "No data";

}

/*
 * Read-only value holder: each field has a getter and no setter. A field that is never filled
 * keeps Java's default of 0 or null, and nothing here checks the values.
 */
package com.calvotro.clover_app.models;

/**
 * The server's latest release, e.g. {"version_code":7,"version_name":"0.1.6","title":"..","update_log":".."}.
 */
public class UpdateInfoModel {
    private int version_code;
    private String version_name;
    private String title;
    private String update_log;

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdate_log() {
        return update_log;
    }
}

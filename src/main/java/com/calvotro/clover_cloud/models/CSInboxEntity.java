/*
 * Models the inbox answer as a list of entries read from JSON. The field names match the server's
 * snake_case keys, and there are no setters.
 */
package com.calvotro.clover_cloud.models;

import com.calvotro.clover_cloud.helpers.CSBooleanSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.util.List;

/**
 * The user's inbox, newest first as the server sends it.
 */
public class CSInboxEntity {

    private List<EntriesEntity> entries;

    public List<EntriesEntity> getEntries() {
        return entries;
    }

    /**
     * Serializable so that a single entry can travel in a Bundle or an Intent extra.
     */
    public static class EntriesEntity implements Serializable {

        private String token;
        private String title;
        private String summary;
        private String url;
        /** Seconds since the epoch. */
        private long published_at;
        // Parsed with a plain Gson, so the 1/0 forms are accepted here.
        @JsonAdapter(CSBooleanSerializer.class)
        private boolean read;
        /**
         * The sender's display fields; any of them may be null when the server leaves it out.
         */
        private String user_nickname;
        private String user_username;
        private String user_avatar_url;

        public String getToken() {
            return token;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns seconds, not milliseconds, so multiply by 1000 before comparing with
         * System.currentTimeMillis or building a Date; for example, 1000 seconds becomes 1000000
         * ms.
         */
        public long getPublished_at() {
            return published_at;
        }

        public boolean isRead() {
            return read;
        }

        public String getUser_nickname() {
            return user_nickname;
        }

        public String getUser_username() {
            return user_username;
        }

        public String getUser_avatar_url() {
            return user_avatar_url;
        }
    }
}

package com.calvotro.clover_app.models;

import java.util.List;

/**
 * The server's splash screens, e.g. {"intros":[{"file_url":"https://../a1.jpg","click_url":"https://..",
 * "start_at":1700000000,"end_at":1800000000,"duration":3,"wifi_only":true}]}.
 * Times are in seconds; 0 leaves that end of the window open.
 */
public class IntroModel {
    private List<IntroItem> intros;

    public List<IntroItem> getIntros() {
        return intros;
    }

    public static class IntroItem {
        private String file_url;
        private String click_url;
        private long start_at;
        private long end_at;
        private int duration;
        private boolean wifi_only;

        public String getFile_url() {
            return file_url;
        }

        public String getClick_url() {
            return click_url;
        }

        /**
         * Seconds on screen; 0 means the default.
         */
        public int getDuration() {
            return duration;
        }

        /**
         * Media that may only be fetched over Wi-Fi.
         */
        public boolean isWifi_only() {
            return wifi_only;
        }

        public boolean isActive(long nowSeconds) {
            return (start_at == 0 || start_at <= nowSeconds) && (end_at == 0 || nowSeconds < end_at);
        }

        /**
         * The name the media is stored under in the app's files directory.
         */
        public String getFileName() {
            return "cs_intro_" + Integer.toHexString(file_url.hashCode());
        }
    }
}

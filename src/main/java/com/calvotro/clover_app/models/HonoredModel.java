package com.calvotro.clover_app.models;

import java.util.List;

/**
 * The maker's other apps, shown in a list, and an optional recommendation shown once as an
 * overlay. Channels listed in hide_channels show neither.
 * e.g. {"title":"Our apps","hide_channels":["storeA"],
 *       "apps":[{"name":"..","summary":"..","icon":"https://..","url":"https://.."}],
 *       "recommend":{"enabled":1,"image":"https://..","url":"https://.."}}
 */
public class HonoredModel {
    private String title;
    private List<String> hide_channels;
    private List<HonoredApp> apps;
    private Recommend recommend;

    public String getTitle() {
        return title;
    }

    public List<HonoredApp> getApps() {
        return apps;
    }

    public Recommend getRecommend() {
        return recommend;
    }

    /**
     * True when nothing of this model may be shown in the given channel.
     */
    public boolean isHiddenInChannel(String channel) {
        return hide_channels != null && channel != null && hide_channels.contains(channel);
    }

    public static class HonoredApp {
        private String name;
        private String summary;
        private String icon;
        private String url;

        public String getName() {
            return name;
        }

        public String getSummary() {
            return summary;
        }

        public String getIcon() {
            return icon;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Recommend {
        private boolean enabled;
        private String image;
        private String url;

        public boolean isEnabled() {
            return enabled;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }
}

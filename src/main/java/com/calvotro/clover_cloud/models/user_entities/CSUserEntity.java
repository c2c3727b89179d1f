package com.calvotro.clover_cloud.models.user_entities;

import java.io.Serializable;

/**
 * The cloud user. Serializable, because the settings and More screens pass it in arguments.
 */
public class CSUserEntity implements Serializable {

    private String username;
    private String nickname;
    private String masked_email;
    private String avatar;
    private String cover;
    private InfoEntity info;

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMasked_email() {
        return masked_email;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCover() {
        return cover;
    }

    /**
     * Never null: an answer without an info block gets an empty one, so the profile editor can
     * write bio and location into it.
     */
    public InfoEntity getInfo() {
        if (info == null) {
            info = new InfoEntity();
        }
        return info;
    }

    public static class InfoEntity implements Serializable {

        private String bio;
        private String location;

        public String getBio() {
            return bio;
        }

        public void setBio(String bio) {
            this.bio = bio;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }
}

package com.calvotro.clover_app.models;

/**
 * Carries the honored apps to the screen that shows them.
 */
public class MessageHonored {
    private final HonoredModel mHonoredModel;

    public MessageHonored(HonoredModel honoredModel) {
        mHonoredModel = honoredModel;
    }

    public HonoredModel getHonoredModel() {
        return mHonoredModel;
    }
}

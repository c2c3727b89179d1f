package com.calvotro.jewel.models;

import java.io.Serializable;

/**
 * Display settings of one entry (JSON "ui_sets"). A focus item with is_focus_pin 1 heads a pin
 * group, and the focus items after it with the same focus_pin_group join it (Presenter.mergeFocusData).
 */
public class UiSetsEntity implements Serializable
{
    private int is_focus_pin;
    private int focus_pin_group;
    private int is_focus_title_hidden;

    public int getIs_focus_pin()
    {
        return is_focus_pin;
    }

    public int getFocus_pin_group()
    {
        return focus_pin_group;
    }

    public int getIs_focus_title_hidden()
    {
        return is_focus_title_hidden;
    }
}

/*
 * Looks up the four layouts by id in the given source view and stores them in the fragment's
 * fields, then sets them back to null on unbind. findRequiredViewAsType throws when a view is
 * missing or of the wrong type, naming the field in its message.
 */
package com.calvotro.jewel.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvotro.jewel.R;

public class MoreFragment_ViewBinding implements Unbinder {
    private MoreFragment target;

    public MoreFragment_ViewBinding(MoreFragment target, View source) {
        this.target = target;


        target.mWarpper = Utils.findRequiredViewAsType(source, R.id.wrapper, "field 'mWarpper'", LinearLayout.class);
        target.mUserFavWarpper = Utils.findRequiredViewAsType(source, R.id.user_favs_warpper, "field 'mUserFavWarpper'", LinearLayout.class);
        target.mUserSignWarpper = Utils.findRequiredViewAsType(source, R.id.user_sign_warpper, "field 'mUserSignWarpper'", LinearLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
    }

    @Override
    public void unbind() {
        MoreFragment target = this.target;
        // A second unbind is an error, not a no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWarpper = null;
        target.mUserFavWarpper = null;
        target.mUserSignWarpper = null;
        target.mScrollView = null;
    }
}

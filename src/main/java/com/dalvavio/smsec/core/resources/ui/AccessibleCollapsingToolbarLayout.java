/*
 * A CollapsingToolbarLayout that, each time it is attached to a window, clears its AppBarLayout
 * scroll flags when AccessibilityHelper.isEnabled reports true, so the toolbar stays in place
 * instead of scrolling away.
 */
package com.dalvavio.smsec.core.resources.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class AccessibleCollapsingToolbarLayout extends CollapsingToolbarLayout {

    public AccessibleCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public AccessibleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccessibleCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void clearScrollFlagsIfLarge() {
        if (AccessibilityHelper.isEnabled(getContext())) {
            //remove scroll flags
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) getLayoutParams();
            // Zero clears every flag, including scroll and exit-until-collapsed; the cast above
            // throws ClassCastException if the parent is not an AppBarLayout.
            params.setScrollFlags(0);
            // Setting the params again makes the parent apply the changed flags.
            setLayoutParams(params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Flags are only cleared here and are never restored when the setting is off.
        clearScrollFlagsIfLarge();
    }
}

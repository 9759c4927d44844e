package com.obnomex.uilib;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScrollCallback extends AppBarLayout.Behavior.DragCallback
{
    private boolean draggable = true;
    private AppBarLayout appBar;

    /**
     * Expands or collapses the app bar this callback last served; an expanded bar (loading or
     * empty screens) cannot be dragged.
     */
    public void setExpanded(boolean expanded, boolean animate)
    {
        draggable = !expanded;
        if (appBar != null)
            appBar.setExpanded(expanded, animate);
    }

    @Override
    public boolean canDrag(@NonNull AppBarLayout appBarLayout)
    {
        appBar = appBarLayout;
        return draggable;
    }
}

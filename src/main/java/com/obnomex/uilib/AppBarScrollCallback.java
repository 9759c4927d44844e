package com.obnomex.uilib;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScrollCallback extends AppBarLayout.Behavior.DragCallback
{
    private boolean draggable = true;

    // not supported
    public void setFlags(boolean first, boolean second)
    {
        draggable = first && second;
    }

    @Override
    public boolean canDrag(@NonNull AppBarLayout appBarLayout)
    {
        return draggable;
    }
}

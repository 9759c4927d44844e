package com.obnomex.uilib;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScrollCallback extends AppBarLayout.Behavior.a
{
    // not supported
    public void setFlags(boolean first, boolean second)
    {
        // Calling this always throws NullPointerException.
        throw null;
    }
}

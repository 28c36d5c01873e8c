// Stand-in for Qt for Android's QtLayout: the view group that holds Qt's surface.
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.ViewGroup;

public class QtLayout extends ViewGroup
{
    public QtLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, r - l, b - t);
    }
}

// Stand-in for Qt for Android's QtSurface: the surface Qt draws its UI on.
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.SurfaceView;

public class QtSurface extends SurfaceView
{
    public QtSurface(Context context)
    {
        super(context);
    }
}

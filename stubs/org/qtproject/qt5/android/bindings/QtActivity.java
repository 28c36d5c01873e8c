// Stand-in for Qt for Android's QtActivity: Qt is the host that loads this app and no registry
// serves its classes. It gives the activity Qt's content (a QtLayout holding one QtSurface) and
// logs each key that reaches Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

public class QtActivity extends Activity
{
    private static final String TAG = "QtActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Qt hands the app's native side its files folder, which creates the folder.
        getFilesDir();
        QtLayout layout = new QtLayout(this);
        layout.addView(new QtSurface(this));
        setContentView(layout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Main activity that hands itself to Tools on create and resume and keeps a static pointer to the
 * live instance. It turns the platform's permission result into a single callback:
 * RequestPermission stores the callback and asks through that instance, then
 * onRequestPermissionsResult hands over the outcome once and clears it.
 */
package com.my.sjustice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.my.sjustice.tools.Tools;

/**
 * The game's main activity: it starts Tools and answers the permission requests that Tools makes.
 */
public class StartActivity extends Activity
{
    public interface RequestPermissionCallback
    {
        void OnPermissionsResult(boolean granted);
    }

    /**
     * Lets onRequestPermissionsResult ignore results of requests made with other codes.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private static StartActivity mInstance;
    /**
     * Holds one pending request. A second RequestPermission before the answer replaces the first
     * callback, which then never fires.
     */
    private static RequestPermissionCallback mPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInstance = this;
        Tools.OnCreate(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Tools.OnResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cleared only if it still points at this activity, so a newer instance created before the
        // old one is destroyed is kept.
        if (mInstance == this)
            mInstance = null;
        super.onDestroy();
    }

    /** Asks for the permission through the running activity; the callback gets true when it is granted. */
    public static void RequestPermission(String permission, RequestPermissionCallback callback)
    {
        mPermissionCallback = callback;
        // Needs a running activity, because mInstance is null before onCreate and after onDestroy.
        mInstance.requestPermissions(new String[] { permission }, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || mPermissionCallback == null)
            return;
        // Cleared before the call, so a callback that starts another request does not have its new
        // callback wiped afterwards.
        RequestPermissionCallback callback = mPermissionCallback;
        mPermissionCallback = null;
        // An empty grantResults, as for a cancelled request, counts as denied.
        callback.OnPermissionsResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}

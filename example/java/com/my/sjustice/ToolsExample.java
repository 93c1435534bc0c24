/*
 * Drives the game's Tools helpers from a test. It builds StartActivity, which hands itself to
 * Tools, then calls each helper in turn and prints its answer, so every helper runs only after the
 * activity exists.
 */
package com.my.sjustice;

import com.my.sjustice.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Example: starts the game's activity under Robolectric and calls the Tools helpers the way the
 * engine's scripts do, printing what each returns. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsExample {

    @Test
    public void run() {
        // Registered before the activity is built, so the external directory exists when the
        // helpers ask for it.
        ShadowEnvironment.addExternalDir("external");
        // setup() runs onCreate and onResume, which call Tools.OnCreate and Tools.OnResume;
        // StartActivity.RequestPermission relies on the instance stored during onCreate.
        Robolectric.buildActivity(StartActivity.class).setup();
        Tools.NeedRequestPermission("android.permission.CAMERA",
                notGranted -> System.out.println("NeedRequestPermission(CAMERA): " + notGranted));
        System.out.println("IsExternalMusicPlaying: " + Tools.IsExternalMusicPlaying());
        System.out.println("GetApkPath: " + Tools.GetApkPath());
        System.out.println("GetNoBackupFilesDir: " + Tools.GetNoBackupFilesDir());
        System.out.println("GetExternalPath: " + Tools.GetExternalPath());
        System.out.println("PackageVersion(com.facebook.katana): " + Tools.PackageVersion("com.facebook.katana"));
        System.out.println("GetDisplayWidth x GetDisplayHeight: " + Tools.GetDisplayWidth() + " x " + Tools.GetDisplayHeight());
        System.out.println("GetDPI: " + Tools.GetDPI());
        // Read before and after the copy, so the output shows whether CopyToClipboard changed what
        // GetClipboard returns.
        System.out.println("GetClipboard before copy: " + Tools.GetClipboard());
        Tools.CopyToClipboard("hello from the engine");
        System.out.println("GetClipboard after copy: " + Tools.GetClipboard());
        byte[] asset = Tools.ReadAsset("apk.txt");
        // A null from ReadAsset is printed as "null" instead of being turned into a String.
        System.out.println("ReadAsset(apk.txt): " + (asset == null ? null : new String(asset)));
        System.out.println("IsWifiConnection: " + Tools.IsWifiConnection());
        // The quotes make an empty extra visible in the output.
        System.out.println("getStringExtra(token): \"" + Tools.getStringExtra("token") + "\"");
    }
}

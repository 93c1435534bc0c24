/*
 * Robolectric tests for Tools' static helpers. Each test brings StartActivity through its
 * lifecycle, calls Tools, then checks the result or the effect a shadow recorded, such as the next
 * started activity, the latest toast or dialog, or the last permission request.
 */
package com.my.sjustice.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.my.sjustice.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * setup() runs create, start and resume, and get returns the activity.
     */
    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void musicStateIsSampledAtCreateAndResume() {
        // Only created, not started or resumed, so the later lifecycle step can be tested on its
        // own.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).create();
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(Tools.IsExternalMusicPlaying());
        shadowOf(audio).setIsMusicActive(true);
        // Still false right after the shadow turns music on, so the value is read at lifecycle
        // points rather than queried live.
        assertFalse(Tools.IsExternalMusicPlaying());
        controller.start().resume();
        // True once start and resume have run with music active.
        assertTrue(Tools.IsExternalMusicPlaying());
        assertEquals(controller.get().getApplicationInfo().sourceDir, Tools.GetApkPath());
    }

    @Test
    public void permissions() {
        StartActivity activity = start();
        List<Boolean> answers = new ArrayList<>();
        // Asked before the camera is granted, and the callback gets true.
        Tools.NeedRequestPermission(Manifest.permission.CAMERA, answers::add);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the grant the same call gives false.
        Tools.NeedRequestPermission(Manifest.permission.CAMERA, answers::add);

        Tools.RequestPermission(Manifest.permission.RECORD_AUDIO, answers::add);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The result is fed back with the request code the activity recorded, as the system would
        // after the user answers.
        activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Answers in call order: true before the grant, false after it, true for the granted
        // RECORD_AUDIO request.
        assertEquals(List.of(true, false, true), answers);
    }

    @Test
    public void directories() {
        StartActivity activity = start();
        assertEquals(activity.getNoBackupFilesDir().getPath(), Tools.GetNoBackupFilesDir());

        File[] dirs = activity.getExternalFilesDirs(null);
        // With the first volume not emulated, Tools is expected to give getExternalFilesDir(null).
        ShadowEnvironment.setExternalStorageEmulated(dirs[0], false);
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Tools.GetExternalPath());
        // Marked emulated, the first volume's own path is expected, and making it removable as
        // well leaves the answer unchanged.
        ShadowEnvironment.setExternalStorageEmulated(dirs[0], true);
        assertEquals(dirs[0].getAbsolutePath(), Tools.GetExternalPath());
        ShadowEnvironment.setExternalStorageRemovable(dirs[0], true);
        assertEquals(dirs[0].getAbsolutePath(), Tools.GetExternalPath());
    }

    /**
     * Robolectric reflector that calls Environment.isExternalStorageRemovable directly, skipping
     * any shadow.
     */
    @ForType(Environment.class)
    interface EnvironmentReflector {
        @Static @Direct
        boolean isExternalStorageRemovable(File path);
    }

    /** The framework's own removable check, which throws for a path on no volume; Robolectric's answers false. */
    @Implements(Environment.class)
    public static class FrameworkRemovableCheck extends ShadowEnvironment {
        @Implementation
        protected static boolean isExternalStorageRemovable(File path) {
            return reflector(EnvironmentReflector.class).isExternalStorageRemovable(path);
        }
    }

    @Test
    @Config(shadows = FrameworkRemovableCheck.class)
    public void unmountedVolumeIsSkipped() {
        StartActivity activity = start();
        // An unknown storage state makes the first external files dir null, and Tools must then
        // answer null instead of failing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertNull(activity.getExternalFilesDirs(null)[0]);
        assertNull(Tools.GetExternalPath());
    }

    @Test
    public void urlsAndPackageVersions() {
        StartActivity activity = start();
        // OpenUrl starts an activity whose data is the URL itself.
        Tools.OpenUrl("https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());

        String page = "https://www.facebook.com/somepage";
        // PackageVersion gives -1 for a package that is not installed; without the app the page
        // URL is opened as is.
        assertEquals(-1, Tools.PackageVersion("com.facebook.katana"));
        Tools.OpenFacebookUrl(page);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        installFacebook(activity, 3002849);
        assertEquals(3002849, Tools.PackageVersion("com.facebook.katana"));
        Tools.OpenFacebookUrl(page);
        assertEquals("fb://page/somepage", shadowOf(activity).getNextStartedActivity().getDataString());

        installFacebook(activity, 3002850);
        Tools.OpenFacebookUrl(page);
        assertEquals("fb://facewebmodal/f?href=" + page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers com.facebook.katana with the given versionCode in the shadow package manager.
     */
    private static void installFacebook(StartActivity activity, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void displayMetrics() {
        StartActivity activity = start();
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        // GetDisplayWidth and GetDisplayHeight are expected to report the real size set here.
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2340);
        shadowOf(display).setXdpi(400f);
        shadowOf(display).setYdpi(420f);
        assertEquals(1080, Tools.GetDisplayWidth());
        assertEquals(2340, Tools.GetDisplayHeight());
        // 410 is the mean of xdpi 400 and ydpi 420: (400 + 420) / 2.
        assertEquals(410f, Tools.GetDPI(), 0.001f);
    }

    @Test
    public void clipboard() {
        start();
        // Before any copy the clipboard reads as null, not "".
        assertNull(Tools.GetClipboard());
        Tools.CopyToClipboard("copied");
        assertEquals("copied", Tools.GetClipboard());
    }

    @Test
    public void readAssetPrefersObbThenApk() throws Exception {
        StartActivity activity = start();
        // Adds an external storage dir to the shadow environment before the OBB is written.
        ShadowEnvironment.addExternalDir("ext");
        int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // The OBB is named main.<versionCode>.<package>.obb inside getObbDir, the name Tools is
        // expected to look for.
        File obb = new File(activity.getObbDir(), "main." + version + "." + activity.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Entries sit under "assets/", so ReadAsset("data/x.bin") must add that prefix when it
            // reads the OBB.
            zip.putNextEntry(new ZipEntry("assets/data/x.bin"));
            zip.write("from obb".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertArrayEquals("from obb".getBytes(StandardCharsets.UTF_8), Tools.ReadAsset("data/x.bin"));
        // apk.txt is not in the OBB, so it must come from the APK's own assets, where the test
        // expects "apk asset".
        assertArrayEquals("apk asset".getBytes(StandardCharsets.UTF_8), Tools.ReadAsset("apk.txt"));
        // An asset found in neither place gives null.
        assertNull(Tools.ReadAsset("missing.bin"));
    }

    @Test
    public void wifiAndIntentExtras() {
        Intent intent = new Intent().putExtra("token", "abc");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network must not count as Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Tools.IsWifiConnection());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Tools.IsWifiConnection());
        // With no active network the answer is false rather than an error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Tools.IsWifiConnection());

        assertEquals("abc", Tools.getStringExtra("token"));
        // A missing extra reads as "" rather than null.
        assertEquals("", Tools.getStringExtra("absent"));
    }

    @Test
    public void toastEmailAndDialogs() {
        StartActivity activity = start();
        Tools.Toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        Tools.SendEmail("a@b.c", "subj", "body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent travels inside the chooser under EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] { "a@b.c" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("subj", email.getStringExtra(Intent.EXTRA_SUBJECT));

        List<Integer> pressed = new ArrayList<>();
        Tools.ShowAlertDialogOk("t", "m", "OK", pressed::add);
        AlertDialog ok = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(ok);
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted, so the callback has fired before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();

        Tools.ShowAlertDialogOkCancel("t", "m", "OK", "Cancel", pressed::add);
        AlertDialog okCancel = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        okCancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each dialog's callback gets the pressed button's constant: positive from the first
        // dialog, negative from the second.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), pressed);
    }
}

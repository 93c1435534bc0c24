/*
 * Static helpers that work through one Activity, stored by OnCreate, to reach Android services:
 * audio state, permissions, storage paths, URLs, screen metrics, clipboard, packaged data, network
 * type, intent extras and simple UI. OnCreate must run before any other method, since each of them
 * uses the stored Activity; OnResume refreshes the cached music flag that IsExternalMusicPlaying
 * returns. Methods that show UI or start activities post their work with runOnUiThread, so they
 * can return before it runs, and they report results only through callbacks. ReadAsset opens an
 * expansion archive lazily, keeps it in shared static state, and falls back to the APK's assets.
 */
package com.my.sjustice.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.my.sjustice.StartActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Tools 
{
	/**
	 * Set only by OnCreate and null until then, so calling any other method first throws a
	 * NullPointerException.
	 */
	private static Activity mActivity;
    /**
     * A snapshot taken in OnCreate and OnResume, not a live value, so it can be stale between
     * those calls.
     */
    private static boolean mIsExternalMusicPlaying;
    /**
     * The installed APK's sourceDir, or null if the package lookup in OnCreate threw.
     */
    private static String  mApkFileName;
    /**
     * Opened at most once by ReadAsset and then reused by later calls; nothing in this class
     * closes it.
     */
    private static ZipFile mObbFile;
    /**
     * Set before the OBB search starts, so a missing file or a failed open is never retried on
     * later ReadAsset calls.
     */
    private static boolean mObbFileChecked;

	private static void logDebug(String msg)
    {
        Log.d("Unity iFly Tools", msg);
	}

	public static void OnCreate(Activity activity)
    {
        mActivity = activity;

        // Records whether another app was already playing music when this Activity was created.
        AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        mIsExternalMusicPlaying = am.isMusicActive();
        logDebug("START: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);

        try {
            // Flags 0 are enough here because only applicationInfo.sourceDir is read.
            mApkFileName = mActivity.getPackageManager()
                .getPackageInfo(mActivity.getApplication().getPackageName(), 0).applicationInfo.sourceDir;
        }
        catch (Exception ex) {
            logDebug("Can't read APK path: " + ex.getMessage());
        }
        logDebug("APK path: " + mApkFileName);
    }
	
    public static void OnResume()
    {
        AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        mIsExternalMusicPlaying = am.isMusicActive();
        logDebug("RESUME: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);
    }

	/**
	 * Checks on the UI thread and passes the callback true when the permission is NOT granted; the
	 * callback runs later, after this method has returned.
	 */
	public static void NeedRequestPermission(final String permission, final StartActivity.RequestPermissionCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				int permissionResult = ContextCompat.checkSelfPermission(mActivity, permission);
				boolean notGranted = permissionResult != PackageManager.PERMISSION_GRANTED;
				callback.OnPermissionsResult(notGranted);
			}
		});
	}

	public static void RequestPermission(String permission, final StartActivity.RequestPermissionCallback callback)
	{
		StartActivity.RequestPermission(permission, callback);
	}

    public static boolean IsExternalMusicPlaying()
    {
        return mIsExternalMusicPlaying;
	}

    public static String GetApkPath()
    {
        return mApkFileName;
    }

    /**
     * On API 21 and up this uses the directory that is excluded from backup; otherwise, or if that
     * call gives null, it uses the normal files directory.
     */
    public static String GetNoBackupFilesDir()
    {
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            file = mActivity.getNoBackupFilesDir();
        if (file == null)
            file = mActivity.getFilesDir();
        return file != null ? file.getPath() : null;
    }

    public static String GetExternalPath()
    {
        File fExternalEmulated = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] dirs = mActivity.getExternalFilesDirs(null);
            // A removable directory wins at once. Otherwise the first emulated one is kept, and if
            // neither is found getExternalFilesDir(null) is used, which can make this method
            // return null. An unmounted volume's entry is null and skipped.
            for (File dir : dirs)
            {
                if (dir == null)
                    continue;
                boolean isRemovable = Environment.isExternalStorageRemovable(dir);
                boolean isEmulated = Environment.isExternalStorageEmulated(dir);
                if (isRemovable)
                    return dir.getAbsolutePath();
                else if (isEmulated && fExternalEmulated == null)
                    fExternalEmulated = dir;
            }
            if (fExternalEmulated != null)
                return fExternalEmulated.getAbsolutePath();
        }
        File fExternal = mActivity.getExternalFilesDir(null);
        return fExternal != null ? fExternal.getAbsolutePath() : null;
    }

	/**
	 * The intent starts on the UI thread; a malformed URL or a missing handler is only logged,
	 * never thrown to the caller.
	 */
	public static void OpenUrl(final String url)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					mActivity.startActivity(i);
				}
				catch (Exception e)
				{
					Log.e("SJ Tools", "Can't open url \""+url+"\": " + e.getLocalizedMessage());
				}
			}
		});
	}

    /**
     * Returns the installed versionCode, or -1 when no package of that name is installed.
     */
    public static int PackageVersion(String pkgName)
    {
        PackageManager manager = mActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return -1;
        }
    }

	/**
	 * The URL is rewritten by getFacebookUrl before the view intent is sent; any failure is logged
	 * like in OpenUrl.
	 */
	public static void OpenFacebookUrl(final String url)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			try
			{
				String finalUrl = getFacebookUrl(mActivity, url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(finalUrl));
				mActivity.startActivity(i);
			}
			catch (Exception e)
			{
				Log.e("SJ Tools", "Can't open facebook url \""+url+"\": " + e.getLocalizedMessage());
			}
			}});
	}

	private static String splitFacebookUrl(String url)
	{
		try
		{
			String objectUrl;
			String[] str = url.split("facebook.com/");
			if (str.length == 2)
				objectUrl = str[1];
			else
				objectUrl = url;
			return objectUrl;
		}
		catch (Exception e)
		{
			return url;
		}
	}

	private static String getFacebookUrl(Context context, String url)
	{
		PackageManager packageManager = context.getPackageManager();
		try {
			logDebug("try find fb app to open url \""+url+"\"...");
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850)
			{
				logDebug("Has new FB app, final URL = fb://facewebmodal/f?href=" + url);
				return "fb://facewebmodal/f?href=" + url;
			} else
			{
				logDebug("Has old FB app, final URL = fb://page/" + splitFacebookUrl(url));
				return "fb://page/" + splitFacebookUrl(url);
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			return url;
		}
	}

	/**
	 * Picks the method by API level. getRealSize on 17+ counts the area taken by system bars,
	 * reflection on getRawWidth covers 14 to 16, and older levels use DisplayMetrics. Any
	 * exception gives 0.
	 */
	public static int GetDisplayWidth()
	{
		Point point = new Point();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
				return point.x;
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				return (Integer) getRawWidth.invoke(display);
			}
			else
			{
				DisplayMetrics metrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return metrics.widthPixels;
			}
		}
		catch (Exception e)
		{
			Log.e("iFly Tools", "Can't get display info: " + e.toString());
			return 0;
		}
	}

	/**
	 * Mirrors GetDisplayWidth for the vertical size, with the same API branches and the same
	 * result of 0 on failure.
	 */
	public static int GetDisplayHeight()
	{
		Point point = new Point();
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
				return point.y;
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				return (Integer) getRawHeight.invoke(display);
			}
			else
			{
				DisplayMetrics metrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return metrics.heightPixels;
			}
		}
		catch (Exception e)
		{
			Log.e("iFly Tools", "Can't get display info: " + e.toString());
			return 0;
		}
	}

	/**
	 * Averages the horizontal and vertical physical densities; for example xdpi 400 and ydpi 410
	 * give 405. Returns 0 if reading the metrics fails.
	 */
	public static float GetDPI()
	{
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return (metrics.xdpi + metrics.ydpi) * 0.5f;
		}
		catch (Exception e)
		{
			Log.e("iFly Tools", "Can't get dpi info: " + e.toString());
			return 0;
		}
	}

    public static void CopyToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "Text" is only the clip's label; the text argument is the content.
        ClipData clip = ClipData.newPlainText("Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns the first clip item's text, or null when there is no clip, no items, or the item
     * holds no text (such as a URI or an intent).
     */
    public static String GetClipboard()
    {
        ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        String res = null;
        // An empty clipboard has no primary clip
        if (clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            if (item.getText() != null)
                res = item.getText().toString();
        }
        return res;
    }

	/**
	 * Looks for "assets/" + name in the main OBB archive first, then in the APK's assets. Returns
	 * null only when both fail.
	 */
	public static byte[] ReadAsset(String name)
    {
        String obbName = "assets/" + name;
        try {
            if (mObbFile == null && !mObbFileChecked) {
                mObbFileChecked = true;
                File obbFolder = mActivity.getObbDir();
                if (obbFolder.exists()) {
                    String pkgName = mActivity.getPackageName();
                    int version = mActivity.getPackageManager()
                            .getPackageInfo(pkgName, 0).versionCode;
                    // For example, versionCode 12 and package com.my.sjustice give
                    // "main.12.com.my.sjustice.obb" inside getObbDir().
                    File obbFile = new File(obbFolder, "main." + version + "." + pkgName + ".obb");
                    logDebug("OBB fileName = " + obbFile.getPath());
                    if (obbFile.exists())
                        mObbFile = new ZipFile(obbFile);
                }
            }
            if (mObbFile != null) {
                ZipEntry entry = mObbFile.getEntry(obbName);
                if (entry != null) {
                    InputStream is = mObbFile.getInputStream(entry);
                    // The buffer is sized from the entry's uncompressed size as recorded in the
                    // archive.
                    int size = (int)entry.getSize();
                    byte[] buffer = new byte[size];
                    int offset = 0;
                    // read can return fewer bytes than asked for, so the loop keeps filling from
                    // the current offset until size bytes are read.
                    while (size > 0) {
                        int r = is.read(buffer, offset, size);
                        size -= r;
                        offset += r;
                    }
                    is.close();
                    return buffer;
                } else {
                    // A missing entry or any exception above falls through to the APK asset lookup
                    // below.
                    logDebug("File " + name + " not found in OBB archive");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logDebug("Can't read asset file from OBB file");
        }

        AssetManager assetManager = mActivity.getAssets();
        try {
            // The buffer size comes from available() on the opened asset stream, and the same fill
            // loop as above reads it.
            InputStream istr = assetManager.open(name, AssetManager.ACCESS_BUFFER);
            int size = istr.available();
            byte[] buffer = new byte[size];
            int offset = 0;
            while (size > 0) {
                int r = istr.read(buffer, offset, size);
                size -= r;
                offset += r;
            }
            istr.close();
            return buffer;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean IsWifiConnection()
    {
        boolean res = false;

        ConnectivityManager connManager = (ConnectivityManager)
			mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the currently active network is checked, so Wi-Fi that is connected but not the
		// default route gives false.
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// No active network means no Wi-Fi connection
		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            res = true;

        return res;
    }

    public static String getStringExtra(String name)
	{
		// An absent extra gives "" rather than null; a present extra that is not a String still
		// gives null from getStringExtra.
		if (!mActivity.getIntent().hasExtra(name))
			return "";
		String str = mActivity.getIntent().getStringExtra(name);
		logDebug("getStringExtra("+name+") = " + str);
		return str;
	}

	/**
	 * OnComplete receives the DialogInterface button constant of the button that was pressed.
	 */
	public interface DialogsCallback
	{
		void OnComplete(int res);
	}

	public static void Toast(final String msg)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Shows the message with the long duration on the UI thread; the call returns
				// before it appears.
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void SendEmail(final String to, final String subject, final String text)
	{
		mActivity.runOnUiThread(new Runnable() {
		public void run() {
			Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND,
				Uri.fromParts("mailto", to, null));
			// setType clears the mailto URI set in the constructor, so the recipient reaches the
			// mail app only through EXTRA_EMAIL.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			// A chooser is always shown, even when only one app can handle the intent.
			mActivity.startActivity(Intent.createChooser(emailIntent,"Send email..."));
		}});
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through the button, and the callback then
	 * gets DialogInterface.BUTTON_POSITIVE (-1).
	 */
	public static void ShowAlertDialogOk(final String title, final String text, final String ok, final DialogsCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
					.setTitle(title)
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.OnComplete(which);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			}
			}
		);
	}

	/**
	 * The same callback serves both buttons; callers tell them apart by BUTTON_POSITIVE (-1) and
	 * BUTTON_NEGATIVE (-2).
	 */
	public static void ShowAlertDialogOkCancel(final String title, final String text, final String ok, final String cancel, final DialogsCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(text)
						.setCancelable(false)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.OnComplete(which);
							}
						})
						.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.OnComplete(which);
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				}
		}
		);
	}
}

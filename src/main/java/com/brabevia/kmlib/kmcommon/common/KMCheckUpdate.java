/*
 * Checks a remote server for a newer build of the running app and leads the user through dialogs
 * to download and install it. check() builds a version URL from the app's short name, opens a
 * "checking" dialog and fetches JSON asynchronously. The reply is parsed into VersionInfo and
 * compared with the installed versionCode. Each step dismisses the single shared updateDialog,
 * shows its replacement and records updateStage, so a reply that arrives after the user closed the
 * checking dialog is dropped. The download goes through the system DownloadManager, tracked by a
 * static request id and a static receiver that installs the file only if its package name and
 * signatures match the installed app.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmcommon.net.KMNetUtil;
import com.brabevia.kmlib.kmcommon.view.KMAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

@SuppressWarnings("unused")
public class KMCheckUpdate
{
	public final static KMLog Log = KMLog.getLog("KMCheckUpdate");

	/**
	 * Id of the one DownloadManager request being followed, shared by all instances so the
	 * receiver can match completion broadcasts; 0 means nothing has been enqueued yet.
	 */
	private static long requestId = 0;
	/** The receiver waiting for the tracked download, or null when none is registered. */
	private static BroadcastReceiver downloadReceiver;
	/**
	 * The one dialog of the current flow; every show step replaces it, and it stays null until
	 * showCheckUpdateDialog runs, which makes the later steps return early.
	 */
	private AlertDialog updateDialog;
	/**
	 * Set by check() and reused for the version URL, the package URL and the download title.
	 */
	private String appName;
	/**
	 * Result of the last check, or null if it could not be parsed; read again later by the wifi
	 * prompt's confirm button and by startDownload.
	 */
	private VersionInfo newVersion;
	/**
	 * The Stage_ value last entered, 0 before any check.
	 */
	private int updateStage = 0;

	/**
	 * Only Stage_CheckUpdate is ever tested, to tell that the checking dialog was closed; the
	 * other values are only recorded.
	 */
	private static final int Stage_CheckUpdate = 1;
	private static final int Stage_CheckWifi = 2;
	private static final int Stage_CheckDownload = 3;
	private static final int Stage_Download = 4;
	private static final int Stage_NoUpdate = 5;

	private static final String APK_EXT = ".apk";
	/**
	 * For app name "notes", the version file is the head plus "notes_V.html" and the package is
	 * the head plus "notes.apk".
	 */
	private static final String URL_HEAD = "https://www.updates.example/android/";
	private static final String URL_TAIL = "_V.html";

	/** The update server: the setting kmcheckupdate.url (a base URL ending in '/') replaces URL_HEAD. */
	private static String urlHead() {
		return System.getProperty("kmcheckupdate.url", URL_HEAD);
	}

	/**
	 * Version record from the server, a JSON object whose keys versionCode, versionName and
	 * description are all optional.
	 */
	public static class VersionInfo {
		public int versionCode;
		public String versionName;
		public String description;
		private static final String VERSION_CODE = "versionCode";
		private static final String VERSION_NAME = "versionName";
		private static final String DESCREPTION = "description";

		/**
		 * True only when all three fields are unset; a record with versionCode 0 but a name still
		 * counts as filled.
		 */
		public boolean isEmpty()
		{
			return (versionCode == 0 && 
				(TextUtils.isEmpty(versionName) && 
				 TextUtils.isEmpty(description)));
		}

		/**
		 * Each key is read only if present, so missing keys keep their defaults;
		 * {"versionCode":12} gives code 12 with null name and description. Returns null for
		 * malformed JSON, for a value getInt cannot read as a number, or for a record with nothing
		 * set.
		 */
		public static VersionInfo parseVersion(String versionJson)
		{
			try {
				JSONObject jsonObject = new JSONObject(versionJson);
				VersionInfo info = new VersionInfo();
				if (jsonObject.has(VERSION_CODE)) {
					info.versionCode = jsonObject.getInt(VERSION_CODE);
				}
				if (jsonObject.has(VERSION_NAME)) {
					info.versionName = jsonObject.getString(VERSION_NAME);
				}
				if (jsonObject.has(DESCREPTION)) {
					info.description = jsonObject.getString(DESCREPTION);
				}
				return (info.isEmpty() ? null : info);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("", "Error to Parse the JsonString : " + versionJson);
				return null;
			}
		}
	}

	/**
	 * The app name is the package name reduced by KMClass.getSimpleName.
	 */
	public void check(Context context)
	{
		String packageName = context.getPackageName();
		String appName = KMClass.getSimpleName(packageName);
		check(context, appName);
	}

	/**
	 * Null context or empty name is ignored silently; with no network a toast is shown and no
	 * dialog is opened.
	 */
	public void check(Context context, String appName)
	{
		if (context == null || TextUtils.isEmpty(appName))
		{
			return ;
		}		
		if (!KMNetUtil.isNetworkAvailable(context)) {
			KMToast.show(context, R.string.kmview_msg_not_open_network, Toast.LENGTH_LONG);
			return ;
		}
		this.appName = appName;
		String verUrl = urlHead() + appName + URL_TAIL;
		checkUpdate(verUrl, context);
	}

	private void checkUpdate(String checkUrl, final Context context)
	{
		// The dialog must exist before the request, because every later step returns early while
		// updateDialog is null.
		showCheckUpdateDialog(context); // first show the update dialog !!!
		try {
			KMHttpUtil.asyncRequest(checkUrl, new KMHttpUtil.RequestListener() {
				@Override
				public void onSuccess(String content) {
        			newVersion = VersionInfo.parseVersion(content);
        			PackageInfo packInfo = KMApplication.getPackageInfo(context);
        			// Any missing piece ends the flow by closing the checking dialog, with only a
        			// log entry.
        			if (packInfo == null || newVersion == null || newVersion.isEmpty()) {
        				Log.e("Failed to check update for invalid version info!");
						updateDialog.dismiss();
        				return ;
        			}
        			// Only a strictly higher server code counts: installed 11 against server 12
        			// offers the update, while 12 against 12 shows the no-update dialog.
        			if (packInfo.versionCode < newVersion.versionCode) {
        				// On a connection other than wifi the user is asked first before the
        				// download is offered.
        				if (!KMNetUtil.isWifi(context)) {
        					showCheckWifiDialog(context);
        				} else {
        					showCheckDownloadDialog(context, newVersion);
        				}
        			} else {
        				setNoUpdateStage(context);
        			}
				}
				@Override
				public void onFailed(int code, String errorMsg) {
	                // A failed request closes the checking dialog and reports the error in a
	                // toast.
	                updateDialog.dismiss();
	                KMToast.show(context, R.string.kmview_msg_error_requesthttp, Toast.LENGTH_LONG);
				}
				@Override
				public void onProgress(long current, long total) {
				}
			});
		} catch (Exception e) {
			Log.e("KMCheckUpdate.checkUpdate() failed for " + e.getMessage());
			e.printStackTrace();
		}
    }

	@SuppressWarnings("deprecation")
	private void showCheckUpdateDialog(Context context)
	{
		updateStage = Stage_CheckUpdate;
		updateDialog = KMAlertDialog.show(context,
			context.getString(R.string.kmview_title_update), 
			context.getString(R.string.kmview_msg_check_update), 
			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    	// The negative button is relabelled so the user can close the check.
    	KMAlertDialog.setButtonContent(updateDialog, 
    		DialogInterface.BUTTON_NEGATIVE, 
    		context.getString(R.string.kmview_str_closeCheck));
	}

	@SuppressWarnings("deprecation")
	private void showCheckWifiDialog(final Context context)
	{
		if (updateDialog == null) {
			return ;
		}
		// The checking dialog is no longer showing, meaning the user closed it before the reply
		// came, so the flow stops here.
		if (updateStage == Stage_CheckUpdate && !updateDialog.isShowing()) {
			return ;
		}
		updateStage = Stage_CheckWifi;
		if (updateDialog.isShowing()){
			updateDialog.dismiss();
		}
		// Yes moves on to the download prompt with the stored newVersion; No has no further
		// action.
		updateDialog = KMAlertDialog.showYesNo(context, 
			context.getString(R.string.kmview_title_update), 
			context.getString(R.string.kmview_msg_check_wifi), 
			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
            		showCheckDownloadDialog(context, newVersion);
    			}
    		},
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    }

	@SuppressWarnings("deprecation")
	private void showCheckDownloadDialog(final Context context, VersionInfo verInfo)
	{
		if (updateDialog == null) {
			return ;
		}
		// Same guard as the wifi prompt: a closed checking dialog ends the flow.
		if (updateStage == Stage_CheckUpdate && !updateDialog.isShowing()) {
			return ;
		}
		updateStage = Stage_CheckDownload;
		if (updateDialog.isShowing()){
			updateDialog.dismiss();
		}

		String desc = context.getString(R.string.kmview_msg_updateInfo);
        updateDialog = KMAlertDialog.showOKCancel(context, 
        	context.getString(R.string.kmview_title_update), 
        	desc, 
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				// The progress dialog replaces the prompt first, then the download is
    				// enqueued.
    				showDownloadDialog(context);
    				startDownload(context);
    			}
    		},
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    	// The positive button is relabelled as the download action.
    	KMAlertDialog.setButtonContent(updateDialog, 
    		DialogInterface.BUTTON_POSITIVE, 
    		context.getString(R.string.kmview_str_download));
	}

	@SuppressWarnings("deprecation")
	private void showDownloadDialog(final Context context)
	{
		if (updateDialog == null) {
			return ;
		}
		// No stage guard is needed, because this is reached only from the download prompt's
		// confirm button.
		updateStage = Stage_Download;
		if (updateDialog.isShowing()){
			updateDialog.dismiss();
		}
		updateDialog = KMAlertDialog.show(context, 
			context.getString(R.string.kmview_title_update), 
			context.getString(R.string.kmview_msg_download), 
			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    	// The download keeps running in DownloadManager whatever the user does here; the receiver
    	// dismisses this dialog when the download completes.
    	KMAlertDialog.setButtonContent(updateDialog, 
    		DialogInterface.BUTTON_NEGATIVE, 
    		context.getString(R.string.kmview_str_downloadInBack));
	}

	@SuppressWarnings("deprecation")
	private void setNoUpdateStage(final Context context)
	{
		if (updateDialog == null) {
			return ;
		}
		updateStage = Stage_NoUpdate;
		if (updateDialog.isShowing()){
			updateDialog.dismiss();
		}
		updateDialog = KMAlertDialog.show(context, 
			context.getString(R.string.kmview_title_update), 
			context.getString(R.string.kmview_msg_no_update),
			5, 
			new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
			});
	}

	private void startDownload(final Context context)
	{
		if (context == null) {
			return ;
		}
		// The receiver is registered before enqueuing, so the completion broadcast cannot arrive
		// with nobody listening.
		registerDownloadBroadcast(context);
    	// For app name "notes" the package URL is urlHead() + "notes.apk".
    	String appUrl = urlHead() + appName + APK_EXT;
    	updateApp(appUrl, newVersion, context);
    }

	/**
	 * Registered on the application context so that it is not tied to the caller's context; a
	 * previous receiver is unregistered first, so only one listens at a time.
	 */
	private void registerDownloadBroadcast(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		Context appContext = context.getApplicationContext();
		if (downloadReceiver != null) {
			appContext.unregisterReceiver(downloadReceiver);
		}
		downloadReceiver = new DownLoadAppReceiver();
		appContext.registerReceiver(downloadReceiver, filter);
	}

	@SuppressLint("NewApi")
    private boolean updateApp(String url, VersionInfo verInfo,
		Context context)
	{
        // Returns false without enqueuing; startDownload ignores the result.
        if (url == null || url.isEmpty() || verInfo == null) {
        	return false;
        }
		DownloadManager dm = (DownloadManager) 
			context.getSystemService(Context.DOWNLOAD_SERVICE);
	    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	    // Both wifi and mobile networks are allowed, so the wifi prompt is only a warning.
	    request.setAllowedNetworkTypes(
	    	DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
	    try {
	    	request.allowScanningByMediaScanner();
	    } catch (Throwable e) {
	    	// media scanning is optional
	    }
	    request.setTitle(
	    	context.getString(R.string.kmview_start_update_title, appName));
	    // Saved in the public Downloads folder as package name, a dot, the version code and
	    // ".apk", for example com.x.app.12.apk.
	    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
	    	context.getPackageName() + "." + verInfo.versionCode + APK_EXT);
	    long id = dm.enqueue(request);
	    // When a new id differs from the one being followed, the older request is removed from
	    // DownloadManager, so only the newest download is followed.
	    if (id != requestId) {
	    	if (requestId != 0) {
	    		dm.remove(requestId);
	    	}
	    	requestId = id;
	    }
	    return true;
    }

    /**
     * True only when the downloaded file's path is found, the file parses as a package with this
     * app's package name, it carries at least one signature, and its signature array equals the
     * installed app's. Any exception gives false.
     */
    private boolean hasInstalledSignature(Context context, DownloadManager dm, long id)
    {
    	String path = null;
    	// The cursor is closed in the finally block even if reading a column throws.
    	Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
    	if (cursor != null) {
    		try {
    			if (cursor.moveToFirst()) {
    				String localUri = cursor.getString(
    					cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
    				if (localUri != null) {
    					// COLUMN_LOCAL_URI holds a URI; getPackageArchiveInfo needs a plain file
    					// system path.
    					path = Uri.parse(localUri).getPath();
    				}
    			}
    		} finally {
    			cursor.close();
    		}
    	}
    	if (path == null) {
    		return false;
    	}
    	try {
    		PackageManager pm = context.getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    		// Arrays.equals compares the signatures element by element, so both their count and
    		// their order must match.
    		return archive != null && installed != null
    			&& context.getPackageName().equals(archive.packageName)
    			&& archive.signatures != null && archive.signatures.length > 0
    			&& Arrays.equals(archive.signatures, installed.signatures);
    	} catch (Exception e) {
    		return false;
    	}
    }

    /**
     * Hands the package to the system installer through a view intent; FLAG_ACTIVITY_NEW_TASK is
     * required because the context here comes from a broadcast receiver, not an activity.
     */
    private void install(Context context, Uri packageUri)
    {
    	String mimeType = "application/vnd.android.package-archive";
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setDataAndType(packageUri, mimeType);
    	context.startActivity(intent);
    }
    
	/**
	 * A non-static inner class, so it can reach updateDialog and the helper methods of the
	 * instance that registered it.
	 */
	class DownLoadAppReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Notification clicks are delivered too, but only completion is handled.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager dm = (DownloadManager) 
					context.getSystemService(Context.DOWNLOAD_SERVICE);

				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completions of other downloads, and an id missing from the intent (read as -1),
				// do not match requestId and are dropped.
				if (id != requestId) {
					return ;
				}
				// Unregisters only while it is still the current receiver, so a newer one
				// registered by a later download stays active.
				if (downloadReceiver == this) {
					context.getApplicationContext().unregisterReceiver(this);
					downloadReceiver = null;
				}
				if (updateDialog != null && updateDialog.isShowing()) {
					updateDialog.dismiss();
				}				
				// A failed or missing download gives a null URI, and then nothing is installed.
				Uri packageUri = dm.getUriForDownloadedFile(id);
				if (packageUri != null) {
					if (hasInstalledSignature(context, dm, id)) {
						install(context, packageUri);
					} else {
						Log.e("Downloaded package does not match the installed application signature!");
					}
				}
			}
		}
	}
}

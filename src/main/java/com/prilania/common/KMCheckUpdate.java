/*
 * Checks a remote server for a newer build of the running app and, if the user agrees, downloads
 * the package through the system DownloadManager and opens the installer. check builds a version
 * URL from the app name, and checkUpdate requests it. The response moves one dialog through the
 * stages: checking, an optional mobile-data warning, download confirmation, then downloading or a
 * no-update notice. Each stage method dismisses the dialog held in updateDialog and replaces it,
 * so updateDialog and updateStage decide whether a late callback may still advance. The download
 * id and the completion receiver are static, so a newer request replaces an older one across
 * instances.
 */
package com.prilania.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.prilania.R;
import com.prilania.net.KMHttpUtil;
import com.prilania.net.KMNetUtil;
import com.prilania.view.KMAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class KMCheckUpdate {
	public static final KMLog Log = KMLog.getLog("KMCheckUpdate");
	
	private static final String APK_EXT = ".apk";
	/**
	 * The version document for an app named N is fetched from URL_HEAD + N + URL_TAIL, and the
	 * package from URL_HEAD + N + APK_EXT.
	 */
	private static final String URL_HEAD = "https://www.update-host.example/android/";
	private static final String URL_TAIL = "_V.html";
	
	/**
	 * Id returned by the last DownloadManager.enqueue; zero means nothing has been enqueued yet.
	 */
	private static long requestId;
	
	/**
	 * At most one receiver is kept registered: registerDownloadBroadcast unregisters the previous
	 * one first, and the receiver clears this field after handling its own completion.
	 */
	private static DownLoadAppReceiver downloadReceiver;
	
	private String appName; 
	/**
	 * Overwritten on every successful response, with null when parsing fails; read later by the
	 * mobile-data dialog and by startDownload.
	 */
	private VersionInfo newVersion;
    private AlertDialog updateDialog;
	
	public static class VersionInfo {
		private static final String VERSION_CODE = "versionCode";
		private static final String VERSION_NAME = "versionName";
		private static final String DESCREPTION = "description";
		
		public int versionCode;
		public String versionName;
		public String description;
		
		/**
		 * True only when all three fields are unset; for example {"versionName":"1.2"} is not
		 * empty even though versionCode stays 0.
		 */
		public boolean isEmpty() {
			return versionCode == 0 
					&& TextUtils.isEmpty(versionName) 
					&& TextUtils.isEmpty(description);
		}
		
		/**
		 * Missing keys keep their defaults. Malformed JSON, a non-numeric versionCode, or an
		 * object with none of the keys all yield null, e.g. "{}".
		 */
		public static VersionInfo parseVersion(String jsonString) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				VersionInfo verInfo = new VersionInfo();
				if(jsonObject.has(VERSION_CODE)) {
					verInfo.versionCode = jsonObject.getInt(VERSION_CODE);
				}
				if(jsonObject.has(VERSION_NAME)) {
					verInfo.versionName = jsonObject.getString(VERSION_NAME);
				}
				if(jsonObject.has(DESCREPTION)) {
					verInfo.description = jsonObject.getString(DESCREPTION);
				}
				if(!verInfo.isEmpty()) {
					return verInfo;
				}
			} catch(JSONException e) {
				e.printStackTrace();
				Log.e("", "Error to Parse the JsonString : " + jsonString);
			}
			return null;
		}
	}
	
	
	/**
	 * updateStage is compared only against Stage_CheckUpdate, in the guards of the mobile-data and
	 * download-confirmation dialogs.
	 */
	private static final int Stage_CheckUpdate = 0x01;
	private static final int Stage_CheckWifi = 0x02;
	private static final int Stage_CheckDownload = 0x03;
	private static final int Stage_Download = 0x04;
	private static final int Stage_NoUpdate = 0x05;
	
	/**
	 * Zero means no check has started on this instance.
	 */
	private int updateStage = 0;
	
	public void check(Context context) {
		String packageName = context.getPackageName();
		// The app name is whatever KMClass.getSimpleName extracts from the package name, so it
		// must match the names used on the server.
		check(context,KMClass.getSimpleName(packageName));
	}
	
	public void check(Context context,String appName) {
		// Null context or empty name returns silently; without a network only a toast is shown and
		// no request is made.
		if(context == null || TextUtils.isEmpty(appName)) return;
		if(!KMNetUtil.isNetworkAvailable(context)) {
			KMToast.show(context, R.string.kmview_msg_not_open_network,Toast.LENGTH_LONG);
			return;
		}
		this.appName = appName;
		String verUrl = URL_HEAD + appName + URL_TAIL;
		checkUpdate(verUrl,context);
	}
	
	private void checkUpdate(String url, final Context context) {
		// The checking dialog is created before the request so that the later stage methods find a
		// non-null updateDialog in Stage_CheckUpdate.
		showCheckUpdateDialog(context);
		// Request the version info and compare it with the installed version
		try {
			KMHttpUtil.asyncRequest(url, new KMHttpUtil.RequestListener(){

				@Override
				public void onSuccess(String jsonString) {
					newVersion = VersionInfo.parseVersion(jsonString);
					PackageInfo packInfo = KMApplication.getPackageInfo(context);
					if(packInfo != null && newVersion != null && !newVersion.isEmpty()) {
						// Only a strictly higher remote versionCode offers an update: installed 12
						// with remote 12 shows the no-update notice, while remote 13 continues.
						if(packInfo.versionCode < newVersion.versionCode) {
							// On Wi-Fi the mobile-data warning is skipped and the download
							// confirmation appears directly.
							if(KMNetUtil.isWifi(context)) {
								showCheckDownloadDialog(context, newVersion);
							} else {
								showCheckWifiDialog(context);
							}
						} else { //Current is newest version
							setNoUpdateStage(context);
						}
					} else{
						// Covers a missing package info, a null parse result or empty version
						// info; the checking dialog simply closes.
						Log.e("Failed to check update for invalid version info!");
						updateDialog.dismiss();
					}
				}

				@Override
				public void onFailed(int responseCode, String errorMessage) {
					updateDialog.dismiss();
					KMToast.show(context, R.string.kmview_msg_error_requesthttp,Toast.LENGTH_LONG);
				}
			});
		} catch(Exception e) {
			// Only exceptions thrown out of the asyncRequest call itself land here.
			Log.e("KMCheckUpdate.checkUpdate() failed for " + e.getMessage());
			e.printStackTrace();
		}

	}
	
	private void showCheckUpdateDialog(final Context context) {
		updateStage = Stage_CheckUpdate;
		updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), 
				context.getString(R.string.kmview_msg_check_update), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Do nothing
					}
		});
		// The negative button is relabelled as the close action; its click handler does nothing
		// itself.
		KMAlertDialog.setButtonContent(updateDialog, DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.kmview_str_closeCheck));
	}
	
	private void showCheckWifiDialog(final Context context) {
		// If the user closed the checking dialog before the response arrived, the stage is still
		// Stage_CheckUpdate and the flow is dropped without showing anything.
		if(updateDialog == null || (updateStage==Stage_CheckUpdate&&!updateDialog.isShowing())) {
			return;
		}
		updateStage = Stage_CheckWifi;
		if(updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		updateDialog = KMAlertDialog.showYesNo(context, context.getString(R.string.kmview_title_update), 
				context.getString(R.string.kmview_msg_check_wifi), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the response's newVersion on to the confirmation step.
						showCheckDownloadDialog(context, newVersion);
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
	}
	
	private void showCheckDownloadDialog(final Context context,final VersionInfo verInfo) {
		// Coming from the mobile-data dialog the stage is Stage_CheckWifi, so this guard lets the
		// positive click proceed although that dialog has already closed.
		if(updateDialog == null || (updateStage==Stage_CheckUpdate&&!updateDialog.isShowing())) {
			return;
		}
		
		updateStage = Stage_CheckDownload;
		if(updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		String updateInfo = context.getString(R.string.kmview_msg_updateInfo);
		updateDialog = KMAlertDialog.showOKCancel(context, context.getString(R.string.kmview_title_update), 
				updateInfo, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The downloading dialog is installed in updateDialog before the download
						// starts, so the receiver dismisses that dialog on completion.
						showDownloadDialog(context);
						startDownload(context);
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
		KMAlertDialog.setButtonContent(updateDialog, DialogInterface.BUTTON_POSITIVE, context.getString(R.string.kmview_str_download));
	}
	
	private void showDownloadDialog(final Context context) {
		// Unlike the two guards above, this one does not check the stage.
		if(updateDialog == null) {
			return;
		}
		updateStage = Stage_Download;
		if(updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), 
				context.getString(R.string.kmview_msg_download), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Do nothing
					}
		});
		// The negative button only closes the dialog; nothing here removes the enqueued download,
		// so it goes on in the background.
		KMAlertDialog.setButtonContent(updateDialog, DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.kmview_str_downloadInBack));
	}
	
	private void setNoUpdateStage(final Context context) {
		if(updateDialog == null) {
			return;
		}
		updateStage = Stage_NoUpdate;
		if(updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		updateDialog = KMAlertDialog.show(context, context.getString(R.string.kmview_title_update), 
				context.getString(R.string.kmview_msg_no_update), 5, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Do nothing
					}
		});
	}
	
	private void startDownload(Context context) {
		if (context == null) {
			return;
		}
		// The receiver is registered before enqueueing, so the completion broadcast cannot arrive
		// before anyone listens.
		registerDownloadBroadcast(context);
		// For appName "viewer" this is URL_HEAD + "viewer.apk".
		String apkUrl = URL_HEAD + appName + APK_EXT;
		updateApp(apkUrl,newVersion, context);
	}
	
	private void registerDownloadBroadcast(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);  
		filter.addAction(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
		if (downloadReceiver != null) {
			// The application context is used for both register and unregister so the receiver is
			// not tied to the calling activity's lifetime.
			context.getApplicationContext().unregisterReceiver(downloadReceiver);
		}
		downloadReceiver = new DownLoadAppReceiver();
		context.getApplicationContext().registerReceiver(downloadReceiver, filter);
	}
	
	/**
	 * An inner class so it can reach the updateDialog of the instance that started the download.
	 */
	class DownLoadAppReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_NOTIFICATION_CLICKED is in the filter but only completions are handled.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completions of any other download, including one replaced by a newer request,
				// are ignored.
				if (completeDownLoadId == requestId) {
					// A receiver that was replaced has already been unregistered, and
					// unregistering it again would throw IllegalArgumentException.
					if (downloadReceiver == this) {
						context.getApplicationContext().unregisterReceiver(this);
						downloadReceiver = null;
					}
					if (updateDialog != null && updateDialog.isShowing()) {
						updateDialog.dismiss();
					}
					Uri uri = dm.getUriForDownloadedFile(completeDownLoadId);
					// The URI is null for a failed download, in which case no installer opens.
					if (uri != null) {
						install(context, uri);
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean updateApp(String apkUrl,VersionInfo verInfo,Context context) {
		if(apkUrl == null || apkUrl.isEmpty() 
				|| verInfo == null) {
			return false;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
		// Both network types are allowed, so the earlier mobile-data question only warns and does
		// not restrict the transfer.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		try {
			// Failures of this optional call are ignored so the download still starts.
			request.allowScanningByMediaScanner();
		} catch (Throwable e) {
		}
		request.setTitle(context.getString(R.string.kmview_start_update_title,appName));
		
		// Saved in the public Downloads folder as package name, version code and extension, e.g.
		// com.prilania.viewer.13.apk.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				context.getPackageName() + "." + verInfo.versionCode + APK_EXT);
		// A new id replaces the previous one, and an earlier download with a nonzero id is
		// removed, so only the latest request can trigger the install.
		long lastRequestId = downloadManager.enqueue(request);
		if (lastRequestId != requestId) {
			if (requestId != 0) {
				downloadManager.remove(requestId);
			}
			requestId = lastRequestId;
		}
		return true;
	}

	private void install(Context context, Uri uri) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed because the receiver may supply a non-activity context.
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(installIntent);
	}

}

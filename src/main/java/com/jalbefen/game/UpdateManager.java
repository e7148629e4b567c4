/*
 * Checks a remote version string against the installed app's version name and, when the remote one
 * is newer, takes the user through an update. The update either opens the app's Google Play
 * listing, or asks a server for an APK address, downloads the file on a background thread and
 * launches the package installer. The download thread reports back by posting messages to this
 * Handler, and handleMessage drives the progress dialog and the install step on the handler's
 * thread. mApkURL, mApkDownloadPath and mProgress carry state between these steps. Each failure
 * shows a non-cancelable dialog that offers a retry or ends the process.
 */
package com.jalbefen.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.cocos2dx.lib.Cocos2dxHelper;

//update manager
public class UpdateManager extends Handler {
	private Context mContext;
	/**
	 * Filled by UpdateApk from the server reply before the notice dialog offers the download, then
	 * read by the download runnable.
	 */
	private String mApkURL = "";
	/**
	 * Written by the download thread before it posts DOWN_OVER, then read by installApk on the
	 * handler's thread.
	 */
	private String mApkDownloadPath = "";
	private ProgressDialog mProgressDlg;
	private Thread mDownloadThread;
	/**
	 * Written by the download thread and read in handleMessage, as a percentage of the reported
	 * content length; for example, 512 of 2048 bytes gives 25.
	 */
	private int mProgress;
	private UpdateCallback mCallback = null;
	/**
	 * Also decides what the notice dialog's confirm button does; only useGooglePlay sets it.
	 */
	private boolean mUseGooglePlay = false;//当前是否使用Google play更新

	/**
	 * Message codes posted by the download runnable and dispatched in handleMessage.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private static final String TAG = "UpdateManager";

	/**
	 * Runs on the thread started by downloadApk; it touches no UI and reports only through
	 * sendEmptyMessage.
	 */
	private Runnable mDownloadRunable = new Runnable() {

		@Override
		public void run() {
			try {
				URL url = new URL(mApkURL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				String sdpath = Cocos2dxHelper.getCocos2dxWritablePath();
				if (!sdpath.endsWith("/"))
					sdpath += "/";

				String apkFilename = "DDT-update.apk";

				// save filename in content dir
				String filedir = mContext.getFilesDir().getPath();
				if (!filedir.endsWith("/"))
					filedir += "/";
				// openFileOutput creates the file in the directory returned by getFilesDir, so
				// this path names the same file that is written below.
				mApkDownloadPath = filedir + apkFilename;

				FileOutputStream fos = mContext.openFileOutput(apkFilename,
						Context.MODE_WORLD_READABLE);
				int count = 0;
				byte buf[] = new byte[1024];
				// Every read, including the last one, posts a progress update, so the dialog can
				// reach 100 before the finish message arrives.
				while (true) {
					int numread = is.read(buf);
					count += numread;
					mProgress = (int) (((float) count / length) * 100);
					// 更新进度
					sendEmptyMessage(DOWN_UPDATE);
					// Both streams are closed before DOWN_OVER is posted, so installApk only sees
					// the fully written file.
					if (numread <= 0) {

						Log.d(TAG, "download finished, size=" + count);
						fos.close();
						is.close();
						sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				sendEmptyMessage(DOWN_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	/**
	 * Called when no update is needed, or when there is no address to check against.
	 */
	public interface UpdateCallback {
		void onVersionNotChanged();
	}

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, and handleMessage
	 * shows dialogs, so the object needs to be created on the UI thread.
	 */
	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	//启用Google Play更新
	public void useGooglePlay() {
		mUseGooglePlay = true;
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	private String getLocalVersion() {

		PackageInfo packageInfo = null;
		PackageManager packageManager = DDT.MAIN_ACTIVITY.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(
					DDT.MAIN_ACTIVITY.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "get local version from package failed");
		}
		return packageInfo != null ? packageInfo.versionName : "";

	}

	/**
	 * Stores the callback so that later retries from onGetVersionFailed reuse it, then fetches the
	 * remote version asynchronously.
	 */
	public void checkUpdate(UpdateCallback callbackFn) {

		mCallback = callbackFn;
		
		String checkURL = AccountPlatform.getInstance().getVersionCheckURL();
		if (checkURL != null) {//没有检查地址使用默认版本，不需要更新
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(checkURL,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String response) {
							if (response != null) {
								Log.i(TAG, String.format(
										"check version successed, response = %s",
										response));
								String remoteVersion = response.trim();

								// String.matches requires the whole string to match, so "1.2.3"
								// passes while "1.2" or "1.2.3-beta" fall through to the failure
								// dialog.
								if (remoteVersion.matches("^\\d+\\.\\d+\\.\\d+")) {
									boolean needUpdate = false;
									// local version same as remote version
									// omit
									if (!remoteVersion
											.equals(getLocalVersion())) {
										String[] localVersionInfo = getLocalVersion()
												.split("\\.");
										String[] remoteVersionInfo = remoteVersion
												.split("\\.");
										assert (localVersionInfo.length == 3);
										assert (remoteVersionInfo.length == 3);

										// Compares the parts numerically from major to minor and
										// stops at the first difference; local 1.2.9 against
										// remote 1.10.0 finds 2 < 10 and needs an update, while
										// local 1.3.0 against remote 1.2.5 stops at 3 > 2 with no
										// update.
										for (int i = 0; i < 3; ++i) {
											int localVer = Integer
													.parseInt(localVersionInfo[i]);
											int remoteVer = Integer
													.parseInt(remoteVersionInfo[i]);
											if (localVer < remoteVer) {
												needUpdate = true;
												break;
											} else if (localVer > remoteVer) {
												break;
											}
										}

									}

									Log.i(TAG,
											String.format(
													"local version %s, remote version %s. need update",
													getLocalVersion(),
													remoteVersion));
									// A newer version in Google Play mode goes straight to the
									// notice dialog; otherwise the APK download address is fetched
									// first.
									if (needUpdate) {
										if (mUseGooglePlay)  {
											showNoticeDialog();
										} else {
											UpdateApk(remoteVersion);
										}
									} else {
										mCallback.onVersionNotChanged();
									}
								} else {
									Log.i(TAG,
											String.format(
													"check version successed, response = %s, not a valid version code",
													response));
									onGetVersionFailed();
								}
							} else {
								Log.e(TAG,
										"check version successed, but no response");
								onGetVersionFailed();
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Log.e(TAG, String.format(
									"check version failed, with response info %s",
									response));
							onGetVersionFailed();
						}
					});
		} else {
			mCallback.onVersionNotChanged();
		}

	}
	
	/**
	 * The retry button reruns the whole version check with the saved callback, including when this
	 * dialog follows a failed download-address query or a failed Google Play launch.
	 */
	private void onGetVersionFailed(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.alert)
				.setMessage(R.string.version_check_failed)
				.setCancelable(false)
				.setPositiveButton(R.string.update_again,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								checkUpdate(mCallback);
							}
						})
		        .setNegativeButton(R.string.update_later,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	AccountPlatform.getInstance().onQuit();
		                    	Cocos2dxHelper.terminateProcess();
		                    }
		                })
		        .show();
		
	}

	// update apk version
	// remoteVersion : version number
	private void UpdateApk(String remoteVersion) {
		// A system property can override the query address; the server receives the remote version
		// and platform name.
		String downloadURLQueryURL = System.getProperty("ddt.download_url_query_url", "http://updates.example/android_update/returnlocation.php");
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version_id", remoteVersion);
		params.put("debug", "0");
		params.put("plat_id", AccountPlatform.getInstance().getPlatformName());
		client.get(downloadURLQueryURL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					Log.i(TAG, String.format(
							"get download url successed, response = %s",
							response));
					// Any other response offers the retry, like a failed query.
					if (response.endsWith(".apk")) {
						// The reply body itself, untrimmed, becomes the download address.
						mApkURL = response;
						showNoticeDialog();
					} else {
						onGetVersionFailed();
					}
				} else {
					Log.e(TAG,
							"get download url successed, but no response");
					onGetVersionFailed();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.e(TAG, String.format(
						"get download url failed, with response info %s",
						response));
				onGetVersionFailed();
			}
		});
	}

	/**
	 * Both update branches end here. Declining ends the process, so the update cannot be skipped.
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.alert)
				.setMessage(R.string.find_new_version)
				.setCancelable(false)
				.setPositiveButton(R.string.update_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (mUseGooglePlay) {
									updateFromGooglePlayNow();			
								} else {
									showDownloadDialog();
								}
							}
						})
		        .setNegativeButton(R.string.update_later,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	AccountPlatform.getInstance().onQuit();
		                    	Cocos2dxHelper.terminateProcess();
		                    }
		                })
		        .show();
	}

	/**
	 * Builds a new progress dialog on each attempt and shows it before the thread starts, because
	 * handleMessage uses mProgressDlg as soon as the first message arrives.
	 */
	private void showDownloadDialog() {
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDlg.setTitle(R.string.update_title);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMax(100);
		mProgressDlg.setProgress(0);
		mProgressDlg.show();
		downloadApk();
	}

	/**
	 * Runs on the handler's thread, so the dialog changes and installApk happen there rather than
	 * on the download thread.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DOWN_UPDATE:
			mProgressDlg.setProgress(mProgress);
			break;
		case DOWN_OVER:
			mProgressDlg.dismiss();
			installApk();
			break;
		case DOWN_ERROR:
			mProgressDlg.dismiss();
			onDownloadFailed();
			break;
		default:
			break;
		}
	}

	private void downloadApk() {
		mDownloadThread = new Thread(mDownloadRunable);
		mDownloadThread.start();
	}

	/**
	 * Checks that the file exists, then checks its signature, and only then starts the installer;
	 * a file whose signature does not match is deleted before the retry dialog appears.
	 */
	private void installApk() {
		File apkfile = new File(mApkDownloadPath);
		Log.d(TAG, "apk total space = " + apkfile.length());
		if (!apkfile.exists()) {
			onDownloadFailed();
		} else if (!isSignedLikeInstalledPackage(apkfile)) {
			Log.e(TAG, "downloaded apk does not match installed package signature");
			apkfile.delete();
			onDownloadFailed();
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(
					Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}
	
	/**
	 * Accepts the archive only if it names this same package and its signature set equals the
	 * installed one. Because the sets are compared, order and duplicates do not matter, and a
	 * missing or empty signature array on the archive rejects it.
	 */
	private boolean isSignedLikeInstalledPackage(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !mContext.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The retry button starts a fresh download from the same mApkURL without asking the server
	 * again.
	 */
	private void onDownloadFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.alert)
				.setMessage(R.string.download_failed)
				.setCancelable(false)
				.setPositiveButton(R.string.download_redo,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						})
		        .setNegativeButton(R.string.update_later,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	AccountPlatform.getInstance().onQuit();
		                    	Cocos2dxHelper.terminateProcess();
		                    }
		                })
		        .show();
		
	}
	
	/**
	 * The market scheme is handled by the store app on the device.
	 */
	private String getGooglePlayStoreUrl() {
		String packageName = DDT.MAIN_ACTIVITY.getApplicationInfo().packageName;
		return "market://details?id=" + packageName;
	}
	
	/**
	 * The process ends right after the store activity is started. An exception such as
	 * ActivityNotFoundException, raised when nothing handles the market scheme, leads to the
	 * version-check failure dialog instead.
	 */
	private void updateFromGooglePlayNow() {
		try {	
			// Update from Google Play Store using market URL scheme
			Uri uri = Uri.parse(getGooglePlayStoreUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			DDT.MAIN_ACTIVITY.startActivity(intent);	
			Cocos2dxHelper.terminateProcess();
		}
		catch (Exception e) {
			Log.e(TAG, "is update url correct?"+e);
			onGetVersionFailed();
		}
	}
	
}

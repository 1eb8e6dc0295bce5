/*
 * Shares an audio file URI with other apps through ACTION_SEND intents, either aimed at one
 * installed package or open to any handler, and reports the outcome through IShareTaskStatus. A
 * caller first runs initShareManagerForSharingAudioFromExternalStorage, which stores the activity,
 * texts and a progress dialog when write-storage permission is held, then calls
 * shareViaSocialNetworks. The intent is started from a ShareTask on the thread-pool executor,
 * whose result is parked in currentShareStatus with sharingTaskCompleted set. informActivity
 * delivers a parked result once, right away for failures or later from onResume for successes. The
 * singleton keeps all of this as shared mutable state, so each share overwrites the last.
 */
package com.almefen.editor.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class ShareManager {

	/**
	 * Appended after an app's display name to build the app-not-installed message in
	 * shareViaSingleSocialNetwork.
	 */
	private final String SHARE_ERROR_APP_NOT_INSTALLED_SUFIX = " app is not installed, please install it first and try again";
	private final String SHARE_EXTERNAL_PERMISION_ERROR = "Hey developer, external storage permission is needed!!!";
	public final String SHARABLE_IMAGE_NAME = "sharable_image.png";
	public static final int SHARE_INTENT_REQUEST_CODE = 21323;
	public final String FACEBOOK = "com.facebook.katana";
	public final String INSTAGRAM = "com.instagram.android";
	public final String TWITTER = "com.twitter.android";
	public final String GOOGLE_PLUS = "com.google.android.apps.plus";
	public final String GMAIL = "com.google.android.gm";
	public final String WHATSUP = "com.whatsapp";
	public final String VIBER = "com.viber.voip";
	public final String FB_MESSANGER = "com.facebook.orca";
	/**
	 * Not final: shareViaSingleSocialNetwork overwrites it with the first installed alternative,
	 * and later comparisons use the new value.
	 */
	public String MMS = "com.android.mms"; //for htc we have "com.htc.sense.mms"
	/**
	 * Tried in this order when the default MMS package is not installed.
	 */
	private final String[] MMS_ALTERNATIVES = new String[] {"com.sonyericsson.conversations", "com.motorola.blur.conversations", "com.htc.sense.mms", "com.lenovo.ideafriend"};
	public final String SKYPE = "com.skype.raider";
	
	/**
	 * Created eagerly; it holds the activity from the last init, so each new activity must
	 * initialise it again.
	 */
	private static final ShareManager shareInstance = new ShareManager();

	private Activity activity;
	private ProgressDialog loading;

	private String errorMessageSufix;

	private ShareTask shareTask;
	private String cancelMessage;
	private String successfullySharedMessage;
	private String errorMessage;
	private IShareTaskStatus shareStatusListener;

	/**
	 * Result waiting for delivery; informActivity clears it after passing it on.
	 */
	private ShareStatus currentShareStatus;
	/**
	 * Marks currentShareStatus as ready; informActivity resets it so each result is delivered at
	 * most once.
	 */
	private boolean sharingTaskCompleted;
	private boolean externalStoragePermissionNeeded;
	
	private String link;
	private String message;
	private String title;
	
	public static ShareManager getInstance() {
		return ShareManager.shareInstance;
	}

	private TYPE currentType;
	private Uri audioFileURI;

	private ShareManager() {
	}
	
	/**
	 * currentType is set to AUDIO before the permission check, so even the failure path leaves it
	 * set.
	 */
	public void initShareManagerForSharingAudioFromExternalStorage(Activity activity, Uri audioFileURI, String link, String message, String title) {
		currentType = TYPE.AUDIO;
		
		this.audioFileURI = audioFileURI;
		
		// Only with WRITE_EXTERNAL_STORAGE granted are the activity, texts and dialog stored
		// through init.
		boolean hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if(hasPermission)
			init(activity, link, message, title);
		else {
			// The listener is set by a direct cast here, so the activity must implement
			// IShareTaskStatus.
			shareStatusListener = (IShareTaskStatus) activity;
			currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
			sharingTaskCompleted = true;
			// Until an init with the permission clears it, every shareViaSocialNetworks call
			// reports the permission error.
			externalStoragePermissionNeeded = true;
			informActivity();
		}
	}

	class ShareTask extends AsyncTask<String, Void, Integer> {

		boolean excludeFromList;

		public ShareTask(boolean excludeFromList) {
			this.excludeFromList = excludeFromList;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown only while the activity is alive and the dialog is not already
			// up; clearing sharingTaskCompleted keeps onResume from delivering a stale result
			// while this task runs.
			if (activity != null && !activity.isFinishing() && loading != null && !loading.isShowing())
				loading.show();
			sharingTaskCompleted = false;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Status codes: 1 means an intent was started, 0 a general failure, -5 a missing
			// target app; onPostExecute treats only values above zero as success.
			int status = 1;

			// Exactly one param is a target package id; any other count takes the open ACTION_SEND
			// branch below.
			if (params.length == 1) {
				try {
					Uri uri = null;

					// A stored URI is used only when the type is AUDIO.
					if (audioFileURI != null && currentType == TYPE.AUDIO)
						uri = audioFileURI;

					// TEXT shares without a file; any other type needs a URI, and without one the
					// task fails with status 0.
					if (currentType == TYPE.TEXT) {
						activity.startActivityForResult(buildSingleNetworkShareIntent(activity, params[0], link, message, title), SHARE_INTENT_REQUEST_CODE);
					} else if (uri != null) {
						activity.startActivityForResult(buildSingleNetworkShareIntent(activity, params[0], uri, link, message, title), SHARE_INTENT_REQUEST_CODE);
                    } else {
						errorMessage = "Ne moze da napravi bitmapu iz nekog razloga, proveri ovo";
						status = 0;
					}
				} catch (ActivityNotFoundException e) {
					status = -5;
					// The default error is replaced only when the exception carries a non-empty
					// message; package ids containing one specific substring get an app-specific
					// wording.
					if (e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")) {
						if (params[0].contains("viber")) {
							errorMessage = "Viber app is not installed, please install it first and try again";
    					} else {
							errorMessage = "App is not installed";
						}
					}
				} catch (Exception e) {
					
					if (e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")) {
						if (e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")) {
							// A message starting with the resource-parser text gets a fixed
							// message converted from HTML to plain text through Html.fromHtml; any
							// other message is used as is.
							if (e.getMessage().startsWith("Attempt to invoke virtual method 'android.content.res.XmlResourceParser")) {
								errorMessage = Html.fromHtml("<big>Proveri da li si dodao odgovarajuce <b>providere u manifest</b> <br>i <b>fajl res/xml/file_paths.xml </b></big>").toString();
                            } else {
								errorMessage = e.getMessage();
							}
						}
					}
					status = 0;
				}

			} else {
				try {
					Uri uri = null;
					if (audioFileURI != null && currentType == TYPE.AUDIO)
						uri = audioFileURI;

					// No package is set, so the system picks the handler; the stream extra is null
					// when no audio URI was stored.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.setType("audio/*");

					activity.startActivityForResult(shareIntent, SHARE_INTENT_REQUEST_CODE);
				} catch (Exception e) {

					if (e.getMessage() != null && !e.getMessage().equalsIgnoreCase("")) {
						errorMessage = e.getMessage();
						Log.i("TAGTEST", errorMessage);
					}
					e.printStackTrace();
					status = 0;
				}

			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (loading != null && loading.isShowing())
				loading.dismiss();

			// A success is only parked; it reaches the listener when onResume calls informActivity
			// after the share screen returns, while failures are reported at once.
			sharingTaskCompleted = true;
			if (status > 0)
				currentShareStatus = new ShareStatus(true, successfullySharedMessage);
			else {
				currentShareStatus = new ShareStatus(false, errorMessage);
				informActivity();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (loading != null && loading.isShowing())
				loading.dismiss();

			// Cancellation parks a failure with cancelMessage without notifying; the next onResume
			// delivers it.
			sharingTaskCompleted = true;
			currentShareStatus = new ShareStatus(false, cancelMessage);
		}
	}

	/**
	 * Clears the permission flag, resets the default messages and builds a fresh ProgressDialog
	 * bound to this activity.
	 */
	private void init(Activity activity, String link, String message, String title) {
		this.activity = activity;
		externalStoragePermissionNeeded = false;
		this.link = link;
		this.message = message;
		this.title = title;
		
		errorMessageSufix = SHARE_ERROR_APP_NOT_INSTALLED_SUFIX;

		errorMessage = "Error during share process, please try again with another share app";
		cancelMessage = "Share cancelled";
		successfullySharedMessage = "Successfully shared!";
		
		loading = new ProgressDialog(this.activity);
		loading.setMessage("Loading...Please wait");
		loading.setCanceledOnTouchOutside(false);

		// An activity that is not a listener leaves any earlier listener in place.
		if (activity instanceof IShareTaskStatus)
			shareStatusListener = (IShareTaskStatus) this.activity;
	}

	/**
	 * Call from the activity's onResume so results parked by the task or by cancellation get
	 * delivered.
	 */
	public void onResume() {
		informActivity();
	}

	/**
	 * Does nothing unless a result is ready; a ready flag with no listener or no status is still
	 * consumed.
	 */
	private void informActivity() {
		if (sharingTaskCompleted) {
			sharingTaskCompleted = false;
			if (shareStatusListener != null && currentShareStatus != null) {
				shareStatusListener.onShareTaskFinished(currentShareStatus.shareTaskStatus, currentShareStatus.shareTaskMessage);
				currentShareStatus = null;
			}
		}
	}

	public void shareViaSocialNetworks(String... socialNetworks) {
		if(externalStoragePermissionNeeded) {
			currentShareStatus = new ShareStatus(false, SHARE_EXTERNAL_PERMISION_ERROR);
			sharingTaskCompleted = true;
			informActivity();
			return;
		}
		// A single package goes through the install check first; zero or several go straight to
		// the open-share task.
		if(socialNetworks != null && socialNetworks.length == 1) {
			shareViaSingleSocialNetwork(socialNetworks[0]);
			return;
		}
		shareTask = new ShareTask(false);
		shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socialNetworks);
	}

	private void shareViaSingleSocialNetwork(String socialNetwork) {
		// Looking the package up first lets a missing app be reported without starting a task.
		ApplicationInfo ai = getInstalledAppInfo(activity, socialNetwork);

		// Only for the MMS package: when it is absent, the first installed alternative replaces
		// both this target and the MMS field.
		if(socialNetwork.equalsIgnoreCase(MMS) && ai == null) {
			for(String alternative : MMS_ALTERNATIVES) {
				ai = getInstalledAppInfo(activity, alternative);
				if(ai != null) {
					socialNetwork = ai.packageName;
					MMS = ai.packageName;

					break;
				}
			}
        }

        if(ai != null) {
			shareTask = new ShareTask(false);
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socialNetwork);
        } else {
			// The message names the app by matching the package against the constants, falling
			// back to a generic "This" prefix; MMS is compared with its current, possibly
			// replaced, value.
			if(socialNetwork.equalsIgnoreCase(FACEBOOK)) {
				errorMessage = "Facebook " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(TWITTER)) {
				errorMessage = "Twitter " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(INSTAGRAM)) {
				errorMessage = "Instagram " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(VIBER)) {
				errorMessage = "Viber " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(GOOGLE_PLUS)) {
				errorMessage = "Google+ " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(GMAIL)) {
				errorMessage = "Gmail " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(WHATSUP)) {
				errorMessage = "Whatsapp " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(FB_MESSANGER)) {
				errorMessage = "FB Messenger " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(SKYPE)) {
				errorMessage = "Skype " + errorMessageSufix;
			} else if(socialNetwork.equalsIgnoreCase(MMS)) {
				errorMessage = "MMS " + errorMessageSufix;
			} else {
				errorMessage = "This " + errorMessageSufix;
			}
			// Reports missing apps synchronously, when a listener is set, without starting a task.
			if (shareStatusListener != null)
				shareStatusListener.onShareTaskFinished(false, errorMessage);
		}
	}

	/**
	 * Text-only variant: a null URI means no stream extra is added.
	 */
	private Intent buildSingleNetworkShareIntent(Activity activity, String appPackageId, String link, String message, String title) {
		return buildSingleNetworkShareIntent(activity, appPackageId, null, link, message, title);
	}

	private Intent buildSingleNetworkShareIntent(Activity activity, String appPackageId, Uri fileUri, String link, String message, String title) {
		// info is dereferenced below without a check, so the package is expected to be installed,
		// as shareViaSingleSocialNetwork checks before starting the task.
		ApplicationInfo info = getInstalledAppInfo(activity, appPackageId);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		switch (currentType) {
			case IMAGE:
				shareIntent.setType("image/*");
			break;
	
			case IMAGE_URI:
				shareIntent.setType("image/*");
			break;
	
			case AUDIO:
				shareIntent.setType("audio/*");
			break;
	
			case VIDEO:
				shareIntent.setType("video/*");
			break;
	
			case TEXT:
				shareIntent.setType("text/*");
			break;
	
			case TEXT_FILE:
				shareIntent.setType("text/plain");
			break;
		}
		
		// The file URI is granted to the target package and attached as EXTRA_STREAM, except for
		// one package id that gets no stream. For the MMS target with no audio URI, the provider
		// URI of SHARABLE_IMAGE_NAME is attached instead, after the grant was made for the
		// original URI.
		if (fileUri != null && !appPackageId.equalsIgnoreCase("com.sonyericsson.conversations")) {
			activity.grantUriPermission(info.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (appPackageId.equalsIgnoreCase(MMS) && audioFileURI == null) {
				fileUri = Uri.parse("content://" + activity.getPackageName() + ".provider/" + SHARABLE_IMAGE_NAME);
			}
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		}

		// Text extras are skipped for the FACEBOOK package. Otherwise EXTRA_TEXT is message and
		// link joined by a newline when both are non-empty, so "Hi" and "x" give "Hi\nx"; else the
		// link alone, else the message, which may be null.
		if(!info.packageName.equalsIgnoreCase(FACEBOOK)) {
			if(link != null && !link.equalsIgnoreCase("") && message != null && !message.equalsIgnoreCase(""))
				shareIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + link);
			else if(link != null && !link.equalsIgnoreCase(""))
				shareIntent.putExtra(Intent.EXTRA_TEXT, link);
			else
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	
			if (title != null && !title.equalsIgnoreCase(""))
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		// Pins the intent to that one app instead of letting the system offer a choice.
		shareIntent.setPackage(info.packageName);

		return shareIntent;
	}

	/**
	 * Returns null instead of throwing when the package is not installed.
	 */
	private ApplicationInfo getInstalledAppInfo(Context context, String appPackageId) {
		ApplicationInfo ai = null;

		try {
			ai = context.getPackageManager().getApplicationInfo(appPackageId, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return ai;
	}

	public interface IShareTaskStatus {
		void onShareTaskFinished(boolean shareTaskStatus, String shareTaskMessage);
	}

	/**
	 * Immutable pair of success flag and message, held until informActivity hands it to the
	 * listener.
	 */
	static class ShareStatus {
		private final boolean shareTaskStatus;
		private final String shareTaskMessage;

		public ShareStatus(boolean shareTaskStatus, String shareTaskMessage) {
			this.shareTaskMessage = shareTaskMessage;
			this.shareTaskStatus = shareTaskStatus;
		}
	}

	private enum TYPE {
		IMAGE,
		IMAGE_URI,
		VIDEO,
		AUDIO,
		TEXT,
		TEXT_FILE
	}
}

/*
 * Serves as the game-facing entry point for analytics start-up, sign-in and sign-out, payment
 * through Google, Amazon, OneStore or a web pay center, and the float menu, game hub and store
 * review screens. Settings and session data sit in static fields of SdkConfig and MFSdk, so
 * setters read during init, such as setSingleActivity and setStatistics, must be called before
 * AppInit or MFInit. Login, logout and billing results pass through mfContext.listener to
 * messageHandler. That handler updates login state, toggles the float button and dismisses the
 * loading dialog before calling the app's listener. The host Activity must forward its lifecycle
 * calls and permission results.
 */
package com.dropbox.mfsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.a.a.c.d;
import com.a.a.i;
import com.a.a.j;
import com.a.a.m;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.amazon.AmazonPayInfo;
import com.dropbox.mfsdk.amazon.AmazonPurchase;
import com.dropbox.mfsdk.amazon.SampleIapManager;
import com.dropbox.mfsdk.amazon.SamplePurchasingListener;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.assets.AssetUtil;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.callback.StringCallback;
import com.dropbox.mfsdk.enums.MFHostType;
import com.dropbox.mfsdk.fcm.FcmPush;
import com.dropbox.mfsdk.floatview.FloatWindow;
import com.dropbox.mfsdk.floatwindow.FloatViewService;
import com.dropbox.mfsdk.google.BillingManager;
import com.dropbox.mfsdk.google.GPBridgeActivity;
import com.dropbox.mfsdk.model.InitConfig;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.model.NoticeConfig;
import com.dropbox.mfsdk.model.OrderResponse;
import com.dropbox.mfsdk.model.PayOrderResponse;
import com.dropbox.mfsdk.model.UserInfo;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.request.RequestHelper;
import com.dropbox.mfsdk.utils.AndroidIdUtil;
import com.dropbox.mfsdk.utils.AppUtil;
import com.dropbox.mfsdk.utils.Crypto;
import com.dropbox.mfsdk.utils.DeviceUtil;
import com.dropbox.mfsdk.utils.JsonMapUtil;
import com.dropbox.mfsdk.utils.Logger;
import com.dropbox.mfsdk.utils.MetaDataUtil;
import com.dropbox.mfsdk.utils.PermissionUtil;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.utils.SdkHelper;
import com.dropbox.mfsdk.utils.StringResUtil;
import com.dropbox.mfsdk.view.ContentDialog;
import com.dropbox.mfsdk.view.EvaluationDialog;
import com.dropbox.mfsdk.view.LoadingDialog;
import com.dropbox.mfsdk.view.MFActivity;
import com.dropbox.mfsdk.view.NoticeView;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Entrance of MFsdk
 */
public class MFSdk {

	/**
	 * Shared by all MFSdk calls: besides the static settings on SdkConfig, this instance carries
	 * appId, appKey, appVersion and the internal listener installed by the constructor.
	 */
	public static SdkConfig mfContext = new SdkConfig();
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static MFSdk instance;
	/**
	 * App callback saved by MFInit; messageHandler forwards every queued result to it, so it stays
	 * null until MFInit has run.
	 */
	private static IMFListenter listener;
	/**
	 * Context passed to MFInit; a null value is how Login, Logout, OpenPayCenter, MOLPay,
	 * openGameHub and showEvaluationDialog detect that init has not happened.
	 */
	public static Context mContext;

	/**
	 * Replaced by MFInit and by each Login, OpenPayCenter and MOLPay call; messageHandler
	 * dismisses whichever instance is current when a result arrives, and onDestory drops it.
	 */
	public static LoadingDialog mProgressDialog;

	/**
	 * Amazon purchase manager built and activated in MFInit from the init Activity.
	 */
	private SampleIapManager iapManager;

	/**
	 * Set only once the service connection reports in, and cleared on disconnect; stays null in
	 * single-activity mode, where floatWindow is used instead.
	 */
	private FloatViewService floatService;
	/**
	 * Created at the end of MFInit; a login success uses it to start the message-count poll, so
	 * MFInit must have run before the first login result is handled.
	 */
	private TaskHandler taskHandler;
	/**
	 * Set only when MFInit runs in single-activity mode.
	 */
	private FloatWindow floatWindow;

	/**
	 * Status codes handed to OnOpenGameHubListener.onFailed: not initialized, no token or uuid,
	 * and game hub switched off.
	 */
	public static final int NOT_INIT = 300;
	public static final int NOT_LOGGED = 301;
	public static final int UNOPENED = 302;

	/**
	 * The first call also builds messageHandler, whose no-argument Handler binds to the calling
	 * thread's Looper, so this must first run on a thread with a Looper, normally the main thread,
	 * for results to be delivered there.
	 */
	public static synchronized MFSdk getInstance() {
		if (instance == null)
			instance = new MFSdk();
		return instance;
	}

	/**
	 * Handles the callbacks of the Google billing manager
	 */
	private BillingManager.BillingCallback billingListener = new BillingManager.BillingCallback() {

		// Ignored here; only onError and onConsumeFinished produce a result for the app.
		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
		}

		@Override
		public void onError(int responseCode, String debugMessage) {
			// Errors and consume results go through mfContext.listener and are delivered on the
			// handler thread, which also dismisses the loading dialog.
			mfContext.listener.onFaild(3, responseCode, debugMessage);
		}

		@Override
		public void onConsumeFinished(String token, int result) {
			// A successful consume is reported as a payment success (what 3); any other response
			// code becomes the error code, with the purchase token as the message.
			if (result == BillingClient.BillingResponseCode.OK) {
				mfContext.listener.onSuccess(3, "success");
			} else {
				mfContext.listener.onFaild(3, result, "PurchaseToken:" + token);
			}
		}

		@Override
		public void onBillingClientSetupFinished() {
		}
	};

	/**
	 * Service connection, get the binder object of `FloatViewService`
	 */
	private final ServiceConnection floatServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Float calls made before this runs find floatService null and do nothing.
			floatService = ((FloatViewService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so float calls fall through to their no-op path until a new connection sets
			// it again.
			floatService = null;
			Logger.d("FloatViewService", "--------------disconnect");
		}
	};

	/**
	 * Icon resources for the float menu, set with setResId()
	 */
	private int fbIconResId = 0;
	/**
	 * Both stay 0 until setResId is called; they are exposed through getFbIconResId and
	 * getVisiterIconResId.
	 */
	private int visiterIconResId = 0;

	/**
	 * Public for user, to initialization
	 */
	public void AppInit(Context context, String analyticsKey) {
		// Falls back to the AppsFlyer dev key declared in the manifest meta-data under
		// com.dropbox.mfsdk.AF_DEV_KEY.
		AppInit(context, analyticsKey, MetaDataUtil.getMetaData(context, "com.dropbox.mfsdk.AF_DEV_KEY"));
	}

	/**
	 * Public for user, to initialization
	 * <p>
	 * afKey: the key to send to AppsFlyLib
	 */
	public void AppInit(Context mContext, String analyticsKey, String afKey) {

		// Helper and push setup run whether or not statistics are enabled.
		SdkHelper.init(mContext);
		FcmPush.init(mContext);

		// Read once here, so setStatistics(false) or setTwCkeck(true) must be called before
		// AppInit to keep AppsFlyer tracking and Firebase analytics from starting.
		if (SdkConfig.statisticsEnabled) {
			AppsFlyerLib.getInstance().setDebugLog(true);
			AppsFlyerLib.getInstance().setAndroidIdData(AndroidIdUtil.getAndroidId(mContext));
			// startTracking takes an Application, so the application context is cast rather than
			// the passed context.
			AppsFlyerLib.getInstance().startTracking((Application) mContext.getApplicationContext(), afKey);
			AccountManager.firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		}
		// The Facebook app id comes from the manifest meta-data; LogEvent uses it to build its
		// AppEventsLogger.
		SdkConfig.facebookAppId = MetaDataUtil.getMetaData(mContext, "com.facebook.sdk.ApplicationId");
		Logger.d("fb_id:", SdkConfig.facebookAppId);

		NoticeConfig.analyticsKey = analyticsKey;

		// configure the network library
		m.a(i.a(mContext).a(10 * 1000).b(10 * 1000).
				a(new com.a.a.b.d(mContext).a(false)).
				a(new d(mContext).a(false)).
				a("SDKVersion", SdkConfig.sdkVersion).
				c(3).a());

		j.a(false);
		j.a("MFSDK");
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		// arg1 carries the result kind (2 login, 3 payment, 4 logout in this file) and obj the
		// result string.
		@Override
		public void handleMessage(Message message) {

			// arg2 == 0: success, otherwise the error code
			if (message.arg2 == 0) {

				int what = message.arg1;
				String result = (String) message.obj;
				// The dialog is dismissed before the app callback, on the success path and the
				// failure path alike.
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				// call callback
				if (what == 2) {
					// loggedIn is set before showFloat, which shows nothing unless it is true.
					SdkConfig.loggedIn = true;
					// show float button
					showFloat();
					// The login result is a JSON object; username and uuid are cached for
					// updateUserInfo, payment and game hub calls, and a non-empty uuid is what
					// OpenPayCenter, MOLPay and showEvaluationDialog treat as logged in.
					Map<String, Object> params = JSONObject.parseObject(result);
					SdkConfig.username = (String) params.get("username");
					SdkConfig.uuid = (String) params.get("uuid");
					// Starts the message-count poll one second after login; TaskHandler then
					// repeats it every five minutes.
					taskHandler.sendEmptyMessageDelayed(1516, 1000);
					// Ties AppsFlyer and Facebook events to the same uuid.
					AppsFlyerLib.getInstance().setCustomerUserId(SdkConfig.uuid);
					AppEventsLogger.setUserID(SdkConfig.uuid);
					AccountManager.getInstance().onLoginSuccess();
				}
				if (what == 4) {
					// Clearing loggedIn here keeps later showFloat calls, such as from onResume,
					// from showing the button until the next login.
					SdkConfig.loggedIn = false;
					// hide float button
					hideFloat();
				}

				// The app is called only after login state and cached user fields are updated.
				listener.onSuccess(what, result);
				// Reapplies the immersive flags to the init context after each result, but only
				// while hideNavEnabled is set.
				hideNav(mContext);
			} else {
				int what = message.arg1;
				int errorCode = message.arg2;
				String result = (String) message.obj;
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				// call callback
				listener.onFaild(what, errorCode, result);

				hideNav(mContext);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private MFSdk() {
		// Any result sent through mfContext.listener becomes a Message for messageHandler, so
		// callers on other threads, such as billing or network callbacks, reach the app on the
		// handler's thread.
		mfContext.listener = new IMFListenter() {

			@Override
			public void onSuccess(int what, String result) {

				Message message = new Message();
				message.arg1 = what;
				message.arg2 = 0;
				message.obj = result;
				messageHandler.sendMessage(message);

			}

			@Override
			public void onFaild(int what, int errorCode, String result) {

				Message message = new Message();
				message.arg1 = what;
				message.arg2 = errorCode;
				message.obj = result;
				messageHandler.sendMessage(message);
			}
		};
	}

	/**
	 * Public for user, to initialization
	 * <p>
	 * Activity
	 */
	public void MFInit(final Context context, String appId, String appKey, final IMFListenter l) {

		// MFInit expects an Activity: the context is cast to Activity for the Amazon and billing
		// managers, and a plain Context fails with ClassCastException.
		mContext = context;
		mfContext.appId = appId;
		mfContext.appKey = appKey;
		mfContext.appVersion = AppUtil.getVersionName(context);
		listener = l;

		// Creates the first loading dialog; later login and payment calls replace it.
		mProgressDialog = LoadingDialog.createLoadingDialog(context);

		// Preferences are stored in SdkConfig before any login or payment reads the token or the
		// cached init config from them.
		SdkConfig.preferences = PreferenceUtils.getInstance(context);
		iapManager = new SampleIapManager((Activity) mContext);
		iapManager.activate();

		// This is the CLass You will need to register
		SamplePurchasingListener purchasingListener = new SamplePurchasingListener(iapManager);

		// Register the purchasingListener with the PurchasingService so the app can get
		// the callbacks for the purchase updates
		Log.d("Amazon", "onCreate: registering PurchasingListener");
		// Registered on the application context.
		PurchasingService.registerListener(mContext.getApplicationContext(), purchasingListener);
		Log.d("Amazon", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);

		// The payway asset text is sent as device_type in the pay center and MOL URLs.
		SdkConfig.payway = AssetUtil.readAsset(mContext, "payway.txt");

		// show float button
		if (!SdkConfig.singleActivity) {
			// singleActivity must be set before MFInit: it picks between starting and binding
			// FloatViewService and using the FloatWindow singleton, and onDestory uses the same
			// flag to decide whether to unbind.
			Intent intent = new Intent(mContext, FloatViewService.class);
			mContext.startService(intent);
			mContext.bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			floatWindow = FloatWindow.getInstance();
		}

		// Creates instance of the manager.
		BillingManager.getOrCreateInstance((Activity) context).setListener(billingListener);

		AccountApi.init();
		// Storage permission is asked at init; the outcome only sets RequestHelper's granted flag
		// and does not stop init.
		requestStoragePermissions(context);
		taskHandler = new TaskHandler(this);
	}

	private void requestStoragePermissions(Context context) {
		// A denial first shows the explanation dialog; only a cancel there records false.
		requestPermissionsWithDialog(context, StringResUtil.getString(context, "auth_notice_msg"),
				new OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						RequestHelper.setPermissionGranted(true);
					}
					@Override
					public void onPermissionDenied() {
						RequestHelper.setPermissionGranted(false);
					}
				}, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Public for user, is `debug` mode or not
	 */
	public void setDebug(boolean debug) {
		RemoteRequestUrl.setDebug(debug);
	}

	/**
	 * Public for user, set Debug Loggeable
	 */
	public void setDebugLog(boolean isDebug) {
		// Applies to the network logger, the SDK Logger and the Facebook SDK together; the three
		// Facebook logging behaviors are added even when isDebug is false.
		j.a(isDebug);
		j.a("MFSDK");
		Logger.setDebug(isDebug);
		FacebookSdk.setIsDebugEnabled(isDebug);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
	}

	/**
	 * Public for user, the target environment
	 */
	public void setEnv(MFHostType type) {
		RemoteRequestUrl.setHostType(type);
	}

	/**
	 * Public for user, set the TW check mode.
	 */
	public void setTwCkeck(boolean check) {
		RemoteRequestUrl.setTwCheck(check);
		// statistics are turned off in check mode
		if (check) SdkConfig.statisticsEnabled = false;
	}

	/**
	 * Public for user, set the Ko local mode.
	 */
	public void setKoLocal(boolean local) {
		RemoteRequestUrl.setKoLocal(local);
	}

	/**
	 * Public for user, each time the user server changed, this method shall be called
	 */
	public void updateUserInfo(String serverId, String serverName, String role, boolean reset) {
		SdkConfig.serverName = serverName;
		SdkConfig.role = role;
		// The reset flag is sent as the string "1" or "0"; username comes from the last login
		// result, so this belongs after login.
		AccountApi.updateUser(SdkConfig.username, serverId, serverName, reset ? "1" : "0");
	}

	/**
	 * Public for user, to setting side statistics
	 */
	public void setStatistics(boolean neededStatistics) {
		// Read only by AppInit and LogEvent, so turning it off after AppInit stops LogEvent but
		// not tracking already started.
		SdkConfig.statisticsEnabled = neededStatistics;
	}

	/**
	 * Public for user, to setting side navigation bar
	 */
	@Deprecated
	public void setIsNeedHideNav(boolean isNeed) {
		// Read by hideNav on each call, so a change takes effect with the next result.
		SdkConfig.hideNavEnabled = isNeed;
	}

	/**
	 * Public for user, call in the Activity's onResume()
	 */
	public void onResume(Context context) {
		// Shows the button only when logged in and not suppressed by setIsNeedHideFloatButton.
		showFloat();

		// Re-registers billingListener with the billing manager for the resumed Activity, which
		// must be an Activity.
		BillingManager.getOrCreateInstance((Activity) context).setListener(billingListener);
	}

	/**
	 * Public for user, call in the Activity's onPause()
	 */
	public void onPause(Context context) {
		// hideFloat ignores login state, so the button is hidden while paused in every case.
		hideFloat();
	}

	/**
	 * Public for user, call in the Activity's onDestroy()
	 */
	public void onDestory(Context context) {
		// Failures during teardown are swallowed. Any exception ends the block, so the steps after
		// it do not run. In single-activity mode nothing was bound, so nothing is unbound.
		mProgressDialog = null;
		try {
			Intent intent = new Intent(context, FloatViewService.class);
			context.stopService(intent);
			if (!SdkConfig.singleActivity)
				context.unbindService(floatServiceConnection);
			if (BillingManager.getInstance() != null)
				BillingManager.getInstance().destroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Public for user, logs in with the saved token; also invoked by `tryLogin()`
	 */
	public void AutoLogin(final Context context, final IAutoLoginListener l) {
		// Reads the token saved by tryLogin; with no token it skips the network and calls
		// l.onError at once, which Login turns into opening the login screen.
		final PreferenceUtils preferences = PreferenceUtils.getInstance(context);
		final String token = preferences.get("token");
		if (token != null) {
			AccountApi.loginWithToken(token, new RequestCallback<UserInfo>() {
				@Override
				public void onSuccess(UserInfo response) {
					try {
						// The server signature is dropped and Crypto.sign is run over the map with
						// the token added; for example fields {uuid, username, signature} become
						// {uuid, username, token} before signing, then the new signature is added.
						Map<String, Object> params = JsonMapUtil.toMap(response);
						params.remove("signature");
						params.put("token", token);
						params.put("signature", Crypto.sign(params));
						// Reported as what 2, so messageHandler marks the user logged in, shows
						// the float button and starts the poll.
						mfContext.listener.onSuccess(2, JSON.toJSONString(params));
					} catch (Exception e) {
						// Routed to this callback's own onFaild; the -12 code is only logged,
						// since LoginFail reports code 204 whatever it is given.
						onFaild(-12, "signature fail" + e);
					}
				}

				@Override
				public void onFaild(int code, String message) {
					Logger.d("AUTO_LOGIN_FAILED", code + ":" + message);
					LoginFail(code, message);
					// l may be null; Login passes one that opens the login screen, tryLogin one
					// that does nothing.
					if (l != null) l.onError();
				}
			});
		} else {
			if (l != null) {
				l.onError();
			}
		}
	}

	/**
	 * Public for user for Logging In
	 */
	public void Login(final Context context) {
		// Analytics state is reset before the init check, so it happens even when login is
		// refused.
		AccountManager.getInstance().reset();

		// Has initialized or not
		if (mContext == null) {
			Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
			return;
		}

		// Force update blocks login only when update notice text exists and both forceUpdate and
		// noticeOn are set.
		if (!NoticeConfig.updateNotice.equals("") && SdkConfig.forceUpdate && SdkConfig.noticeOn) {
			ForceUpdate(context);
			return;
		}

		mProgressDialog = LoadingDialog.createLoadingDialog(context);

		requestPermissionsWithDialog(context, StringResUtil.getString(context, "auth_notice_msg"),
				new OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						// Storage permission must be granted before login proceeds; auto login is
						// tried first and only its failure opens the login screen.
						AutoLogin(context, new IAutoLoginListener() {
							@Override
							public void onError() {
								openMFActivity(context);
							}
						});
					}

					@Override
					public void onPermissionDenied() {
					}
				}, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Public for user, active the App
	 */
	public void ActiveApp(Context context, String cid) {
		AccountManager.getInstance().activateApp(context, cid);
	}

	/**
	 * Public for user, to logging the event
	 *
	 * @param eventName the name of the event
	 */
	public void LogEvent(Context context, String eventName) {

		if (!SdkConfig.statisticsEnabled) return;
		AppEventsLogger logger = AppEventsLogger.newLogger(context, SdkConfig.facebookAppId);
		logger.logEvent(eventName);
		AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
		AccountApi.logEvent(null, eventName, SdkConfig.uuid, null, null);
	}

	/**
	 * Public for user, to invoke in the completion of the tutorial
	 */
	public void tutorialCompletionEvent(Context context) {
		AccountManager.getInstance().onTutorialCompleted(context);
	}

	/**
	 * turn to mf_activity
	 */
	private void openMFActivity(Context context) {
		// V 101 is the value this file sends for login; the pay center, MOL and game hub launches
		// use 103, 104 and 105.
		Intent intent = new Intent(context, MFActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("V", 101);
		context.startActivity(intent);
	}

	/**
	 * A plain denial shows an explanation dialog whose OK button asks again by recursing and whose
	 * cancel button reports denial; the dialog is cancelable, and dismissing it without a button
	 * reports nothing.
	 */
	public void requestPermissionsWithDialog(Context context, final String message, final OnPermissionListener listener,
											 String... permissions) {
		requestPermissions(context, new OnPermissionListener() {

			@Override
			public void onPermissionGranted() {
				listener.onPermissionGranted();
			}

			@Override
			public void onPermissionDenied() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(StringResUtil.getString(context, "auth_notice"));
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton(StringResUtil.getString(context, "auth_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestPermissionsWithDialog(context, message, listener, permissions);
					}

				});
				builder.setNegativeButton(StringResUtil.getString(context, "auth_cancel"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onPermissionDenied();
					}
				});
				builder.create().show();
			}

		}, permissions);
	}

	/**
	 * Two-outcome callback shared by the permission helpers; a "don't ask again" denial calls
	 * neither method.
	 */
	public interface OnPermissionListener {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	/**
	 * Must be called from the host Activity's onRequestPermissionsResult so PermissionUtil can
	 * finish requests started with code 1002.
	 */
	public void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, int[] grantResults) {
		PermissionUtil.handleResult(activity, requestCode, permissions, grantResults);
	}

	public void requestPermissions(Context context, final OnPermissionListener listener, String... permissions) {
		// The context must be an Activity; it is needed for startActivityForResult below.
		final Activity activity = (Activity) context;
		PermissionUtil.request(context, 1002, permissions, new PermissionUtil.PermissionCallback() {
			@Override
			public void onPermissionGranted() {
				listener.onPermissionGranted();
			}

			@Override
			public void onPermissionDenied(String[] permissions, boolean doNotAskAgainSelected) {

				// After "don't ask again" the system dialog no longer appears, so the app details
				// settings screen is opened with request code 1002 and neither listener method is
				// called.
				if (doNotAskAgainSelected) {
					Intent i = new Intent();
					i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					i.setData(Uri.fromParts("package", activity.getPackageName(), null));
					activity.startActivityForResult(i, 1002);
				} else {
					listener.onPermissionDenied();
				}
			}
		});
	}

	/**
	 * Same as tryLogin.
	 */
	public void Login3(Context context) {
		tryLogin(context);
	}

	/**
	 * Quick login with the device id, then log in with the returned token
	 */
	public void tryLogin(final Context context) {
		// Quick login by device id saves the returned token, then AutoLogin reuses it to fetch the
		// user and report what 2.
		try {
			String deviceId = DeviceUtil.getDeviceId(context);
			AccountApi.quickLogin(deviceId, new RequestCallback<LoginResponse>() {
				@Override
				public void onSuccess(LoginResponse response) {
					PreferenceUtils.getInstance(context).putString("token", "" + response.token);
					// new_ equal to 1 marks a freshly created account and triggers the new-account
					// analytics event.
					if (response.new_ == 1) {
						AccountManager.getInstance().onNewAccount(context);
					}
					// AutoLogin's failure path already reports through LoginFail, so nothing more
					// is needed here.
					AutoLogin(context, new IAutoLoginListener() {
						@Override
						public void onError() {

						}
					});
				}

				@Override
				public void onFaild(int code, String message) {
					Logger.d("TRY_LOGIN_FAILED", code + ":" + code);
					LoginFail(code, message);
				}
			});
		} catch (Exception e) {
			// Exceptions from the device id lookup or request setup are only logged; no result
			// reaches the app.
			Logger.d("TryLoginException", e.getMessage());
		}
	}

	/**
	 * User can log out with this method
	 */
	public void Logout(Context context) {

		// Has been initialized or not
		if (mContext == null) {
			Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Removing the token makes later AutoLogin calls fail at once until a new token is stored.
		PreferenceUtils.getInstance(context).remove("token");

		// hide the float button
		hideFloat();
		Log.e("TAG", "remove cookie");

		// CookieSyncManager.createInstance must precede CookieManager use on older Android
		// versions; removeAllCookie clears every WebView cookie of the app.
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeAllCookie();

		// Reported as what 4, so messageHandler clears loggedIn and hides the float button again.
		mfContext.listener.onSuccess(4, "success");
	}

	/**
	 * Get managed sku price info
	 *
	 * @param context
	 * @param list    e.g. products = {"product001", "product002"}
	 */
	public void getManageSkuPriceInfo(@NonNull Context context, @NonNull ArrayList<String> list,
									  @NonNull final OnSkuPriceInfoCallback callback) {
		// Queries in-app products and reports a map from each product id to the store's formatted
		// price string; a non-OK response reaches onField with the billing debug message.
		BillingManager.getOrCreateInstance((Activity) context).querySkuDetails(BillingClient.SkuType.INAPP, list, new SkuDetailsResponseListener() {

			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Map<String, String> map = new HashMap<>();
					if (skuDetailsList != null) {
						for (SkuDetails skuDetails : skuDetailsList) {
							map.put(skuDetails.getSku(), skuDetails.getPrice());
						}
						callback.onSuccess(map);
					}
				} else {
					callback.onField(new Throwable(billingResult.getDebugMessage()));
				}
			}
		});
	}

	/**
	 * Get subscrip sku price info
	 *
	 * @param context
	 * @param list
	 * @param callback
	 */
	public void getSubscripSkuPriceInfo(@NonNull Context context, @NonNull ArrayList<String> list,
										@NonNull final OnSkuPriceInfoCallback callback) {
		// Same flow as getManageSkuPriceInfo, but for subscription products.
		BillingManager.getOrCreateInstance((Activity) context).querySkuDetails(BillingClient.SkuType.SUBS, list, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Map<String, String> map = new HashMap<>();
					if (skuDetailsList != null) {
						for (SkuDetails skuDetails : skuDetailsList) {
							map.put(skuDetails.getSku(), skuDetails.getPrice());
						}
						callback.onSuccess(map);
					}
				} else {
					callback.onField(new Throwable(billingResult.getDebugMessage()));
				}
			}
		});
	}

	/**
	 * Get sku price info callback
	 */
	public interface OnSkuPriceInfoCallback {
		void onSuccess(Map<String, String> map);

		/**
		 * Receives a Throwable wrapping the billing debug message.
		 */
		void onField(Throwable billingResult);
	}

	public void OpenPayCenter(Context context, String productId, String productName, int level, String ext) {
		// Type 0 lands in the Google branch of OpenPayCenter, the same as type 1.
		OpenPayCenter(context, productId, productName, level, ext, 0);
	}

	public void OpenPayCenterToAWS(Context context, String productId, String productName, int level, String ext) {
		OpenPayCenter(context, productId, productName, level, ext, 2);
	}

	public void OpenPayCenterToOneStore(Context context, String productId, String productName, int level, String ext) { OpenPayCenter(context, productId, productName, level, ext, 3); }

	public void OpenPayCenterToGoogleBilling(Context context, String productId, String productName, int level, String ext) {
		OpenPayCenter(context, productId, productName, level, ext, 1);
	}

	/**
	 * Public for user, to purchase the product maintained by Apps
	 *
	 * @param context
	 * @param productId
	 * @param productName     for client
	 * @param level
	 * @param extInfo         passthrough string
	 * @param saasRequestType the store to pay with, 2 => Amazon, 3 => OneStore, others => Google
	 */
	public void OpenPayCenter(Context context, String productId, String productName, int level, String extInfo, int saasRequestType) {

		// Has been initialized or not
		if (mContext == null) {
			Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
			return;
		}
		// login or not
		if (TextUtils.isEmpty(SdkConfig.uuid)) {
			Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
			return;
		}

		SdkConfig.productName = productName;
		mProgressDialog = LoadingDialog.createLoadingDialog(context);
		// The product id is stored for the Amazon flow before the payment route is chosen.
		AmazonPayInfo.productId = productId;
		// The init config cached in preferences decides between web and store payment; with none
		// cached the store branch is taken.
		InitConfig initConfig = SdkConfig.preferences.getConfig("init");

		// pay in the web pay center unless the store payment applies
		if (initConfig != null && !initConfig.verify_mode.equals("on") && !initConfig.verify_version.equals(AppUtil.getVersionName(context))
				|| initConfig != null && Integer.parseInt(initConfig.min_level) <= level && Integer.parseInt(initConfig.min_level) != 0) {
			AccountApi.getPayOrder(new RequestCallback<PayOrderResponse>() {
				@Override
				public void onSuccess(PayOrderResponse response) {
					String token = PreferenceUtils.getInstance(context).get("token");
					Map<String, String> params = new HashMap<String, String>();
					params.put("app_id", mfContext.appId);
					params.put("uuid", SdkConfig.uuid);
					params.put("order_id", response.id);
					params.put("product_id", productId);
					params.put("tag", "1");
					params.put("token", token);
					params.put("extInfo", extInfo);
					params.put("device_type", SdkConfig.payway);
					// The signature covers the same eight values appended to the URL below, so a
					// parameter added to one must be added to the other.
					String signature = Crypto.signParams(params);

					// Only extInfo is URI-encoded; the signature is computed over its raw value.
					String urlPay = RemoteRequestUrl.PayCenter() + "?app_id="
							+ mfContext.appId
							+ "&uuid=" + SdkConfig.uuid
							+ "&order_id=" + response.id
							+ "&product_id=" + productId
							+ "&tag=1"
							+ "&token=" + token
							+ "&extInfo=" + Uri.encode(extInfo)
							+ "&device_type=" + SdkConfig.payway
							+ "&signature=" + signature;

					// the full url carries the user token, so only the endpoint is logged
					Logger.print("WebRequest", RemoteRequestUrl.PayCenter());
					Intent intent = new Intent(context, MFActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("V", 103);
					intent.putExtra("R", urlPay);
					intent.putExtra("P", productId);
					context.startActivity(intent);
				}

				@Override
				public void onFaild(int code, String message) {
					Logger.d("SDK_GET_ORDER", message);
					// Calls the app's listener directly rather than mfContext.listener, so this
					// failure does not pass through messageHandler.
					listener.onFaild(3, code, message);
				}
			});
		} else if (saasRequestType == 2) {
			AmazonPay(context, SdkConfig.uuid, productId, extInfo);
		} else if (saasRequestType == 3) {
			OneStorePay(context, SdkConfig.uuid, productId, extInfo);
		} else {
			GooglePay(context, SdkConfig.uuid, productId, extInfo);
		}
	}

	/**
	 * Public for user MOL product payment
	 */
	public void MOLPay(Context context, String extInfo) {

		// Has been initialized or not
		if (mContext == null) {
			Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(SdkConfig.uuid)) {
			Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
			return;
		}

		mProgressDialog = LoadingDialog.createLoadingDialog(context);
		String token = PreferenceUtils.getInstance(context).get("token");
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_id", mfContext.appId);
		params.put("uuid", SdkConfig.uuid);
		params.put("tag", "1");
		params.put("token", token);
		params.put("extInfo", extInfo);
		params.put("device_type", SdkConfig.payway);
		// Signed over seven values mirrored in the URL; there is no order or product id in this
		// flow.
		String signature = Crypto.signParams(params);
		String urlMol = RemoteRequestUrl.Mol() + "?app_id="
				+ mfContext.appId
				+ "&uuid=" + SdkConfig.uuid
				+ "&tag=1"
				+ "&token=" + token
				+ "&extInfo=" + Uri.encode(extInfo)
				+ "&device_type=" + SdkConfig.payway
				+ "&signature=" + signature;
		// the full url carries the user token, so only the endpoint is logged
		Logger.d("MolRequest", RemoteRequestUrl.Mol());
		Intent intent = new Intent(context, MFActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("V", 104);
		intent.putExtra("R", urlMol);
		// P is empty because no product is involved.
		intent.putExtra("P", "");
		context.startActivity(intent);
	}

	/**
	 * Get Google Pay Order
	 *
	 * @param context
	 * @param uuid
	 * @param productId
	 * @param extInfo   e.g. jsonobject.toString, or some pass through info
	 */
	public void GooglePay(final Context context, final String uuid, final String productId, final String extInfo) {
		// A server order is created first; the Google purchase starts only after it succeeds, with
		// the order id passed as extraData to GPBridgeActivity.
		String token = PreferenceUtils.getInstance(context).get("token");

		AccountApi.createOrder(uuid, productId, token, extInfo, new RequestCallback<OrderResponse>() {
			@Override
			public void onSuccess(OrderResponse response) {
				Intent billingIntent = new Intent(context, GPBridgeActivity.class);
				billingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				billingIntent.putExtra("sku", productId);
				billingIntent.putExtra("extraData", response.order_id);
				context.startActivity(billingIntent);
			}

			@Override
			public void onFaild(int code, String message) {
				Logger.d("SDK-GET ORDER", code + ": " + message);
				listener.onFaild(3, code, message);
			}
		});
	}

	/**
	 * Same flow as GooglePay, but with the OneStore order request and the OneStorePay activity.
	 */
	public void OneStorePay(final Context context, final String uuid, final String productId, final String extInfo) {
		String token = PreferenceUtils.getInstance(context).get("token");
		AccountApi.createOneStoreOrder(uuid, productId, token, extInfo, new RequestCallback<OrderResponse>() {
			@Override
			public void onSuccess(OrderResponse response) {
				Intent intent = new Intent(context, OneStorePay.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("sku", productId);
				intent.putExtra("extraData", response.order_id);
				context.startActivity(intent);
			}

			@Override
			public void onFaild(int code, String message) {
				Logger.d("SDK-GET ORDER", code + ": " + message);
				listener.onFaild(3, code, message);
			}
		});
	}

	/**
	 * Get an order and start the Amazon purchase
	 *
	 * @param context
	 * @param uuid
	 * @param productId
	 * @param extInfo
	 */
	public void AmazonPay(final Context context, final String uuid, final String productId, String extInfo) {
		String token = PreferenceUtils.getInstance(context).get("token");
		AccountApi.createOrder(uuid, productId, token, extInfo, new RequestCallback<OrderResponse>() {
			@Override
			public void onSuccess(OrderResponse response) {
				AmazonPurchase amazonPurchase = new AmazonPurchase();
				AmazonPayInfo.productId = productId;
				// Uses the init context rather than the passed one; product id and order id are
				// kept in AmazonPayInfo static fields.
				amazonPurchase.purchase(mContext, response.order_id);
				AmazonPayInfo.orderId = response.order_id;
			}

			@Override
			public void onFaild(int code, String message) {
				Logger.d("SDK-GET ORDER", code + ": " + message);
				listener.onFaild(3, code, message);
			}
		});
	}

	/**
	 * which method to call when failed to login
	 *
	 * @param code    the result code from server
	 * @param message the error / warning message from server
	 */
	public void LoginFail(final int code, final String message) {
		// code is ignored: each failure is reported as a login failure (what 2) with code 204, so
		// LoginFail(-12, m) becomes onFaild(2, 204, m).
		mfContext.listener.onFaild(2, 204, message);
	}

	/**
	 * method to call if need force update
	 */
	public void ForceUpdate(Context context) {
		// The notice view is built with the init context; the dialog window is then made
		// fullscreen, padded 10 px left and right, and centered.
		ContentDialog contentDialog = ContentDialog.getInstance(context);
		contentDialog.showContent(new NoticeView(mContext, contentDialog));

		Window dialogWindow = contentDialog.getWindow();
        assert dialogWindow != null;
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialogWindow.getDecorView().setPadding(10, 0, 10, 0);
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(layoutParams);
	}

	////////////////////////// Float Window Method ///////////////////////////////////////

	/**
	 * Public for user, open feedback view
	 */
	public void openFeedback(Context context) {
		// The bound service takes precedence, the float window is used only without one, and
		// nothing happens before login.
		if (floatService != null && SdkConfig.loggedIn) {
			floatService.openFeedback();
		} else if (floatWindow != null && SdkConfig.loggedIn) {
			floatWindow.openFeedback();
		}
	}

	/**
	 * Public for user, open user center
	 */
	public void openUserCenter() {
		if (floatService != null && SdkConfig.loggedIn) {
			floatService.openUserCenter();
		} else if (floatWindow != null && SdkConfig.loggedIn) {
			floatWindow.openUserCenter();
		}
	}

	/**
	 * Public for user, open the fs view of the float menu
	 */
	public void openFs(Context context) {
		if (floatService != null && SdkConfig.loggedIn) {
			floatService.openFs();
		} else if (floatWindow != null && SdkConfig.loggedIn) {
			floatWindow.openFs();
		}
	}

	/**
	 * utility method, use facebook fb intent to open
	 */
	public void RequestOpenFaceBook(Context context, String url) {
		PackageManager pm = context.getPackageManager();
		Uri uri = Uri.parse(url);
		Intent i = null;
		try {
			i = new Intent("android.intent.action.VIEW");
			ApplicationInfo ai = pm.getApplicationInfo("com.facebook.katana", 0);
			if (ai.enabled) {
				uri = Uri.parse("fb://facewebmodal/f?href=" + url);
			}
			i.setData(uri);
			context.startActivity(i);
		} catch (PackageManager.NameNotFoundException e) {
			i.setData(uri);
			context.startActivity(i);
		}
	}

	public interface OnOpenGameHubListener {

		void onSuccess();

		void onFailed(int status, String message);
	}

	/**
	 * Open Game hub
	 */
	public void openGameHub(@NonNull Activity activity, OnOpenGameHubListener listener) {
		if (mContext == null) {
			listener.onFailed(NOT_INIT, "Please init first!");
			return;
		}
		// Both a saved token and a uuid are required.
		if (PreferenceUtils.getInstance(activity).get("token") == null || TextUtils.isEmpty(SdkConfig.uuid)) {
			listener.onFailed(NOT_LOGGED, "Please login first!");
			return;
		}
		// Opens only when gameHubSwitch is "1"; any other value reports UNOPENED with the
		// warn_notice text.
		if (NoticeConfig.gameHubSwitch.equals("1")) {
			Intent intent = new Intent(activity, MFActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("V", 105);
			// Query values are appended unencoded; server name and role come from updateUserInfo,
			// and uuid and username from the last login result.
			intent.putExtra("R", RemoteRequestUrl.gameHub() + "?app_id="
					+ mfContext.appId
					+ "&app_name="
					+ AppUtil.getAppName(activity)
					+ "&sname="
					+ SdkConfig.serverName
					+ "&role="
					+ SdkConfig.role
					+ "&uid="
					+ SdkConfig.uuid
					+ "&username="
					+ SdkConfig.username);
			activity.startActivity(intent);
			// Success means the screen was started, not that anything inside it completed.
			listener.onSuccess();
		} else {
			listener.onFailed(UNOPENED, StringResUtil.getString(activity, "warn_notice"));
		}
	}

	/**
	 * Public for user, set the resource for base_icon_fb and base_icon_visit
	 */
	public void setResId(int fbResId, int userCenterResId) {
		fbIconResId = fbResId;
		visiterIconResId = userCenterResId;
	}

	/**
	 * Public for user, logo mark at loading
	 */
	public void setLogo(int logoResId) {
		SdkConfig.logoResId = logoResId;
	}

	/**
	 * Public for user, whether 'single activity' exists
	 */
	public void setSingleActivity(boolean enable) {
		// Must be called before MFInit, which reads it once to choose the float implementation.
		SdkConfig.singleActivity = enable;
	}

	/**
	 * Public for user, set chess class
	 */
	public void setChessClass(boolean isChess) {
		RemoteRequestUrl.setChessClass(isChess);
	}

	public int getFbIconResId() {
		return fbIconResId;
	}

	public int getVisiterIconResId() {
		return visiterIconResId;
	}

	public void showFloat() {
		// The suppression flag overrides login state.
		if (SdkConfig.isNeedHideFloatButton) {
			return;
		}
		// Both implementations are checked independently; MFInit creates only one of them.
		if (floatService != null && SdkConfig.loggedIn) {
			Logger.d("float", "show");
			floatService.showFloat();
		}
		if (floatWindow != null && SdkConfig.loggedIn) {
			floatWindow.show();
		}
	}

	/**
	 * Public for user, hides the float button
	 */
	public void hideFloat() {
		// No login or suppression check, so logout and onPause hide the button whatever the
		// settings.
		if (floatService != null) {
			floatService.hideFloat();
		}
		if (floatWindow != null) {
			floatWindow.hide();
		}
	}

	public void setIsNeedHideFloatButton(boolean needHideFloatButton) {
		SdkConfig.isNeedHideFloatButton = needHideFloatButton;
	}

	////////////////////////// Hide Nav Method ///////////////////////////////////////

	/**
	 * Hides the system navigation bar when enabled
	 */
	public void hideNav(Context context) {
		if (!SdkConfig.hideNavEnabled) return;

		// The context must be an Activity; a ClassCastException or any other error is swallowed
		// and the bars stay as they are.
		try {
			int flag;
			// enable immerse mode
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// KITKAT and later use sticky immersive mode; older versions fall back to
				// LOW_PROFILE because IMMERSIVE_STICKY does not exist there.
				flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			((Activity) context).getWindow().getDecorView().setSystemUiVisibility(flag);
		} catch (Exception e) {
		}
	}

	/**
	 * Public for user, get sdk version name
	 *
	 * @return the sdk version name
	 */
	public String getSdkVersionName() {
		return SdkConfig.sdkVersion;
	}

	/**
	 * Polls the customer service message count and updates the float button dot
	 */
	private static final class TaskHandler extends Handler {

		/**
		 * Held weakly so the pending messages of this Handler do not keep MFSdk alive.
		 */
		WeakReference<MFSdk> sdkRef;

		TaskHandler(MFSdk sdk) {
			sdkRef = new WeakReference<>(sdk);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 1516 is the only message handled; each run sends one message-count request and
			// schedules the next run.
			if (msg.what == 1516) {
				AccountApi.getMessageCount(new StringCallback() {
					@Override public void onSuccess(String response) {
						try {
							JSONObject object = JSONObject.parseObject(response);
							// The data.msg count decides the dot: any non-zero count shows it and
							// zero hides it; parse errors or missing fields are logged and leave
							// the dot unchanged.
							boolean show = object.getJSONObject("data").getInteger("msg") != 0;
							if (SdkConfig.singleActivity) {
								FloatWindow.getInstance().showDot(show);
							} else {
								sdkRef.get().floatService.showDot(show);
							}
						} catch (Exception e) {
							Logger.d("CsMsgException", e.getMessage());
						}
					}
				});
				// Scheduled right away rather than after the response, so polls run every 300000
				// ms (five minutes) whether or not the previous request succeeded.
				sdkRef.get().taskHandler.sendEmptyMessageDelayed(1516, 300000);
			}
		}
	}

	////////////////////////////// Review Dialog //////////////////////////////

	/**
	 * Show Evaluation Dialog
	 *
	 * @param context Context
	 * @param presentId id passed to the dialog
	 * @param title Evaluation Dialog title
	 * @param good  text of Good Button
	 * @param bad    text of Bad Button
	 * @param close  text of Close Button
	 * @param listener Evaluation Dialog Click Listener
	 */
	@UiThread
	public void showEvaluationDialog(
			@NonNull Context context,
			String presentId,
			String title,
			String good,
			String bad,
			String close,
			OnEvaluationDialogClickListener listener) {

		if (mContext == null) {
			Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(SdkConfig.uuid)) {
			Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
			return;
		}

		// An evaluationSwitch of "0" reports onUnopened instead of showing the dialog.
		if (NoticeConfig.evaluationSwitch.equals("0")) {
			listener.onUnopened();
			return;
		}

		// presentId is remembered in storeAppId and passed to the dialog.
		storeAppId = presentId;

		EvaluationDialog dialog = new EvaluationDialog(context, storeAppId, title, good, bad, close, listener);
		dialog.show();
	}

	/**
	 * Last id used for a review, set by showEvaluationDialog and evaluateByStore.
	 */
	private String storeAppId = "";

	/**
	 * Open Google Play for Review
	 */
	@UiThread
	public void evaluateByStore(@NonNull Context context, String packageName) {
		if (NoticeConfig.evaluationSwitch.equals("0")) {
			return;
		}

		try {
			// A null or empty packageName falls back to this app's own package.
			if (packageName == null || packageName.isEmpty()) {
				storeAppId = context.getPackageName();
			} else {
				storeAppId = packageName;
			}

			Uri uri = Uri.parse("market://details?id=" + storeAppId);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// Pinned to the Play Store app; if it is missing, startActivity throws and the
			// exception is only printed.
			goToMarket.setPackage("com.android.vending");
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(goToMarket);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

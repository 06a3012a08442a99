/*
 * Registers and unregisters the device's Firebase push token with a remote endpoint, and keeps the
 * token and a messaging status in the app's private shared preferences. register sends a stored
 * token from a background task. With no token stored, it asks Firebase for the current token,
 * stores it, and calls register(Context) again by reflection so the stored-token path runs.
 * onNewToken stores a fresh token and registers it on the calling thread. Both server calls send
 * an encrypted JSON payload as one multipart text field and record the outcome as the status.
 */
package com.renbera.helpers.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.renbera.general.Aware3Application;
import com.renbera.general.LogUtils;
import com.renbera.general.R;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.helpers.SharedPreferences.SharedPrefsHelper;
import com.renbera.helpers.SharedPreferences.SharedPrefsHelperImpl;
import com.renbera.modules.appsearch.AppObject;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MessageService extends FirebaseMessagingService {

	/**
	 * Values written under PREFS_STATUS. getMessagingStatus falls back to STATUS_NOT_SET when
	 * nothing has been written.
	 */
	public static String STATUS_REGISTERED = "registered";
	public static String STATUS_NOT_SET = "not_set";
	public static String STATUS_OPTED_OUT = "opted_out";

	/**
	 * Result codes returned by serverRegister and serverUnRegister. onNewToken maps the
	 * registration codes to a status.
	 */
	private static final int RESULT_NULL = 0;
	private static final int	REGISTRATION_RESULT_SUCCESS = 10;
	private static final int	REGISTRATION_RESULT_FAILURE = 11;
	private static final int	REGISTRATION_RESULT_NO_APP_ID = 12;
	private static final int DE_REGISTRATION_RESULT_SUCCESS = 13;
	private static final int DE_REGISTRATION_RESULT_FAILURE = 14;

	private static String PREFS_STATUS = "fcm_status";
	private static String PREFS_TOKEN = "fcm_token";

	private static final String LOG = "com.renbera.helpers.messaging";

	private static String TAG = "MessageService";
	/**
	 * Shared instance handed out by getInstance. Its methods take an explicit Context for
	 * preferences and application lookups instead of using the service's own.
	 */
	private static final MessageService instance = new MessageService();
	/**
	 * Nonzero while a Firebase token lookup is in flight; see retrieveExistingToken.
	 */
	private int directRetrievalAttempts = 0;

	/**
	 * Each register and unRegister call overwrites this, replacing any earlier callback. The
	 * background tasks and the unregister thread read it when they finish.
	 */
	private MessageServiceCallback messageServiceCallback = null;

	public static synchronized MessageService getInstance()
	{
		return instance;
	}

	public interface MessageServiceCallback {
		void onComplete();
		void onRegisterComplete();
		void onUnregisterComplete();
	}

	/**
	 * Passes a null callback, so it also clears any callback set by an earlier call, including
	 * when it is re-invoked by reflection.
	 */
	public void register(Context context) {
		register(null, context);
	}

	public void register(MessageServiceCallback callback, Context context) {
		int result = RESULT_NULL;
		Log.d(TAG, "Registering for messaging");
		messageServiceCallback = callback;
		// An empty string, not null, means no token has been stored yet.
		String token = getStoredToken(context);
		if(!token.equals("")) {
			Log.d(TAG, "FCM TOKEN: " + token);
			RegisterTask task = new RegisterTask(context);
			// Returns at once; the calling thread does not wait for the background registration.
			//noinspection unchecked
			task.execute(token);
			LogUtils.logToInsightOps("Registered with FCM Token: " + token);
		}
		else {
			try {
				// Registration is retried through this method once a token has been retrieved
				Method method = MessageService.class.getMethod("register", Context.class);
				// The task calls retrieveExistingToken on a background thread. register(Context)
				// runs again only after Firebase reports success.
				RetrieveTokenTask retrieveTokenTask = new RetrieveTokenTask(context, method);
				LogUtils.logToInsightOps("Retrieved New FCM Token: " + token);
				//noinspection unchecked
				retrieveTokenTask.execute();
			} catch (NoSuchMethodException e) {
				LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
			}
		}
		// Stays RESULT_NULL, because registration continues asynchronously.
		Log.d(TAG, "Registration result: " + result);
	}

	/**
	 * Asks the server to delete the stored token, if there is one, then removes the token locally
	 * and deletes the Firebase instance id on a pooled thread. The status is saved only if the
	 * server call succeeds. The POST runs on the calling thread, so this method blocks while it is
	 * sent.
	 */
	public void unRegister(MessageServiceCallback callback, String status, Context context) {
		StringBuffer builder = new StringBuffer("Un-registering for messaging, success status: ");
		int result = RESULT_NULL;
		String token =  getStoredToken(context);
		messageServiceCallback = callback;

		builder.append("\n");
		builder.append(status);
		builder.append("\nCurrent Token: ");
		builder.append(getStoredToken(context));

		if(!token.equals("")) {
			result = serverUnRegister(token, status, context);
		}
		// Removed whether or not the server call succeeded, so a later register starts with a
		// token lookup.
		removeToken(context);
		// deleteInstanceId does blocking work, so it runs on AsyncTask's shared executor. The
		// finally block reports completion on both success and failure.
		AsyncTask.execute(() -> {
			try
			{
				FirebaseInstanceId.getInstance().deleteInstanceId();
			} catch (IOException e)
			{
				builder.append("ERROR: FIREBASE Un-registration failed: " + e.getLocalizedMessage());
				LogUtils.logToInsightOps(builder.toString());
			}
			finally
			{
				if(messageServiceCallback != null)
					messageServiceCallback.onUnregisterComplete();
			}
		});

		// Logged right away. A Firebase deletion error is appended and logged separately from the
		// background thread.
		LogUtils.logToInsightOps(builder.append(" Un-registration result: " + result).toString());
	}

	public void unRegister(Context context) {
		unRegister(null, STATUS_OPTED_OUT, context);
	}

	public void unRegister(String status, Context context) {
		unRegister(null, status, context);
	}

	/**
	 * Every key lives in the app-private preferences file named by
	 * R.string.shared_preferences_key.
	 */
	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				context.getString(R.string.shared_preferences_key),
				Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	/**
	 * Returns this so onNewToken can chain straight into serverRegister. apply writes to disk
	 * asynchronously.
	 */
	private MessageService storeToken(String token, Context context) {
		Log.d(TAG, "Storing push token (" + token + ")");
		getEditor(context).putString(PREFS_TOKEN, token).apply();
		return this;
	}

	private void removeToken(Context context) {
		getEditor(context).remove(PREFS_TOKEN).apply();
	}

	private String getStoredToken(Context context) {
		String token = getPreferences(context).getString(PREFS_TOKEN, "");
		if(token.equals(""))
			Log.d(TAG, "No token existed in preferences");
		return token;
	}

	/**
	 * Only starts the lookup: the listeners run when Firebase answers, so this method returns
	 * before a token exists. On success, a nonempty token is stored and method, which is
	 * register(Context), is invoked on this instance. An empty token is not stored, so that call
	 * finds no stored token.
	 */
	private void retrieveExistingToken(Context context, Method method) {
		// One lookup at a time. The counter goes back to 0 when a token is delivered or the lookup
		// fails. Until then, later calls return here.
		if(directRetrievalAttempts > 0) {
			Log.d(TAG, "Skipping direct retrieval; already tried");
			return;
		}
		Log.d(TAG, "Retrieving existing token");
		directRetrievalAttempts++;
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String token = instanceIdResult.getToken();
				Log.d(TAG, "Retrieved existing token: " + token);
				directRetrievalAttempts = 0;
				if(!token.isEmpty())
					storeToken(token, context);
				try {
					// Reflection exceptions are logged and dropped. Errors thrown inside register
					// arrive wrapped in InvocationTargetException.
					method.invoke(MessageService.this, context);
				} catch (IllegalAccessException e) {
					LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
				} catch (InvocationTargetException e) {
					LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
				}
			}
		}).addOnFailureListener(e -> directRetrievalAttempts = 0);
	}

	private void setMessagingStatus(String status, Context context) {
		getEditor(context).putString(PREFS_STATUS, status).apply();
	}

	public String getMessagingStatus(Context context) {
		return getPreferences(context).getString(PREFS_STATUS, STATUS_NOT_SET);
	}

	/**
	 * Runs when Firebase issues a token, and the server POST happens on this call's thread.
	 * serverRegister already writes the status on success and failure. For a missing app, this
	 * switch is the only place the status becomes STATUS_NOT_SET.
	 */
	@Override
	public void onNewToken(String token) {
		Context context = getApplicationContext();
		int result = storeToken(token, context).serverRegister(token, context);
		switch (result)
		{
			case REGISTRATION_RESULT_SUCCESS:
				setMessagingStatus(STATUS_REGISTERED, context);
				break;
			case REGISTRATION_RESULT_FAILURE:
			case REGISTRATION_RESULT_NO_APP_ID:
				setMessagingStatus(STATUS_NOT_SET, context);
				break;
			case DE_REGISTRATION_RESULT_SUCCESS:
			case DE_REGISTRATION_RESULT_FAILURE:
			// serverRegister never returns the deregistration codes, so these cases change
			// nothing.
			case RESULT_NULL:
			default:
		}
		super.onNewToken(token);
	}

	/**
	 * Sends a token to the server off the main thread. onPostExecute runs on the main thread after
	 * serverRegister returns.
	 */
	private class RegisterTask extends AsyncTask<String, Void, Integer>{

		Context context;

		RegisterTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			String token = strings[0];
			return serverRegister(token, context);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			if(messageServiceCallback != null)
				messageServiceCallback.onRegisterComplete();
			super.onPostExecute(integer);
		}
	}

	/**
	 * onPostExecute fires onComplete as soon as retrieveExistingToken returns, which can be before
	 * Firebase delivers the token.
	 */
	private class RetrieveTokenTask extends AsyncTask<Void, Void, Void>{

		Context context;
		Method method;

		RetrieveTokenTask(Context context, Method method) {
			this.context = context;
			this.method = method;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			retrieveExistingToken(context, method);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(messageServiceCallback != null)
				messageServiceCallback.onComplete();
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Returns REGISTRATION_RESULT_NO_APP_ID without contacting the server when no current app is
	 * set. Any exception from building or sending the POST becomes REGISTRATION_RESULT_FAILURE
	 * with status STATUS_NOT_SET. The finally block calls onRegisterComplete on every path past
	 * the app check. The response is not inspected, so any request that completes counts as
	 * success.
	 */
	private int serverRegister(String token, Context context) {
		Log.d(TAG, "Registering device with Token: " + token);
		AppObject currentApp = ((Aware3Application) context.getApplicationContext()).getCurrentApp();
		if(currentApp == null) {
			Log.d(TAG, "No current app was set; skipping registration");
			return REGISTRATION_RESULT_NO_APP_ID;
		}
		SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelperImpl(context);
		JSONObject jsonObject = buildJsonObjectPayload(token, currentApp, context.getPackageName(),
				sharedPrefsHelper.getDeviceIdentifier());
		EncryptionUtility encryptionUtility = EncryptionUtility.getInstance();
		String encryptedPayload = encryptionUtility.encryptData(jsonObject.toString());
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost("https://push.example/api/system/token/add");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("encrypted_payload", encryptedPayload);
			HttpEntity httpEntity = builder.build();
			postRequest.setEntity(httpEntity);
			httpClient.execute(postRequest);
			httpClient.getConnectionManager().shutdown();
		}
		catch (IOException e)
		{
			LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
			setMessagingStatus(STATUS_NOT_SET, context);
			return REGISTRATION_RESULT_FAILURE;
		}
		catch (Exception e)
		{
			LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
			setMessagingStatus(STATUS_NOT_SET, context);
			return REGISTRATION_RESULT_FAILURE;
		}
		finally {
			if(messageServiceCallback != null)
				messageServiceCallback.onRegisterComplete();
		}
		setMessagingStatus(STATUS_REGISTERED, context);
		return REGISTRATION_RESULT_SUCCESS;
	}

	/**
	 * Unlike serverRegister, sends the payload even when no current app is set, leaving out
	 * app_id. Only IOException is caught, so other exceptions reach unRegister's caller. On
	 * failure, the stored status stays as it was.
	 */
	private int serverUnRegister(String token, String status, Context context) {
		LogUtils.logToInsightOps("Un-registering device (token = " + token +  ")");
		SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelperImpl(context);
		AppObject currentApp = ((Aware3Application) context.getApplicationContext()).getCurrentApp();
		JSONObject jsonObject = buildJsonObjectPayload(token, currentApp, context.getPackageName(),
				sharedPrefsHelper.getDeviceIdentifier());
		EncryptionUtility encryptionUtility = EncryptionUtility.getInstance();
		String encryptedPayload = encryptionUtility.encryptData(jsonObject.toString());
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost("https://push.example/api/system/token/delete");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("encrypted_payload", encryptedPayload);
			HttpEntity httpEntity = builder.build();

			postRequest.setEntity(httpEntity);
			httpClient.execute(postRequest);
			httpClient.getConnectionManager().shutdown();
		}
		catch (SocketTimeoutException e)
		{
			LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
			return DE_REGISTRATION_RESULT_FAILURE;
		}
		catch (IOException e)
		{
			LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
			return DE_REGISTRATION_RESULT_FAILURE;
		}
		// The caller's status, such as STATUS_OPTED_OUT, is saved only after the POST completes.
		setMessagingStatus(status, context);
		return DE_REGISTRATION_RESULT_SUCCESS;
	}

	/**
	 * Fields that cannot be filled are left out: app_id when app is null, and identifier when the
	 * device identifier is empty. A JSONException is logged and the object built so far is still
	 * returned, so callers always get a non-null object.
	 */
	private static JSONObject buildJsonObjectPayload(String token, AppObject app, String appPackageName,
														String deviceIdentifier) {
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("platform", "GCM");
			jsonObject.put("token", token);
			jsonObject.put("package_name", appPackageName);
			if(app != null)
				jsonObject.put("app_id", app.getAppId());
			if(!deviceIdentifier.equals("")) {
				jsonObject.put("identifier", deviceIdentifier);
			}
			LogUtils.logToInsightOps("FCM Registration Payload: " + jsonObject.toString());
		} catch (JSONException e)
		{
			LogUtils.logExceptionToLocalAndInsightOps(e, LOG);
		}
		return jsonObject;
	}
}

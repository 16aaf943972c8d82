/*
 * Connects native code to the Facebook SDK for login, permission and token queries, analytics
 * events, game request and link-share dialogs, and Graph API reads. The activity constructor
 * stores the instance in sFacebookControl, and the static entry points that use it return early
 * when it is null. onCreate must run before any login or dialog because it creates
 * mCallbackManager, which onActivityResult feeds and on which those callbacks are registered.
 * Results come back later through the native Reply methods; successful logins and all logouts are
 * also passed to FirebaseControl. Three waiting flags mark outstanding operations so onStart and
 * onResume can report a state when no callback arrived.
 */
package net.wellarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.a.g;
import com.facebook.e;
import com.facebook.k;
import com.facebook.l;
import com.facebook.login.h;
import com.facebook.share.c;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookControl
		implements MurlAddon
{
	/**
	 * Null until onCreate; onActivityResult hands every result to it, and the login, game request
	 * and share callbacks are registered on it.
	 */
	private e mCallbackManager;
	private g mAppEventsLogger;
	/**
	 * True from a login call until that login's callback fires; while true, CheckLoginStatus sends
	 * nothing, so a login in progress is not reported as logged out.
	 */
	private boolean mWaitingForLogin = false;
	/**
	 * This flag and the next are each set just before their dialog is shown and cleared by each of
	 * its callbacks; a value still true in onResume is reported as a cancel.
	 */
	private boolean mWaitingForGameRequest = false;
	private boolean mWaitingForMessenger = false;

	private MurlActivityBase mActivity;

	public static FacebookControl sFacebookControl;

	// Binding of static native functions ====================================================================

	public native static void ReplyLogin(boolean aSuccess, boolean aPublishPermission, String aLoginId);
	/**
	 * Gets the recipient ids and null on success, null and null on cancel or when onResume finds
	 * the request unanswered, and null with the exception text on error.
	 */
	public native static void ReplyGameRequest(String [] aRecipientIds, String aErrorString);
	/**
	 * Success is true only from the dialog's success callback; cancel and onResume pass (false,
	 * null), and an error passes (false, exception text).
	 */
	public native static void ReplyMessenger(boolean aSuccess, String aError);
	/**
	 * This and ReplyReceiveFriendList receive the raw Graph response text, or an empty string when
	 * the response or its text is null or empty.
	 */
	public native static void ReplyReceiveMeInfos(String response);
	public native static void ReplyReceiveFriendList(String friendList);

	// End of static native functions =========================================================================

	public FacebookControl(){

	}

	public FacebookControl(Activity aActivity)
	{
		sFacebookControl = this;
		mActivity = (MurlActivityBase) aActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MurlLog.b("Murl", "FacebookControl::onCreate()");
		g.a(mActivity.getApplication());
		mAppEventsLogger = g.a((Context) mActivity.getApplication());

		// The callback manager must exist before the login callback is registered on it just
		// below.
		mCallbackManager = e.a.a();
		com.facebook.login.g.c().a(mCallbackManager, new com.facebook.g<h>()
		{
			public void onSuccess(h loginResult)
			{
				// The permission sets are only logged; native code gets success with a false
				// publish flag and no id, then the flag clears and loginResult.a() goes to
				// Firebase sign-in.
				Set<String> granted = loginResult.b();
				Set<String> declined = loginResult.c();
				MurlLog.b("Murl", "LoginResult::onSuccess() granted: " + granted.toString() + " denied: " + declined.toString());

				ReplyLogin(true, false, null);
				mWaitingForLogin = false;

				FirebaseControl.sFirebaseControl.SignInWithFacebook(loginResult.a());
			}

			public void onCancel()
			{
				MurlLog.b("Murl", "LoginResult::onCancel()");

				ReplyLogin(false, false, null);
				mWaitingForLogin = false;
			}

			public void onError(FacebookException exception)
			{
				MurlLog.b("Murl", "LoginResult::onError()" + exception.toString());

				// The exception text goes in ReplyLogin's third argument, which is null on success
				// and cancel.
				ReplyLogin(false, false, exception.toString());
				mWaitingForLogin = false;
			}
		});
	}

	@Override
	public void onStart()
	{
		// Every start reports the current login state unless a login is in progress.
		CheckLoginStatus();
	}

	@Override
  public void onResume()
  {
    // onActivityResult runs before onResume, so a flag still set here means that dialog never
    // delivered a result. It is reported as a cancel so the native side is not left waiting.
    if (mWaitingForGameRequest) {
      MurlLog.b("Murl", "onResume() - GameRequest still waiting - cancel");
			sFacebookControl.mWaitingForGameRequest = false;
			ReplyGameRequest(null, null);
    }

		if (mWaitingForMessenger) {
			MurlLog.b("Murl", "onResume() - Messenger still waiting - cancel");
			sFacebookControl.mWaitingForMessenger = false;
			ReplyMessenger(false, null);
		}
  }

	@Override
	public void onRestart(){}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {}

	@Override
	public void onDestroy() {}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	 {
	    MurlLog.b("Murl", "FacebookControl::onActivityResult()");
	    // Login and dialog results reach the callbacks registered on mCallbackManager only through
	    // this forwarding.
	    mCallbackManager.a(aRequestCode, aResultCode, aData);
	 }

	private void CheckLoginStatus()
	{
		if (!mWaitingForLogin)
		{
			// With a current token the reply is success with accessToken.l() as the second
			// argument; without one it is (false, false, null).
			AccessToken accessToken = AccessToken.a();
			if (accessToken != null) {
				ReplyLogin(true, accessToken.l(), null);
			}
			else {
				ReplyLogin(false, false, null);
			}
		}
	}

	// Login behavior

	static int GetLoginBehavior()
	{
		// Codes 0 to 3 match those SetLoginBehavior accepts; any other behaviour also returns 0.
		// Example: after SetLoginBehavior(3), this returns 3.
		com.facebook.login.d loginBehavior = com.facebook.login.g.c().d();
		if(loginBehavior == com.facebook.login.d.NATIVE_WITH_FALLBACK)
			return 0;
		else if(loginBehavior == com.facebook.login.d.WEB_ONLY)
			return 1;
		else if(loginBehavior == com.facebook.login.d.DEVICE_AUTH)
			return 2;
		else if(loginBehavior == com.facebook.login.d.WEB_VIEW_ONLY)
			return 3;
		return 0;
	}

	static void SetLoginBehavior(int aBehavior)
	{
		// Codes outside 0 to 3 make no call, so the current behaviour stays as it was.
		if(aBehavior == 0)
			com.facebook.login.g.c().a(com.facebook.login.d.NATIVE_WITH_FALLBACK);
		else if(aBehavior == 1)
			com.facebook.login.g.c().a(com.facebook.login.d.WEB_ONLY);
		else if(aBehavior == 2)
			com.facebook.login.g.c().a(com.facebook.login.d.DEVICE_AUTH);
		else if(aBehavior == 3)
			com.facebook.login.g.c().a(com.facebook.login.d.WEB_VIEW_ONLY);
	}

	//Default facebook audience

	static int GetDefaultAudience()
	{
		// 0 is FRIENDS, 1 ONLY_ME, 2 EVERYONE; any other audience reads as 0, and
		// SetDefaultAudience ignores other codes.
		com.facebook.login.a defaultAudience = com.facebook.login.g.c().e();
		if(defaultAudience == com.facebook.login.a.FRIENDS)
			return 0;
		else if(defaultAudience == com.facebook.login.a.ONLY_ME)
			return 1;
		else if(defaultAudience == com.facebook.login.a.EVERYONE)
			return 2;
		return 0;
	}

	static void SetDefaultAudience(int aAudience)
	{
		if(aAudience == 0)
			com.facebook.login.g.c().a(com.facebook.login.a.FRIENDS);
		else if(aAudience == 1)
			com.facebook.login.g.c().a(com.facebook.login.a.ONLY_ME);
		else if(aAudience == 2)
			com.facebook.login.g.c().a(com.facebook.login.a.EVERYONE);
	}

	//Login and Logout section

	static void LogInWithReadPermissions(String [] aPermissions)
	{
		// The static login entry points do nothing when no instance exists, so no ReplyLogin
		// follows.
		if (sFacebookControl != null)
		{
			sFacebookControl.DoLogInWithReadPermissions(aPermissions);
		}
	}

	private void DoLogInWithReadPermissions(String [] aPermissions)
	{
		List<String> permissions = Arrays.asList(aPermissions);
		MurlLog.b("Murl", "FacebookControl::LogInWithReadPermissions() " + permissions.toString());

		// The flag is raised before the login starts so that a CheckLoginStatus running before the
		// callback sends nothing; Arrays.asList wraps aPermissions without copying.
		mWaitingForLogin = true;
		com.facebook.login.g.c().a(mActivity, permissions);
	}

	static void LogInWithPublishPermissions(String [] aPermissions)
	{
		if (sFacebookControl != null)
		{
			sFacebookControl.DoLogInWithPublishPermissions(aPermissions);
		}
	}

	private void DoLogInWithPublishPermissions(String [] aPermissions)
	{
		List<String> permissions = Arrays.asList(aPermissions);
		mWaitingForLogin = true;
		MurlLog.b("Murl", "FacebookControl::LogInWithPublishPermissions() " + permissions.toString());

		com.facebook.login.g.c().b(mActivity, permissions);
	}

	static void LogOut()
	{
		MurlLog.b("Murl", "FacebookControl::LogOut()");
		// Native code gets no reply from logout; only FirebaseControl is told.
		com.facebook.login.g.c().f();

		FirebaseControl.sFirebaseControl.SignOutFromFacebook();
	}

	static String [] GetPermissions()
	{
		// Copies the token's string set into a new array sized to match; returns null without a
		// token, as the three getters below also do.
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null)  {
			Set<String> permission = accessToken.f();
			return permission.toArray(new String[permission.size()]);
		}
		return null;
	}

	static String [] GetDeclinedPermissions()
	{
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null)  {
			Set<String> permission = accessToken.g();
			return permission.toArray(new String[permission.size()]);
		}
		return null;
	}

	static String GetAppId()
	{
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null)  {
			return accessToken.j();
		}
		return null;
	}

	static String GetUserId()
	{
		AccessToken accessToken = AccessToken.a();
		if (accessToken != null)  {
			return accessToken.k();
		}
		return null;
	}

	static int IsAnalyticsDataLimited()
	{
		if(sFacebookControl != null){
			// Turns the boolean result into 1 or 0; a missing instance also yields 0.
			if(com.facebook.h.b(sFacebookControl.mActivity)){
				return 1;
			}
			return 0;
		}
		return 0;
	}

	static void SetLimitAnalyticsData(boolean isDisabled)
	{
		if(sFacebookControl != null){
			com.facebook.h.a(sFacebookControl.mActivity, isDisabled);
		}
	}

	static void LogEvent(String name){
		if(sFacebookControl != null){
			// The logging methods do nothing without an instance and rely on onCreate having set
			// mAppEventsLogger.
			sFacebookControl.mAppEventsLogger.a(name);
		}
	}

	static void LogEventWithParam(String event, String key, String value){
		if(sFacebookControl != null){
			Bundle params = new Bundle();
			params.putString(key, value);
			sFacebookControl.mAppEventsLogger.a(event, params);
		}
	}

	static void LogPurchase(double price, String currency, String productIdentification){
		if(sFacebookControl != null){
			Bundle params = new Bundle();
			params.putString("fb_content_id", productIdentification);
			// BigDecimal.valueOf uses the double's shortest decimal form, so 0.99 stays 0.99;
			// Currency.getInstance throws IllegalArgumentException for a code it does not know.
			sFacebookControl.mAppEventsLogger.a(BigDecimal.valueOf(price), Currency.getInstance(currency), params);
		}
	}

	static void LogLevelAchieved( int WorldIndex ){
		if(sFacebookControl != null){
			Bundle params = new Bundle();
			// The level is sent as a string, so world 3 becomes "3".
			params.putString("fb_level", String.valueOf(WorldIndex));
			sFacebookControl.mAppEventsLogger.a("fb_mobile_level_achieved", params);
		}
	}
	// Send game request
	static void SendGameRequest(String aMessage, String aTitle)
	{
		if (sFacebookControl == null) return;

		// When this static check fails nothing is shown, no flag is set and native code gets no
		// ReplyGameRequest.
		if (com.facebook.share.widget.a.e())
		{
			// Content carries aMessage, aTitle and the APP_NON_USERS filter.
			GameRequestContent content = new GameRequestContent.b()
					.b(aMessage)
					.a(aTitle)
					.a(GameRequestContent.c.APP_NON_USERS)
					.a();

			// Set before showing so that onResume can report a cancel if no callback arrives.
			sFacebookControl.mWaitingForGameRequest = true;
			com.facebook.share.widget.a dialog = new com.facebook.share.widget.a(sFacebookControl.mActivity);
			dialog.a(sFacebookControl.mCallbackManager, new com.facebook.g<com.facebook.share.widget.a.a>()
			{
				public void onSuccess(com.facebook.share.widget.a.a result)
				{
					List<String> recipients = result.a();
					MurlLog.b("Murl", "GameRequestDialogResult::onSuccess(): " + recipients.size());

					// An empty recipient list gives an empty array rather than null, unlike the
					// cancel and error replies.
					String [] ids = recipients.toArray(new String[recipients.size()]);

					sFacebookControl.mWaitingForGameRequest = false;
					ReplyGameRequest(ids, null);
				}

				public void onCancel()
				{
					MurlLog.b("Murl", "GameRequestDialogResult::onCancel()");

					sFacebookControl.mWaitingForGameRequest = false;
					ReplyGameRequest(null, null);
				}

				public void onError(FacebookException exception)
				{
					MurlLog.b("Murl", "GameRequestDialogResult::onError()" + exception.toString());

					sFacebookControl.mWaitingForGameRequest = false;
					ReplyGameRequest(null, exception.toString());
				}
			});
			MurlLog.b("Murl", "GameRequestDialogResult::show()");
			dialog.b(content);
		}
	}

	// Send messenger
	static void SendMessenger(String aUrl, String aTitle)
	{
		if (sFacebookControl == null) return;

		// As with game requests, a failed check shows nothing and sends no ReplyMessenger.
		if (com.facebook.share.widget.b.a(ShareLinkContent.class))
		{
			ShareLinkContent content = new ShareLinkContent.a()
				.a(Uri.parse(aUrl))
				.a();

			// Set before showing, for the same onResume cancel as game requests.
			sFacebookControl.mWaitingForMessenger = true;
			com.facebook.share.widget.b dialog = new com.facebook.share.widget.b(sFacebookControl.mActivity);
			dialog.a(sFacebookControl.mCallbackManager, new com.facebook.g<c.a>()
			{

				@Override
				public void onSuccess(c.a result)
				{
					MurlLog.b("Murl", "MessageDialogResult::onSuccess()");
					sFacebookControl.mWaitingForMessenger = false;
					ReplyMessenger(true, null);
				}

				@Override
				public void onCancel() {
					MurlLog.b("Murl", "MessageDialogResult::onCancel()");
					sFacebookControl.mWaitingForMessenger = false;
					ReplyMessenger(false, null);
				}

				@Override
				public void onError(FacebookException exception) {
					MurlLog.b("Murl", "MessageDialogResult::onError()" + exception.toString());
					sFacebookControl.mWaitingForMessenger = false;
					ReplyMessenger(false, exception.toString());
				}
			});

			MurlLog.b("Murl", "MessageDialogResult::show()");
			dialog.b(content);
		}
	}

	//Is app request to me check ("/me/apprequests", ...
	static int DoCheckAppRequestedToMe() {
		if(sFacebookControl != null){
			return sFacebookControl.CheckAppRequestedToMe( );
		}
		return 0;
	}

	// Request own user info ("/me", ...
	static int DoReceiveMeInfos(String fields){
		// Returns 1 once the request is issued and 0 without a token; the result comes later
		// through ReplyReceiveMeInfos. fields is sent as the fields parameter, for example
		// "id,name".
		AccessToken accessToken = AccessToken.a();
		if(accessToken == null){
			// No accesstoken found, maybe not login here
			return 0;
		}else{
			Bundle params = new Bundle();
			params.putString("fields", fields);
			GraphRequest request = new GraphRequest(
					accessToken,
					"/me",
					params,
					l.GET,
					new GraphRequest.b() {
						public void onCompleted(k response) {
							//Handle the response
							if (response != null && response.c() != null && !response.c().isEmpty() ) {
								MurlLog.b("Murl", "DoReceiveMeInfos(): " + response.c());
								ReplyReceiveMeInfos(response.c());
							}
							else {
								ReplyReceiveMeInfos("");
								MurlLog.b("Murl", "DoReceiveMeInfos(): response empty");
							}
						}
					}
			);
			request.j();
			return 1;
		}
	}

	//Request friend list("/me/friends", ...
	static int DoReceiveFriendList(String fields){
		// Same flow as DoReceiveMeInfos on /me/friends, replying through ReplyReceiveFriendList.
		AccessToken accessToken = AccessToken.a();
		if(accessToken == null){
			// No accesstoken found, maybe not login here
			return 0;
		}else{
			Bundle params = new Bundle();
			params.putString("fields", fields);
			GraphRequest request = new GraphRequest(
					accessToken,
					"/me/friends",
					params,
					l.GET,
					new GraphRequest.b() {
						public void onCompleted(k response) {
							//Handle the response
							if (response != null && response.c() != null && !response.c().isEmpty( )) {
								MurlLog.b("Murl", "DoReceiveFriendList(): " + response.c());
								ReplyReceiveFriendList( response.c());
							}
							else {
								ReplyReceiveFriendList("");
								MurlLog.b("Murl", "DoReceiveFriendList(): response empty");
							}
						}
					}
			);
			request.j();
			return 1;
		}
	}

	//Requested to me check ("/me/apprequests", ...
	private int CheckAppRequestedToMe() {
		// Reads the current user's app requests, and for each entry whose application id equals
		// the facebook_app_id string resource passes its request id, sender id, recipient id and
		// recipient name to DeleteAndSendRequest; entries of other apps are skipped. Example:
		// {"data":[{"id":"r1","application":{"id":"A"},"from":{"id":"F"},"to":{"id":"T","name":"N"}}]}
		// with facebook_app_id A calls DeleteAndSendRequest("r1","F","T","N"). Returns 1 once
		// issued, 0 without a token.
		AccessToken accessToken = AccessToken.a();
		if(accessToken == null){
			return 0;
		}else {
			GraphRequest request = new GraphRequest(
					accessToken,
					"/me/apprequests",
					null,
					l.GET,
					new GraphRequest.b() {
						public void onCompleted(k response) {
							//Handle the response
							if (sFacebookControl != null && response != null && response.c() != null && !response.c().isEmpty()) {
								MurlLog.b("Murl", "CheckAppRequestedToMe(): " + response.c());
								// Parsed into Map<String, Object>, Gson turns JSON objects into
								// LinkedTreeMap and arrays into ArrayList, which the casts below
								// rely on.
								Map<String, Object> map = new Gson().fromJson(response.c(), new TypeToken<Map<String, Object>>() {
								}.getType());

								if (map != null && map.containsKey("data")) {
									ArrayList data = (ArrayList) map.get("data");

									if (data != null) {
										for (LinkedTreeMap appRequest : (ArrayList<LinkedTreeMap>) data) {
											LinkedTreeMap applicationObj = (LinkedTreeMap) appRequest.get("application");
											if (applicationObj != null) {
												String applicationId = (String) applicationObj.get("id");
												MurlLog.b("Murl", "AppId" + applicationId);
												// The resource is looked up by name in the package
												// net.wellarix.solitaire, once per entry.
												int facebookAppIdID = sFacebookControl.mActivity.getResources().getIdentifier("facebook_app_id", "string", "net.wellarix.solitaire");
												String facebookAppId = sFacebookControl.mActivity.getString(facebookAppIdID);
												if (applicationId.equals(facebookAppId)) {

													//Gather all recipient information
													LinkedTreeMap toObj = (LinkedTreeMap) appRequest.get("to");
													// A missing to or from object leaves these null, and
													// DeleteAndSendRequest then skips the entry.
													String to = null;
													String toName = null;
													if (toObj != null) {
														to = (String) toObj.get("id");
														toName = (String) toObj.get("name");
													}

													LinkedTreeMap fromObj = (LinkedTreeMap) appRequest.get("from");
													String from = null;
													if (fromObj != null) {
														from = (String) fromObj.get("id");
													}

													//Gather request id
													String requestId = (String) appRequest.get("id");

													// The request id serves as the Graph path of the
													// DELETE.
													DeleteAndSendRequest(requestId, from, to, toName);
												}
											}
										}
									}
									// Logged whether or not any entry matched.
									MurlLog.b("Murl", "CheckAppRequestedToMe(): Contains data " + map.containsKey("data"));
								}
							} else {
								MurlLog.b("Murl", "CheckAppRequestedToMe(): response empty");
							}
						}
					}
			);
			request.j();
			return 1;
		}
	}

	/**
	 * Deletes the request by id and, only when the JSON reply has success equal to true, has
	 * FirebaseControl send the reward for sender, recipient and name. No token or any null or
	 * empty argument skips the whole step, so a request is never deleted without the data the
	 * reward needs.
	 */
	private void DeleteAndSendRequest(final String requestId, final String from, final String to, final String toName){
		AccessToken accessToken = AccessToken.a();
		if(accessToken != null && requestId != null && from != null && to != null && toName != null && !requestId.isEmpty() && !from.isEmpty() && !to.isEmpty() && !toName.isEmpty()) {
			GraphRequest request = new GraphRequest(
					accessToken,
					requestId,
					null,
					l.DELETE,
					new GraphRequest.b() {
						@Override
						public void onCompleted(k response) {
							if (response != null && response.c() != null && !response.c().isEmpty( )) {
								Map<String, Object> map = new Gson().fromJson(response.c(), new TypeToken<Map<String, Object>>() {}.getType());
					            // Gson reads JSON true as Boolean.TRUE, so only a boolean success
					            // counts; a null, empty or unsuccessful reply sends no reward.
					            if(Boolean.TRUE.equals(map.get("success"))){
									FirebaseControl.DoSendFacebookRequestReward(from, to, toName);
									MurlLog.b("Murl", "DeleteAndSendRequest completed: " + response.c());
								}else {
									MurlLog.b("Murl", "DeleteAndSendRequest went wrong: " + map.get("error"));
								}
							}
						}
					}
			);
			request.j();
		}
	}
} // End of class FacebookControl

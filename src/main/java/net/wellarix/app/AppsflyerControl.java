/*
 * Bridges the AppsFlyer SDK to native code: SDK callbacks become calls to the three native report
 * methods, and static entry points build event maps and pass them to i.c(). Constructing with an
 * activity stores the instance in sAppsflyerControl, and every static method reaches the activity
 * through that field, so that constructor must run first. onCreate registers the conversion
 * listener before handing over the application and the activity. Deep links from conversion or
 * app-open data go to GenericControl.ResponseDeepLinkUrl.
 */
package net.wellarix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import com.appsflyer.g;
import com.appsflyer.h;
import com.appsflyer.i;
import com.appsflyer.l;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerControl
		implements MurlAddon
{
	/**
	 * Set only by the activity constructor; the cast throws ClassCastException unless the activity
	 * is a MurlActivityBase, and the no-argument constructor leaves it null.
	 */
	private MurlActivityBase		mActivity;

	/**
	 * Last instance built with an activity; every static method reads mActivity through it.
	 */
	public static AppsflyerControl	sAppsflyerControl;

	// Binding of static native functions ====================================================================

	public native static void ReportAttribution(boolean aSuccess, String aMediaSource, String aCampaign, String aChannel, String aReferer);
	/**
	 * aPrice receives the pack index from ValidateAndTrackInAppPurchase, not an amount; aSuccess
	 * tells whether validation succeeded.
	 */
	public native static void ReportValidatedInAppPurchase(boolean aSuccess, int aPrice, boolean aFirstPurchase);
	/**
	 * Called from DoGenerateInviteUrl's success callback with the user id and channel it was given
	 * and the returned link text.
	 */
	public native static void ReportInviteUrl(String aFirebaseUserId, String aChannel, String aLink);

	// End of static native functions =========================================================================

	public AppsflyerControl(){

	}

	public AppsflyerControl(Activity aActivity)
	{
		sAppsflyerControl = this;
		mActivity = (MurlActivityBase) aActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MurlLog.b("Murl", "AppsflyerControl::onCreate()");

		i.c().a("YOUR_APPSFLYER_DEV_KEY", null, mActivity);
		i.c().a("YOUR_SENDER_ID");
		i.c().b("YOUR_ONELINK_ID");
		// Registering here, before the application and the activity are passed to i.c(), puts the
		// listener in place before those calls run.
		RegisterConversionListener();

		i.c().a(mActivity.getApplication());
        i.c().a(mActivity);
	}

	@Override
	public void onStart() {}

	@Override
    public void onRestart() {}

	@Override
	public void onResume(){}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {}

	@Override
	public void onDestroy() {}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	public void onNewIntent(Intent intent){
		MurlLog.b("Murl", "AppsflyerControl::onNewIntent()");
		// set app response intent
		mActivity.setIntent( intent );
		// setIntent runs first so that mActivity.getIntent() returns this new intent when the
		// activity is passed to i.c() again.
		i.c().a(mActivity);
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	 {
	    MurlLog.b("Murl", "AppsflyerControl::onActivityResult()");
	 }

	/**
	 * Builds an anonymous listener whose callbacks turn SDK data into native calls and registers
	 * it with the activity; the two failure callbacks only log.
	 */
	private void RegisterConversionListener(){
		g conversionListener = new g() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
			for (String attrName : conversionData.keySet()){
				MurlLog.a("Murl", "AppsflyerControl::RegisterConversionListener - attribute: " + attrName + " = " + conversionData.get(attrName));
			}
				String conversionResult = conversionData.get("af_status");
				// Boolean.valueOf is true only for "true" in any letter case, so a missing key
				// gives false; this value becomes ReportAttribution's aSuccess and gates the deep
				// link below.
				Boolean is_first_launch = Boolean.valueOf(conversionData.get("is_first_launch"));

				// af_status picks the report: "Non-organic" forwards media source, campaign,
				// channel and referrer id, "Organic" sends "organic" with three empty strings, and
				// any other status sends no attribution but still reaches the deep-link check.
				if( conversionResult.equals("Non-organic") ){
					String mediaSource = conversionData.get("media_source");
					String campaign = conversionData.get("campaign");
	        String channel = conversionData.get("af_channel");
					String referer = conversionData.get("af_referrer_customer_id");
					// report attribution to Murl code
					AppsflyerControl.ReportAttribution( is_first_launch, mediaSource, campaign, channel, referer );
				}
				else if(conversionResult.equals("Organic")){
					// report attribution to Murl code
					AppsflyerControl.ReportAttribution( is_first_launch, "organic", "", "", "" );
				}
				String deepLink = conversionData.get("af_dp");
				// Send deepLink to Murl code on first launch only
				if(is_first_launch && deepLink != null) {
					GenericControl.ResponseDeepLinkUrl( deepLink );
				}
			}

			@Override
			public void onInstallConversionFailure(String errorMessage) {
				MurlLog.a("Murl", "AppsflyerControl::RegisterConversionListener - error getting conversion data: " + errorMessage);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				MurlLog.a("Murl", "AppsflyerControl::onAppOpenAttribution");
				// Unlike the install callback, this forwards the deep link on every app-open
				// attribution, with no first-launch condition.
				String deepLink = attributionData.get("af_dp");
				// Send deepLink to Murl code
				if(deepLink != null){
					GenericControl.ResponseDeepLinkUrl( deepLink );
				}
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				MurlLog.a("Murl", "AppsflyerControl::onAttributionFailure");
			}
		};
		i.c().a( mActivity, conversionListener );
	}

	/**
	 * Reads the billing key from manifest meta-data, registers a validation listener, then submits
	 * the purchase with an empty parameter map. Both callbacks report with packIndex as the price
	 * argument and isFirstPurchase unchanged; for example pack 2 validated on a first purchase
	 * reports (true, 2, true), and a failure reports (false, 2, true).
	 */
	static void ValidateAndTrackInAppPurchase(final int packIndex, final boolean isFirstPurchase, String transactionId, String productId, final String signature, final String purchaseData){
	    String publicKey = null;
	    try {
	            ApplicationInfo ai = sAppsflyerControl.mActivity.getPackageManager().getApplicationInfo(sAppsflyerControl.mActivity.getPackageName(),
	                            PackageManager.GET_META_DATA);
	            Bundle bundle = ai.metaData;
	            // Gets the billing public key described in AndroidManifest.xml
	            publicKey = bundle.getString("net.wellarix.billing.base64EncodedPublicKey");
	    }catch (Exception e) {
	            // Any exception, such as a missing meta-data bundle, leaves publicKey as an empty
	            // string, and the purchase is still submitted with it.
	            MurlLog.b("Murl", "AppsflyerControl::ValidateAndTrackInAppPurchase Get net.wellarix.billing.base64EncodedPublicKey exception", e);
	            publicKey = "";
	    }

			i.c().a(sAppsflyerControl.mActivity, new h () {
	        @Override
	        public void onValidateInApp() {
	          MurlLog.a( "Murl", "AppsflyerControl::ValidateAndTrackInAppPurchase Purchase validated successfully");
						// if successful, report validation result to Murl code
						AppsflyerControl.ReportValidatedInAppPurchase( true, packIndex, isFirstPurchase );
	        }
	        @Override
	        public void onValidateInAppFailure(String error) {
	        		MurlLog.a( "Murl", "AppsflyerControl::ValidateAndTrackInAppPurchase onValidateInAppFailure called: " + error );
							AppsflyerControl.ReportValidatedInAppPurchase( false, packIndex, isFirstPurchase );
	        }
	    });
			Map<String, String> additionalParams = new HashMap<String, String>();

			i.c().a(sAppsflyerControl.mActivity, publicKey, transactionId, productId, signature, purchaseData, additionalParams);
	}

	/**
	 * A first purchase sends two events, "iap_first" with only the transaction id and then
	 * "af_purchase". Example: ("t1", 0.99, "EUR", true) sends iap_first {af_content_id=t1} and
	 * af_purchase {af_revenue=0.99, af_content_id=t1, af_currency=EUR}; with false, only the
	 * second. Returns 1 on every path.
	 */
	static int SendTrackingPurchase(String aTransactionId, double aPrice, String aCurrency, boolean isFirstPurchase) {

		if( isFirstPurchase ){	// first purchase event for tracking
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_content_id", aTransactionId);
	    i.c().a(sAppsflyerControl.mActivity, "iap_first", eventValue);
		}

		// general purchase event for tracking
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_revenue", aPrice);
		eventValue.put("af_content_id", aTransactionId);
		eventValue.put("af_currency", aCurrency);
    i.c().a(sAppsflyerControl.mActivity, "af_purchase", eventValue);

		return 1;
	}

	static void SendAppsFlyerEvent(String anEventName ){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		i.c().a(sAppsflyerControl.mActivity, anEventName, eventValue);
	}

	/**
	 * Sends the same iap_first event as the first-purchase branch of SendTrackingPurchase, without
	 * the af_purchase event.
	 */
	static void SendAppsFlyerEventIAPFirst(String transactionId) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_content_id", transactionId);
		i.c().a(sAppsflyerControl.mActivity, "iap_first", eventValue);
	}

	static void SendAppsFlyerEventLevelAchieved( int WorldIndex ) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// WorldIndex is stored as a boxed Integer, whereas FacebookControl.LogLevelAchieved sends
		// it as a string.
		eventValue.put("af_level", WorldIndex );
    i.c().a(sAppsflyerControl.mActivity, "af_level_achieved", eventValue);
	}

	// Sends to Appsflyer that a user is inviting someone over the given channel
	static void SendAppsFlyerTrackInvite( String aChannel ) {
		com.appsflyer.b.c.a(sAppsflyerControl.mActivity, aChannel, null);
	}

	// Talk with Appsflyer Server to get the inviteUrl
	static void DoGenerateInviteUrl( final String aUserId, final String aChannel ) {
		MurlLog.a("Murl", "AppsflyerControl::DoGenerateInviteUrl");
		// Channel and user id are set on the generator before the request; on error the text is
		// only logged and native code gets no reply.
		com.appsflyer.b.b inviteLinkGenerator = com.appsflyer.b.c.a(sAppsflyerControl.mActivity);
		inviteLinkGenerator.b(aChannel);
		inviteLinkGenerator.c(aUserId);
		inviteLinkGenerator.a(sAppsflyerControl.mActivity, new l.a() {
		    @Override
		    public void onResponse(String s) {
		        MurlLog.a("Murl", "AppsflyerControl::DoGenerateInviteUrl - Response: " + s );
						AppsflyerControl.ReportInviteUrl(aUserId, aChannel, s);
		    }
		    @Override
		    public void onResponseError(String s) {
		        MurlLog.a("Murl", "AppsflyerControl::DoGenerateInviteUrl - Error: " + s );
		    }
		});
	}

	// Enables or disables device tracking
	static void SetAppsFlyerDeviceTrackingDisabled(boolean isDisabled) {
		i.c().a(isDisabled);
	}


} // End of class AppsflyerControl

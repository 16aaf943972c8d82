/*
 * Connects an Android activity and its native code to Firebase analytics, remote config, storage,
 * authentication and realtime databases. The activity's lifecycle calls set up the Firebase
 * singletons in onCreate, then sign the user in and fetch remote config in onStart. The static
 * entry points act through the single instance held in sFirebaseControl and report asynchronous
 * results through the native Reply methods. Three database handles are kept: the default base
 * database shared through a reference count, a per-user database whose URL native code picks from
 * the project prefix and uid, and a Facebook database. The signed-in user is cached in
 * mCurrentUser, which AuthUser refreshes on every auth result before reconnecting the user
 * database.
 */
package net.wellarix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.wellarix.solitaire.R;

public class FirebaseControl implements MurlAddon {
	/**
	 * Set only by the Activity constructor; every static entry point below reaches the Firebase
	 * objects through it and returns a fixed value (0, 1, an empty string or a marker string)
	 * while it is null.
	 */
	public static FirebaseControl sFirebaseControl;
	private MurlActivityBase mActivity;

	private FirebaseDatabase mBaseDatabase;
    /**
     * Number of open uses of the base database; ConnectToBaseDatabase increments it,
     * DisconnectFromBaseDatabase decrements it, and the connection goes offline when it drops back
     * to 0.
     */
    private int mBaseDatabaseRefCount;
    /**
     * Project id read from resources in onCreate; used to build the Facebook database URL and
     * passed to the native GetUserDatabaseUrl.
     */
    private String mDatabasePrefix;
	/**
	 * URL that mUserDatabase was created for; compared with mUserDatabaseNewUrl to decide whether
	 * the instance can be reused.
	 */
	private String mUserDatabaseCurrentUrl;
	private FirebaseDatabase mUserDatabase;
	private FirebaseDatabase mFacebookDatabase;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Whether analytics should carry the Firebase uid as its user id; read by AuthUser on each
	 * sign-in and changed by SetUserIdEnabled.
	 */
	private boolean mIsSetUserIdEnabled = false;
	private FirebaseStorage mStorage;
	/**
	 * Running storage download, kept so DoCancelDownloadFile can cancel it and the failure
	 * listener can tell a cancel from an error; reset to null when the task ends.
	 */
	private StorageTask mDownloadTask = null;
	/**
	 * Cache behind GetCurrentUser; AuthUser overwrites it with each auth result, including null.
	 */
	private FirebaseUser mCurrentUser = null;
	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;
	/**
	 * Reference of the repeating request listener; non-null while one is registered, which makes
	 * further repeat registrations return 0.
	 */
	private DatabaseReference mFacebookRequestRef;
	private ValueEventListener mFacebookRequestListener;
	/**
	 * Active friend progress listeners keyed by Facebook id, so each id gets at most one listener
	 * and all can be removed together.
	 */
	private HashMap<String, FirebaseControlRequestRefListener> mFacebookFriendsRef;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	/**
	 * Pairs a database reference with the listener attached to it, since removeEventListener needs
	 * both to detach it later.
	 */
	private static class FirebaseControlRequestRefListener {
		DatabaseReference mDatabaseReference;
		ValueEventListener mValueEventListener;
		FirebaseControlRequestRefListener(DatabaseReference databaseReference, ValueEventListener valueEventListener) {
			mDatabaseReference = databaseReference;
			mValueEventListener = valueEventListener;
		}

	}

	/**
	 * Leaves mActivity null and does not register the instance in sFirebaseControl, although
	 * onCreate relies on both.
	 */
	public FirebaseControl() {
		mBaseDatabaseRefCount = 0;
	}

	/**
	 * Registers this instance as the process-wide sFirebaseControl; the cast requires the activity
	 * to be a MurlActivityBase, otherwise a ClassCastException is thrown here.
	 */
	public FirebaseControl(Activity activity) {
		sFirebaseControl = this;
		mBaseDatabaseRefCount = 0;
		mActivity = (MurlActivityBase)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Firebase singletons are created here, so onCreate must run before onStart and before
		// any static entry point that uses them.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
		mStorage = FirebaseStorage.getInstance();
		mAuth = FirebaseAuth.getInstance();

		// Auth state changes funnel into AuthUser, which refreshes the cached user and reconnects
		// the user database; the listener is attached only between onStart and onStop.
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(FirebaseAuth fbauth) {
				AuthUser(fbauth.getCurrentUser(), null);
			}
		};

		mFacebookFriendsRef = new HashMap<String, FirebaseControlRequestRefListener>();

		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		mFirebaseRemoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);

		// Read through sFirebaseControl rather than this; both are the same object when this
		// instance was built with the Activity constructor.
		mDatabasePrefix = sFirebaseControl.mActivity.getResources().getString(R.string.project_id);

        // Runs once per onCreate; the offset reaches native code through ReplyServerTimeOffset.
        FetchServerTimeOffset();

        // The instance id is reported only on success; failures are logged and native code gets no
        // reply.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful())
                        {
                            String instanceId = task.getResult().getId();
                            ReplyInstanceId(instanceId);
                        } else {
                            MurlLog.debug("Murl", "FirebaseControl.FirebaseInstanceId error: ", task.getException());
                        }
                    }
                });
	}

	@Override
	public void onStart() {
		// The listener is attached before LoginUser so that sign-ins started there also reach
		// AuthUser through auth state changes.
		mAuth.addAuthStateListener(mAuthListener);
		LoginUser();
		FetchRemoteConfigValues();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
		// After detaching, auth changes are not reported until onStart attaches the listener again
		// and repeats LoginUser.
		if (mAuthListener != null) {
			mAuth.removeAuthStateListener(mAuthListener);
		}
	}

	@Override
	public void onRestart() {}

	@Override
	public void onDestroy() {}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	// Firebase Analytics

	static int LogEvent(String name) {
		// Logs the event with an empty parameter bundle. Returns 1 even when no instance exists
		// and nothing is logged, so the result does not signal success.
		Bundle params;
		if (sFirebaseControl != null) {
			params = new Bundle();
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
		}

		return 1;
	}

	/**
	 * Logs one string parameter under the given key; like the other single-event helpers it
	 * returns 1 whether or not an instance exists.
	 */
	static int LogEventWithParamString(String name, String paramString, String value) {
		Bundle params;

		if (sFirebaseControl != null) {
			params = new Bundle();
			params.putString(paramString, value);
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
		}

		return 1;
	}

	static int LogEventWithParamLong(String name, String paramString, long value) {
		Bundle params;

		if (sFirebaseControl != null) {
			params = new Bundle();
			params.putLong(paramString, value);
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
		}

		return 1;
	}

	/**
	 * Both values share one bundle; if the two keys are equal, the later putLong replaces the
	 * string value.
	 */
	static int LogEventWithParamStringLong(String name, String paramStringString, String value1, String paramStringLong, long value2) {
		Bundle params;

		if (sFirebaseControl != null) {
			params = new Bundle();
			params.putString(paramStringString, value1);
			params.putLong(paramStringLong, value2);
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
		}

		return 1;
	}

	static int LogEventWithParamLongLong(String name, String paramString1, long value1, String paramString2, long value2) {
		Bundle params;

		if (sFirebaseControl != null) {
			params = new Bundle();
			params.putLong(paramString1, value1);
			params.putLong(paramString2, value2);
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
		}

		return 1;
	}


	/**
	 * Pairs names and values by index, for example names {"level","score"} with values {3, 120}
	 * give a bundle level=3, score=120. Unlike the other helpers it returns 0 when no instance
	 * exists or when the arrays differ in length, and then nothing is logged.
	 */
	static int LogEventWithParams(String name, String[] paramString, long[] value) {
		Bundle params;

		if (sFirebaseControl != null) {
			if(paramString.length != value.length)
			{
				MurlLog.error("Murl", "FirebaseControl.LogEventWithParams(): parameterArray has different length than valueArray");
				return 0;
			}

			params = new Bundle();
			for(int i = 0; i < paramString.length; i++) {
				params.putLong(paramString[i], value[i]);
			}
			sFirebaseControl.mFirebaseAnalytics.logEvent(name, params);
			return 1;
		}

		return 0;
	}

	static void SetAnalyticsCollectionEnabled(boolean bEnabled) {
		if (sFirebaseControl != null) {
			sFirebaseControl.mFirebaseAnalytics.setAnalyticsCollectionEnabled(bEnabled);
		}
	}

	static void SetUserProperty(String key, String value) {
		if (sFirebaseControl != null) {
			sFirebaseControl.mFirebaseAnalytics.setUserProperty(key, value);
		}
	}

	/**
	 * Stores the flag for later sign-ins, which AuthUser reads, and applies it to the current user
	 * at once; disabling passes null, clearing the analytics user id. With no signed-in user only
	 * the flag changes.
	 */
	static void SetUserIdEnabled(boolean enabled) {
		if (sFirebaseControl != null) {
			sFirebaseControl.mIsSetUserIdEnabled = enabled;
			FirebaseUser fbUser = sFirebaseControl.GetCurrentUser();
			if (fbUser != null) {
				sFirebaseControl.mFirebaseAnalytics.setUserId(enabled ? fbUser.getUid() : null);
			}
		}
	}

	// Firebase Remote Config

	private void FetchRemoteConfigValues() {
		// Reports false before fetching so native code treats remote values as pending; only a
		// successful or throttled fetch later reports true, and any other error leaves the false
		// in place.
		ReplyRemoteConfigFetched(false);

		// Cache lifetime in seconds, 10800 = 3 hours; fetches within that time are answered from
		// the cache instead of the server.
		long cacheExpiration = 10800;
		mFirebaseRemoteConfig.fetch(cacheExpiration)
				.addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							MurlLog.debug("Murl", "FirebaseControl.FetchRemoteConfigValues fetched");
							mFirebaseRemoteConfig.activateFetched();
							ReplyRemoteConfigFetched(true);
						} else if (task.getException() instanceof FirebaseRemoteConfigFetchThrottledException) {
							MurlLog.debug("Murl", "FirebaseControl.FetchRemoteConfigValues throttled");
							mFirebaseRemoteConfig.activateFetched();
							ReplyRemoteConfigFetched(true);
						} else {
							MurlLog.debug("Murl", "FirebaseControl.FetchRemoteConfigValues error: ", task.getException());
						}
					}
				});
	}

	/**
	 * Returns the activated value for key, falling back to the defaults set in onCreate; without
	 * an instance it returns an empty string.
	 */
	static String GetRemoteConfigForKey(String key) {
		if (sFirebaseControl != null) {
			return sFirebaseControl.mFirebaseRemoteConfig.getString(key);
		}
		return "";
	}

	// Firebase Storage

	static int DoDownloadResourceFile(String path, String fileName, long size) {
		// Starts an asynchronous download of packages/<path>/<fileName> into the app's private
		// files directory and returns 1 once started. The outcome arrives through
		// ReplyDownloadFile (status 1 with progress, 0 with 1.0 when done, 2 after a cancel) or
		// ReplyDownloadFileError with code 3. Returns 0 without an instance or signed-in user,
		// with an empty fileName, or when the temporary file cannot be created.
		MurlLog.debug("Murl", "FirebaseControl.DoDownloadResourceFile "+fileName + " ("+size + ") " + path);
		if (sFirebaseControl == null) {
			return 0;
		}
		FirebaseUser fbUser;

		fbUser = sFirebaseControl.GetCurrentUser();
		if (fbUser == null) {
			return 0;
		}

		// Usable and free space are read before the download so they can be added to the failure
		// message.
		long us = sFirebaseControl.mActivity.getFilesDir().getUsableSpace();
		long fs = sFirebaseControl.mActivity.getFilesDir().getFreeSpace();
		MurlLog.debug("Murl", "FirebaseControl.DoDownloadResourceFile us: " + us + " fs: " + fs);

		if (fbUser != null) {
			StorageReference storageRef = sFirebaseControl.mStorage.getReference("packages");

			// An empty path downloads directly under packages.
			if (!path.isEmpty()) {
				storageRef = storageRef.child(path);
			}

			StorageReference fileRef;
			if (!fileName.isEmpty()) {
				fileRef = storageRef.child(fileName);
			} else {
				return 0;
			}

			final String fileCategoryPathPrivate = sFirebaseControl.mActivity.getFilesDir().getPath();
			final File downloadFile;
			try {
				// Data is written to a .download file and renamed to fileName only on success, so
				// a partly written file never carries the final name; for example deck.zip first
				// downloads to deck.zip.download.
				downloadFile = new File(fileCategoryPathPrivate,fileName+".download");
				downloadFile.createNewFile();
			} catch (IOException e) {
				ReplyDownloadFileError(3, "new File failed: " + e.getMessage());
				e.printStackTrace();
				return 0;
			}

			sFirebaseControl.mDownloadTask = fileRef.getFile(downloadFile)
					.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
							MurlLog.debug("Murl", "FirebaseControl.DoDownloadResourceFile:onSuccess");
							if (sFirebaseControl == null) {
								return;
							}
							// Clearing the task before the rename lets a new download start and
							// makes a later DoCancelDownloadFile return 0.
							sFirebaseControl.mDownloadTask = null;
							File finishedFile = new File(fileCategoryPathPrivate,fileName);
							if (downloadFile.renameTo(finishedFile)) {
								ReplyDownloadFile(0, 1.0f);
							} else {
								ReplyDownloadFileError(3, "renameTo failed: " + fileName);
							}
						}
					})
					.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}
							// Fraction of bytes received, for example 512 of 2048 bytes gives
							// 0.25. While the total is still 0 the float division yields NaN or
							// infinity instead of throwing.
							float progress = ((float) taskSnapshot.getBytesTransferred()) / ((float) taskSnapshot.getTotalByteCount());
							MurlLog.debug("Murl", "FirebaseControl.DoDownloadResourceFile:onProgress " + progress);

							ReplyDownloadFile(1, progress);
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception exception) {
							MurlLog.error("Murl", "FirebaseControl.DoDownloadResourceFile:onFailure", exception);
							if (sFirebaseControl == null) {
								return;
							}
							// A cancelled task also ends in this listener, so isCanceled separates
							// a cancel (status 2) from an error; in both cases the partial
							// .download file is deleted.
							if (sFirebaseControl.mDownloadTask != null && sFirebaseControl.mDownloadTask.isCanceled()) {
								ReplyDownloadFile(2, 0f);
							} else {
								ReplyDownloadFileError(3, "us: " + us + " fs: " + fs + " " + exception.getMessage());
							}
							sFirebaseControl.mDownloadTask = null;
							downloadFile.delete();
						}
					});

		}

		return 1;
	}

	/**
	 * Returns 1 when cancel() accepted the request; the cancel is then reported asynchronously
	 * through the failure listener set in DoDownloadResourceFile. With no running download it
	 * returns 0.
	 */
	static int DoCancelDownloadFile() {
		MurlLog.debug("Murl", "FirebaseControl.DoCancelDownloadFile");
		if (sFirebaseControl != null && sFirebaseControl.mDownloadTask != null) {
			return sFirebaseControl.mDownloadTask.cancel() ? 1 : 0;
		}
		return 0;
	}

	// Firebase Storage

	static int DoSendLogData(String text, String filename) {
		// Uploads text as a plain-text file to logs/<uid>/<filename>, encoded with the platform
		// default charset. Returns 1 once the upload starts and 0 without an instance, user, text
		// or filename; the outcome arrives through ReplySendLogData.
		MurlLog.debug("Murl", "FirebaseControl.DoSendLogData() size: "+text.length());
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbUser = sFirebaseControl.GetCurrentUser();
		if (fbUser == null || text.isEmpty() || filename.isEmpty()) {
			return 0;
		}
		sFirebaseControl.mStorage.getReference("logs")
				.child(fbUser.getUid())
				.child(filename)
				.putBytes(text.getBytes(),new StorageMetadata.Builder()
						.setContentType("text/plain")
						.build()
				)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						ReplySendLogData(false);
					}
				})
				.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
						ReplySendLogData(true);
					}
				});

		return 1;
	}

	// Firebase Authentication

	public native static void ReplyRemoteConfigFetched(boolean fetched);
	/**
	 * These methods are declared native, so their bodies live in native code reached through JNI;
	 * the asynchronous results in this class are passed back through them.
	 */
	public native static void ReplyDownloadFile(int status, float progress);
	public native static void ReplyDownloadFileError(int errorCode, String errorString);
	public native static void ReplyLoginStatusChanged();
	public native static void ReplyFacebookLoginStatus(boolean loggedIn);
	public native static void ReplyFirstFacebookLogin();
	public native static void ReplyServerTimeOffset(double timeOffset);
	public native static void ReplyInstanceId(String instanceId);
    public native static void ReplyReceiveRestores(String json);
    public native static void ReplyReceiveFacebookRequests(String requestJson);
    public native static void ReplyReceivePlayerMetaData(String metaDataJson);
    public native static void ReplyReceivePlayerMetaDataFromOldDatabase(String metaDataJson);
    public native static void ReplyReceivePlayerMetaDataTimestampFromOldDatabase(double metaDataTimestamp);
    public native static void ReplyReceivePlayerData(String playerData);
    public native static void ReplyAuthenticationMsg(String msg);
    public native static void ReplyReceiveFacebookFriendValue(String facebookID, String json);
	public native static void ReplySendLogData(boolean success);

	/**
	 * Native code picks the user database URL from the project prefix and the uid string; when no
	 * user exists that string is "(null)".
	 */
	public native static String GetUserDatabaseUrl(String dbPrefix, String firebaseId);

	/**
	 * Returns the cached user and asks FirebaseAuth only while the cache is null, so once AuthUser
	 * stores a user, later auth changes are seen only through AuthUser.
	 */
	private FirebaseUser GetCurrentUser() {
		if (mCurrentUser == null) {
			mCurrentUser = mAuth.getCurrentUser();
		}
		return mCurrentUser;
	}

	/**
	 * Returns 1 when there is no instance, no user or an empty uid, and 0 when a usable uid
	 * exists.
	 */
	static int IsFirebaseUserIdNull() {
		if (sFirebaseControl == null) {
			return 1;
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();

		if (fbuser != null) {
			if (fbuser.getUid().isEmpty() == false) {
				return 0;
			}
		}

		return 1;
	}

	/**
	 * Returns the uid or one of two marker strings; AuthUser and ConnectToUserDatabase pass
	 * whichever comes back to GetUserDatabaseUrl unchanged.
	 */
	static String GetFirebaseUserId() {
		if (sFirebaseControl == null) {
			return "sFirebaseControl null";
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser != null) {
			return fbuser.getUid();
		}
		return "(null)";
	}

	/**
	 * Does nothing when a user is already known. Otherwise a current Facebook access token leads
	 * to a Facebook sign-in and its absence to an anonymous sign-in; results arrive through
	 * AuthUser directly or through the auth state listener.
	 */
	private void LoginUser() {
		FirebaseUser fbuser = GetCurrentUser();

		if (fbuser == null) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();

			if (accessToken != null) {
				SignInWithFacebook(accessToken);
			} else {
				mAuth.signInAnonymously()
						.addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
							@Override
							public void onComplete(Task<AuthResult> task) {
								MurlLog.debug("Murl", "FirebaseControl.signInAnonymously:onComplete: " + task.isSuccessful());
								if (task.isSuccessful()) {
									AuthUser(task.getResult().getUser(), null);
								} else {
									// Pass error to callers
									String error = "";
									if (task.getException() != null) {
										error = task.getException().getMessage();
									}
									// An empty error string is still non-null, so AuthUser takes
									// its error branch and sends "error_" with nothing after it.
									AuthUser(null, error);
								}
							}
						});
			}
		}
	}

	/**
	 * Handles every sign-in result: caches the user, reports an error as "error_<message>" or the
	 * account kind as success_anonymous, success_facebook, success_others or user_null, and
	 * reports whether a Facebook provider is linked. It then recomputes the user database URL and,
	 * with a user, reconnects to that database.
	 */
	private void AuthUser(FirebaseUser user, String error) {
		mCurrentUser = user;
		if (error != null)
		{
			MurlLog.debug("Murl", "FirebaseControl.FirebaseAuth error: "+error);
			ReplyAuthenticationMsg("error_"+error);
		} else {
			boolean isFacebookUser = false;
			if (user != null) {
				if (mIsSetUserIdEnabled) {
					mFirebaseAnalytics.setUserId(user.getUid());
				}
				// A user counts as a Facebook user when any linked provider has the facebook.com
				// id, which also holds for an account that was linked to Facebook after an
				// anonymous start.
				for (UserInfo profile : user.getProviderData()) {
					if (profile.getProviderId().equals("facebook.com")) {
						isFacebookUser = true;
						break;
					}
				}

				ReplyFacebookLoginStatus(isFacebookUser);

				if (user.isAnonymous())
				{
					MurlLog.debug("Murl", "FirebaseControl.FirebaseAuth Anonymous - Firebase ID: " + user.getUid());
					ReplyAuthenticationMsg("success_anonymous");
				}
				else if(isFacebookUser)
				{
					MurlLog.debug("Murl", "FirebaseControl.FirebaseAuth Facebook - Firebase ID: " + user.getUid());
					ReplyAuthenticationMsg("success_facebook");
				} else {
					MurlLog.debug("Murl", "FirebaseControl.FirebaseAuth - Firebase ID: " + user.getUid());
					ReplyAuthenticationMsg("success_others");
				}
			} else {
				MurlLog.debug("Murl", "FirebaseControl.FirebaseAuth - no Firebase ID");
				ReplyAuthenticationMsg("user_null");
				ReplyFacebookLoginStatus(false);
			}
		}

		// GetFirebaseUserId goes through GetCurrentUser; with user null the cache is null, so it
		// asks FirebaseAuth again and may still return a uid, or else "(null)".
		mUserDatabaseNewUrl = GetUserDatabaseUrl(mDatabasePrefix, GetFirebaseUserId());
		// The database is reconnected only for a known user; otherwise the new URL waits for the
		// next ConnectToUserDatabase.
		if (user != null) {
			ConnectToUserDatabase();
		}
	}

	/**
	 * Links the Facebook credential to the current account so its uid and data are kept, and
	 * ReplyFirstFacebookLogin marks a successful link. Without a current user it signs in with the
	 * credential directly.
	 */
	void SignInWithFacebook(AccessToken accessToken) {
		final AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
		final FirebaseUser fbuser = GetCurrentUser();
		if (fbuser != null) {
			fbuser.linkWithCredential(credential)
					.addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task) {
							MurlLog.debug("Murl", "FirebaseControl.SignInWithFacebook linkWithCredential:onComplete: " + task.isSuccessful());

							if (task.isSuccessful()) {
								AuthUser(task.getResult().getUser(), null);
								ReplyFirstFacebookLogin();
							} else {
								MurlLog.debug("Murl", "FirebaseControl.SignInWithFacebook linkWithCredential error: " + task.getException());
								// A collision means the Facebook account already belongs to
								// another Firebase user. The current account's records are removed
								// from the user and base databases and the account is deleted,
								// then the credential signs in as the existing user; that sign-in
								// is attempted even when the delete fails.
								if(task.getException() instanceof FirebaseAuthUserCollisionException) {
									// user account delete (database)
									final FirebaseUser fbuser = GetCurrentUser();
									if (fbuser != null) {
										// The user database removal gets an empty completion
										// listener and no disconnect, as that connection is not
										// reference counted.
										if (sFirebaseControl.ConnectToUserDatabase()) {
											mUserDatabase.getReference("users").child(fbuser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
												@Override
												public void onComplete(DatabaseError error, DatabaseReference ref) {
												}
											});
										}

										// The disconnect in the completion listener balances this
										// connect, returning the base reference count to its
										// earlier value.
										if (sFirebaseControl.ConnectToBaseDatabase()) {
											mBaseDatabase.getReference("users").child(fbuser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
												@Override
												public void onComplete(DatabaseError error, DatabaseReference ref) {
													sFirebaseControl.DisconnectFromBaseDatabase();
												}
											});
										}

										fbuser.delete()
												.addOnCompleteListener(new OnCompleteListener<Void>() {
													@Override
													public void onComplete(Task<Void> task) {
														MurlLog.debug("Murl", "FirebaseControl.SignInWithFacebook user.delete:onComplete: " + task.isSuccessful());
														if (task.isSuccessful()) {
															MurlLog.debug("Murl", "FirebaseControl.SignInWithFacebook user account deleted.");
															// user.delete successful; sign in facebook user
														} else {
															MurlLog.error("Murl", "FirebaseControl.SignInWithFacebook user.delete failed", task.getException());
														}
														SignInWithCredential(credential);
													}
												});
									}
									return;
								}
								// Other link errors fall back to a plain sign-in, which switches
								// to the account tied to the credential.
								SignInWithCredential(credential);
							}
						}
					});
		} else {
			SignInWithCredential(credential);
		}
	}

	/**
	 * On success only ReplyLoginStatusChanged is sent; the new user reaches AuthUser through the
	 * auth state listener, which is attached only between onStart and onStop. Failures go to
	 * AuthUser with the error message.
	 */
	private void SignInWithCredential(final AuthCredential credential) {
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						MurlLog.debug("Murl", "FirebaseControl.SignInWithCredential:onComplete: "+task.isSuccessful());
						if (task.isSuccessful()) {
							ReplyLoginStatusChanged();
						} else {
							MurlLog.error("Murl", "FirebaseControl.SignInWithCredential failed", task.getException());
							String error = "";
							if (task.getException() != null) {
								error = task.getException().getMessage();
							}

							AuthUser(null, error);
						}
					}
				});
	}

	/**
	 * Signs out, takes the Facebook database offline and signs in anonymously, so a new anonymous
	 * uid replaces the Facebook account; the anonymous result is reported through AuthUser.
	 */
	void SignOutFromFacebook() {
		MurlLog.debug("Murl", "FirebaseControl.SignOutFromFacebook");
		mAuth.signOut();

		DisconnectFromFacebookDatabase();

		mAuth.signInAnonymously()
				.addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						MurlLog.debug("Murl", "FirebaseControl.SignOutFromFacebook signInAnonymously:onComplete: " + task.isSuccessful());
						if (task.isSuccessful()) {
							AuthUser(task.getResult().getUser(), null);
						} else {
							// Pass error to callers
							String error = "";
							if (task.getException() != null) {
								error = task.getException().getMessage();
							}
							AuthUser(null, error);
						}
					}
				});
	}

	// Public Java Firebase Control

	static int DoReceiveRestores() {
		// Reads restores/new/<uid> once from the base database and replies with the entries as
		// JSON, or with an empty string when there are none, the value is not a map, or the read
		// is cancelled. Returns 1 when the read was started.
		MurlLog.debug("Murl", "FirebaseControl.DoReceiveRestores()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null) {
		    return 0;
        }

		if (sFirebaseControl.ConnectToBaseDatabase()) {
			sFirebaseControl.mBaseDatabase.getReference("restores/new")
					.child(fbuser.getUid())
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}
							// Each single-value read balances its ConnectToBaseDatabase with one
							// disconnect, in onDataChange and in onCancelled, so the connection
							// can go offline after the last pending read.
							sFirebaseControl.DisconnectFromBaseDatabase();

							String json = "";
							Object restores = dataSnapshot.getValue();
							if (restores != null && restores instanceof Map) {
								Map<String, Object> restoreMap = (Map<String, Object>) restores;
								if (restoreMap != null) {
									json = new Gson().toJson(restoreMap);
									MurlLog.debug("Murl", "FirebaseControl.DoReceiveRestores:onDataChange");

									ReplyReceiveRestores(json);
									return;
								}
							}

							ReplyReceiveRestores("");
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							sFirebaseControl.DisconnectFromBaseDatabase();
							MurlLog.error("Murl", "FirebaseControl.DoReceiveRestores:onCancelled", databaseError.toException());
							ReplyReceiveRestores("");
						}
					});

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Moves the pending restores for this uid to a new push entry under restores/used/<uid>: the
	 * whole new node is removed, the JSON map written and a server timestamp added. Gson parses
	 * JSON numbers into Double for a Map<String, Object>.
	 */
	static int DoSetRestoresUsed(String json) {
		MurlLog.debug("Murl", "FirebaseControl.DoSetRestoresUsed()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null) {
			return 0;
		}

		if (sFirebaseControl.ConnectToBaseDatabase()) {
			sFirebaseControl.mBaseDatabase.getReference("restores/new")
					.child(fbuser.getUid())
					.removeValue();

			Gson gson = new Gson();
			Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());

			DatabaseReference addRef = sFirebaseControl.mBaseDatabase.getReference("restores/used")
					.child(fbuser.getUid())
					.push();

			addRef.updateChildren(map);

			// Only the timestamp write carries the disconnect, so the connection stays counted
			// until that last write completes.
			addRef.child("timestamp").setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					sFirebaseControl.DisconnectFromBaseDatabase();
				}
			});
		} else {
			return 0;
		}

		return 1;
	}

	/**
	 * Stores the Facebook id in the user record and a reverse lookup facebook/lookup/<fbID> = uid
	 * in the Facebook database, so either id can be found from the other. Returns 1 after queuing
	 * both writes without waiting for them.
	 */
	static int DoSendFacebookInfo(String fbID)
	{
		if (sFirebaseControl == null) {
			return 0;
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
		     fbID == null || fbID.isEmpty())
		{
			return 0;
		}
		if (sFirebaseControl.ConnectToUserDatabase()) {
			sFirebaseControl.mUserDatabase.getReference("users").child(fbuser.getUid()).child("fbID").setValue(fbID);
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			sFirebaseControl.mFacebookDatabase.getReference("facebook/lookup").child(fbID).setValue(fbuser.getUid());
		}

		return 1;
	}

	// Facebook Control

	static int DoSendFacebookProgress(String fbID, String progressJson)
	{
		// Merges the JSON map into facebook/users/<fbID>/progress; updateChildren changes only the
		// keys in the map and leaves others in place.
		if (sFirebaseControl == null) {
			return 0;
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
		     fbID == null || progressJson == null || fbID.isEmpty() || progressJson.isEmpty())
		{
			return 0;
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			Gson gson = new Gson();
			Map<String, Object> map = gson.fromJson(progressJson, new TypeToken<Map<String, Object>>(){}.getType());
			sFirebaseControl.mFacebookDatabase.getReference("facebook/users").child(fbID).child("progress").updateChildren(map);
			return 1;
		}
		return 0;
	}

    /**
     * Writes new/<sender>/<receiver> = requestJson and lookup/<receiver>/<sender> = 1 under
     * facebook/request_rewards in one multi-path update, so both paths change together or not at
     * all; for sender A and receiver B the keys are new/A/B and lookup/B/A. Returns 1 and logs
     * fb_invite_accepted before the write completes.
     */
    static int DoSendFacebookRequestReward(String senderID, String receiverID, String requestJson)
	{
		if (sFirebaseControl == null) {
			return 0;
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
                senderID == null || receiverID == null || requestJson == null ||
                senderID.isEmpty() || receiverID.isEmpty() || requestJson.isEmpty())
		{
			return 0;
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			DatabaseReference requestRef = sFirebaseControl.mFacebookDatabase.getReference("facebook/request_rewards");
			String childUpdateNew = "new/" + senderID + "/" + receiverID;
			String childUpdateLookup = "lookup/" + receiverID + "/" + senderID;
			Map<String, Object> childUpdates = new HashMap<>();

			childUpdates.put(childUpdateNew, requestJson);
			childUpdates.put(childUpdateLookup, 1);

			requestRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					if (databaseError != null) {
						MurlLog.debug("Murl", "FirebaseControl.DoSendFacebookRequestReward(): Data could not be saved" + databaseError.getMessage());
					} else {
						MurlLog.debug("Murl", "FirebaseControl.DoSendFacebookRequestReward(): Data saved");
					}
				}
			});

            LogEvent("fb_invite_accepted");
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Reads facebook/request_rewards/new/<fbID>. With repeat a persistent listener is stored and
	 * replies on every change until DoStopReceiveFacebookRequests; only one may exist, so a second
	 * repeat call returns 0. Without repeat the node is read once.
	 */
	static int DoReceiveFacebookRequests(String fbID, boolean repeat)
	{
		MurlLog.debug("Murl", "FirebaseControl.DoReceiveFacebookRequests()");

		if (sFirebaseControl == null) {
			return 0;
		}
		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
				fbID == null || fbID.isEmpty())
		{
			return 0;
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			DatabaseReference requestRef = sFirebaseControl.mFacebookDatabase.getReference("facebook/request_rewards/new").child(fbID);
			if (repeat) {
				if (sFirebaseControl.mFacebookRequestRef != null) {
					return 0;
				}
				sFirebaseControl.mFacebookRequestRef = requestRef;
				sFirebaseControl.mFacebookRequestListener = sFirebaseControl.mFacebookRequestRef.addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						ReceivedFacebookRequests(dataSnapshot);
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						MurlLog.error("Murl", "FirebaseControl.DoReceiveFacebookRequests:onCancelled", databaseError.toException());
					}
				});
			} else {
				requestRef.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						ReceivedFacebookRequests(dataSnapshot);
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						MurlLog.error("Murl", "FirebaseControl.DoReceiveFacebookRequests:onCancelled", databaseError.toException());
					}
				});
			}


			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Replies only when the node holds a map; a missing or non-map value sends no reply, unlike
	 * the other readers here, which reply with an empty string.
	 */
	private static void ReceivedFacebookRequests(DataSnapshot dataSnapshot) {
		Object requests = dataSnapshot.getValue();
		String json = "";
		if (requests != null && requests instanceof Map) {
			Map<String, Map<String,Object>> requestMap = (Map<String, Map<String,Object>>) requests;
			if (requestMap != null) {
                json = new Gson().toJson(requestMap);
				MurlLog.debug("Murl", "FirebaseControl.DoReceiveFacebookRequests:onDataChange");

				ReplyReceiveFacebookRequests(json);
			}
		}
	}

	/**
	 * Detaches the repeating listener and clears both fields so a new one can be registered;
	 * returns 0 when none is active.
	 */
	static int DoStopReceiveFacebookRequests() {
		MurlLog.debug("Murl", "FirebaseControl.DoStopReceiveFacebookRequests()");
		if (sFirebaseControl == null || sFirebaseControl.mFacebookRequestRef == null) {
			return 0;
		}

		sFirebaseControl.mFacebookRequestRef.removeEventListener(sFirebaseControl.mFacebookRequestListener);
		sFirebaseControl.mFacebookRequestRef = null;
		sFirebaseControl.mFacebookRequestListener = null;

		return 1;
	}

	/**
	 * Archives the given JSON under a push entry in used/<fbID> with a server timestamp, then
	 * deletes the whole new/<fbID> node, every request currently under it and not only those in
	 * the JSON.
	 */
	static int DoSetFacebookRequestsUsed(String fbID, String json) {
		MurlLog.debug("Murl", "FirebaseControl.DoSetFacebookRequestsUsed()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
				fbID == null || fbID.isEmpty() || json == null || json.isEmpty())
		{
			return 0;
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			Gson gson = new Gson();
			Map<String, Object> map = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());

			DatabaseReference addRef = sFirebaseControl.mFacebookDatabase.getReference("facebook/request_rewards/used")
					.child(fbID)
					.push();

			addRef.updateChildren(map);

			addRef.child("timestamp").setValue(ServerValue.TIMESTAMP);

			sFirebaseControl.mFacebookDatabase.getReference("facebook/request_rewards/new")
					.child(fbID)
					.removeValue();
		} else {
			return 0;
		}

		return 1;
	}

	/**
	 * Attaches one persistent listener per Facebook id to facebook/users/<fbID>/progress and
	 * remembers it in mFacebookFriendsRef; a second call for the same id returns 0. Each change
	 * replies with the progress as JSON, a missing node or a cancel replies with an empty string,
	 * and a non-map value sends nothing.
	 */
	static int DoReceivingFacebookFriendValue(final String fbID) {
		MurlLog.debug("Murl", "FirebaseControl.DoReceivingFacebookFriendValue()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ||
				fbID == null || fbID.isEmpty())
		{
			return 0;
		}

		if (sFirebaseControl.ConnectToFacebookDatabase()) {
			FirebaseControlRequestRefListener fbrefrequest = sFirebaseControl.mFacebookFriendsRef.get(fbID);

			if (fbrefrequest != null) {
				// reference already active
				return 0;
			}

			DatabaseReference requestRef = sFirebaseControl.mFacebookDatabase.getReference("facebook/users").child(fbID).child("progress");
			ValueEventListener eventListener = requestRef.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					Object friendValue = dataSnapshot.getValue();
					String json = "";
					if (friendValue != null) {
						if (friendValue instanceof Map) {
							// The cast is unchecked; Gson serializes the map with whatever value
							// types the snapshot holds.
							Map<String, Boolean> friendMap = (Map<String, Boolean>) friendValue;
							if (friendMap != null) {
								json = new Gson().toJson(friendMap);
								MurlLog.error("Murl", "FirebaseControl.DoReceivingFacebookFriendValue:onDataChange - " + fbID);
								ReplyReceiveFacebookFriendValue(fbID, json);
							}
						}
					} else {
						MurlLog.error("Murl", "FirebaseControl.DoReceivingFacebookFriendValue:onDataChange:empty2 - " + fbID);
						ReplyReceiveFacebookFriendValue(fbID, json);
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					MurlLog.error("Murl", "FirebaseControl.DoReceivingFacebookFriendValue:onCancelled - " + fbID, databaseError.toException());
					ReplyReceiveFacebookFriendValue(fbID, "");
				}
			});

			fbrefrequest = new FirebaseControlRequestRefListener(requestRef, eventListener);
			sFirebaseControl.mFacebookFriendsRef.put(fbID, fbrefrequest);

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Detaches every friend listener and empties the map so the same ids can be registered again;
	 * returns 0 in every case.
	 */
	static int DoStopReceivingFacebookFriendValues() {
		MurlLog.debug("Murl", "FirebaseControl.DoStopReceiveFacebookRequests()");
		if (sFirebaseControl == null) {
			return 0;
		}
		for (Map.Entry<String, FirebaseControlRequestRefListener> entry : sFirebaseControl.mFacebookFriendsRef.entrySet()) {
			FirebaseControlRequestRefListener fbrefrequest = entry.getValue();

			if (fbrefrequest.mDatabaseReference != null) {
				fbrefrequest.mDatabaseReference.removeEventListener(fbrefrequest.mValueEventListener);
				fbrefrequest.mDatabaseReference = null;
				fbrefrequest.mValueEventListener = null;
			}
		}
		sFirebaseControl.mFacebookFriendsRef.clear();

		return 0;
	}

	/**
	 * Reads playerDataTimestamp once from the base database. A map is sent as JSON, a plain number
	 * as a timestamp in double form, and anything else, including a missing value or a cancel, as
	 * an empty JSON string.
	 */
	static int DoReceivePlayerMetaDataFromOldDatabase() {
		MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerMetaDataFromOldDatabase()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null) {
			return 0;
		}
		if (sFirebaseControl.ConnectToBaseDatabase()) {
			sFirebaseControl.mBaseDatabase.getReference("users").child(fbuser.getUid()).child("playerDataTimestamp")
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}
							sFirebaseControl.DisconnectFromBaseDatabase();

							String json = "";
							Object value = dataSnapshot.getValue();
							if (value != null) {
								if (value instanceof Map) {
									Map<String, Object> map = (Map<String, Object>) value;
									if (map != null) {
										Gson gson = new Gson();
										json = gson.toJson(map);
										ReplyReceivePlayerMetaDataFromOldDatabase(json);
										return;
									}
								} else if (value instanceof Number) {
									// whole numbers arrive as Long, so convert through Number
									ReplyReceivePlayerMetaDataTimestampFromOldDatabase(((Number) value).doubleValue());
									return;
								}
							}

							ReplyReceivePlayerMetaDataFromOldDatabase(json);
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							sFirebaseControl.DisconnectFromBaseDatabase();
							MurlLog.error("Murl", "FirebaseControl.DoReceivePlayerMetaDataFromOldDatabase:onCancelled", databaseError.toException());
							ReplyReceivePlayerMetaDataFromOldDatabase("");
						}
					});
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Same read as the base database version but from the user database, and only a map is
	 * accepted, so a number here produces an empty reply. The user database stays online
	 * afterwards as it is not reference counted.
	 */
	static int DoReceivePlayerMetaData() {
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null) {
			return 0;
		}
		MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerMetaData()");

		if (sFirebaseControl.ConnectToUserDatabase()) {
			sFirebaseControl.mUserDatabase.getReference("users").child(fbuser.getUid()).child("playerDataTimestamp")
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}

							String json = "";
							Object value = dataSnapshot.getValue();
							if (value != null && value instanceof Map) {
								Map<String, Object> map = (Map<String, Object>) value;
								if (map != null) {
									Gson gson = new Gson();
									json = gson.toJson(map);
									ReplyReceivePlayerMetaData(json);
									return;
								}
							}

							ReplyReceivePlayerMetaData(json);
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							MurlLog.error("Murl", "FirebaseControl.DoReceiveTimestamp:onCancelled", databaseError.toException());
							ReplyReceivePlayerMetaData("");
						}
					});
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Reads the playerData string once from the base database and replies with it, or with an
	 * empty string when it is absent or the read is cancelled; the base connection is released in
	 * both callbacks.
	 */
	static int DoReceivePlayerDataFromOldDatabase()
	{
		MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerDataFromOldDatabase()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null) {
			return 0;
		}
		if (sFirebaseControl.ConnectToBaseDatabase()) {
			sFirebaseControl.mBaseDatabase.getReference("users").child(fbuser.getUid()).child("playerData")
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}
							sFirebaseControl.DisconnectFromBaseDatabase();

							if (dataSnapshot.getValue() != null) {
								String playerData = dataSnapshot.getValue(String.class);
								if (playerData != null) {
									MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerData:onDataChange size: " + playerData.length());

									ReplyReceivePlayerData(playerData);
									return;
								}
							}
							ReplyReceivePlayerData("");
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							sFirebaseControl.DisconnectFromBaseDatabase();
							MurlLog.error("Murl", "FirebaseControl.DoReceivePlayerData:onCancelled", databaseError.toException());
							ReplyReceivePlayerData("");
						}
					});
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * User database counterpart of DoReceivePlayerDataFromOldDatabase, replying through the same
	 * ReplyReceivePlayerData without any disconnect.
	 */
	static int DoReceivePlayerData() {
		MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerData()");
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ) {
			return 0;
		}

		if (sFirebaseControl.ConnectToUserDatabase()) {
			sFirebaseControl.mUserDatabase.getReference("users").child(fbuser.getUid()).child("playerData")
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							if (sFirebaseControl == null) {
								return;
							}
							if (dataSnapshot.getValue() != null) {
								String playerData = dataSnapshot.getValue(String.class);
								if (playerData != null) {
									MurlLog.debug("Murl", "FirebaseControl.DoReceivePlayerData:onDataChange size: " + playerData.length());

									ReplyReceivePlayerData(playerData);
									return;
								}
							}
							ReplyReceivePlayerData("");
						}

						@Override
						public void onCancelled(DatabaseError databaseError) {
							MurlLog.error("Murl", "FirebaseControl.DoReceivePlayerData:onCancelled", databaseError.toException());
							ReplyReceivePlayerData("");
						}
					});
			return 1;
		}
		return 0;
	}
	/**
	 * Writes playerData and playerDataTimestamp, plus playerDataBackups/<id> when a backup id is
	 * given, in one multi-path update under users/<uid> so they change together; for id b1 the
	 * backup key is playerDataBackups/b1. timestamp and playerDataBackup must be JSON objects and
	 * playerDataBackupId must not be null. Returns 1 before the write completes.
	 */
	static int DoSendPlayerData(String timestamp, String data, String playerDataBackupId, String playerDataBackup) {
		if (sFirebaseControl == null) {
			return 0;
		}

		FirebaseUser fbuser = sFirebaseControl.GetCurrentUser();
		if (fbuser == null ) {
			return 0;
		}

		if (sFirebaseControl.ConnectToUserDatabase()) {
			DatabaseReference usersRef = sFirebaseControl.mUserDatabase.getReference("users").child(fbuser.getUid());

			Gson gson = new Gson();
			Map<String, Object> timestampmap = gson.fromJson(timestamp, new TypeToken<Map<String, Object>>() {
			}.getType());

			if (!playerDataBackupId.isEmpty()) {
				Map<String, Object> playerDataBackupMap = gson.fromJson(playerDataBackup, new TypeToken<Map<String, Object>>() {
				}.getType());

				Map<String, Object> childUpdates = new HashMap<>();

				childUpdates.put("playerData", data);
				childUpdates.put("playerDataTimestamp", timestampmap);
				childUpdates.put("playerDataBackups/" + playerDataBackupId, playerDataBackupMap);

				usersRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					}
				});
			} else {
				Map<String, Object> childUpdates = new HashMap<>();

				childUpdates.put("playerData", data);
				childUpdates.put("playerDataTimestamp", timestampmap);

				usersRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					}
				});
			}
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Only stores the URL; it takes effect at the next ConnectToUserDatabase, which switches
	 * instances when it differs from the current one, and the next AuthUser overwrites it.
	 */
	static void SetUserDatabaseUrl(String url) {
		MurlLog.debug("Murl", "FirebaseControl.SetUserDatabaseUrl");
		if (sFirebaseControl != null) {
			sFirebaseControl.mUserDatabaseNewUrl = url;
		}
	}

	/**
	 * Pending user database URL, set by AuthUser or SetUserDatabaseUrl; it may differ from
	 * mUserDatabaseCurrentUrl until ConnectToUserDatabase runs.
	 */
	private String mUserDatabaseNewUrl;

	/**
	 * The first call creates the default instance; later calls bring it back online only when the
	 * count is 0. For two overlapping reads the count goes 1, 2, then back to 1 and 0, and only
	 * the last disconnect takes it offline. Returns true on every call.
	 */
	private synchronized Boolean ConnectToBaseDatabase() {
		if (mBaseDatabase == null) {
			mBaseDatabase = FirebaseDatabase.getInstance();
		} else {
            if (mBaseDatabaseRefCount == 0) {
            	mBaseDatabase.goOnline();
			}
		}
        mBaseDatabaseRefCount++;
        MurlLog.debug("Murl", "FirebaseControl.ConnectToBaseDatabase: " + mBaseDatabaseRefCount);

		return true;
	}

	/**
	 * Each call must match one earlier ConnectToBaseDatabase so the count reaches 0 exactly when
	 * the last user is done.
	 */
	private synchronized void DisconnectFromBaseDatabase() {
        mBaseDatabaseRefCount--;
        if (mBaseDatabase != null && mBaseDatabaseRefCount == 0) {
	    	mBaseDatabase.goOffline();
	    }
        MurlLog.debug("Murl", "FirebaseControl.DisconnectFromBaseDatabase: " + mBaseDatabaseRefCount);
	}

	/**
	 * Not reference counted: every connect calls goOnline and only SignOutFromFacebook takes it
	 * offline. The URL joins the project prefix with a -facebook suffix.
	 */
	private synchronized Boolean ConnectToFacebookDatabase() {
		if (mFacebookDatabase == null) {
			mFacebookDatabase = FirebaseDatabase.getInstance("https://"+mDatabasePrefix+"-facebook.firebaseio.com");
		} else {
			mFacebookDatabase.goOnline();
		}

		return true;
	}

	private synchronized void DisconnectFromFacebookDatabase() {
		if (mFacebookDatabase != null) {
			mFacebookDatabase.goOffline();
		}
	}


	private synchronized Boolean ConnectToUserDatabase() {
		// When no URL is pending it is computed through GetUserDatabaseUrl as in AuthUser. The
		// existing instance is reused only when its URL matches; otherwise the old one goes
		// offline and an instance for the new URL replaces it.
		if (mUserDatabaseNewUrl == null || mUserDatabaseNewUrl.isEmpty()) {
			MurlLog.warning("Murl", "FirebaseControl.ConnectToUserDatabase: URL is NULL");
			mUserDatabaseNewUrl = GetUserDatabaseUrl(mDatabasePrefix, GetFirebaseUserId());
		}

		if (mUserDatabase != null && mUserDatabaseNewUrl.equals(mUserDatabaseCurrentUrl)) {
			mUserDatabase.goOnline();
		} else {
			DisconnectFromUserDatabase();

			mUserDatabase = FirebaseDatabase.getInstance(mUserDatabaseNewUrl);
			mUserDatabaseCurrentUrl = mUserDatabaseNewUrl;
		}

		return true;
	}

	private synchronized void DisconnectFromUserDatabase() {
		if (mUserDatabase != null) {
			mUserDatabase.goOffline();
		}
	}

	/**
	 * Reads the client-to-server clock offset in milliseconds once and replies with it in seconds,
	 * for example 1500 ms gives 1.5; the estimated server time is only logged. A missing value or
	 * a cancel sends no reply.
	 */
	private void FetchServerTimeOffset()
	{
		FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
                Double offsetMilliseconds = dataSnapshot.getValue(Double.class);
				if (offsetMilliseconds != null) {
					double offsetDoubleMilliseconds = offsetMilliseconds;

					double offsetDoubleSeconds = offsetDoubleMilliseconds / 1000;
					double timeDoubleMilliseconds = System.currentTimeMillis() + offsetDoubleMilliseconds;

					MurlLog.debug("Murl", "FirebaseControl.FetchServerTimeOffset Estimated server time offset: " + offsetDoubleSeconds + "sec");
					MurlLog.debug("Murl", "FirebaseControl.FetchServerTimeOffset Estimated server time offset: " + offsetDoubleSeconds / 60 + "min");
					MurlLog.debug("Murl", "FirebaseControl.FetchServerTimeOffset Estimated server timestamp: " + timeDoubleMilliseconds / 1000);

					Date date = new Date((long)timeDoubleMilliseconds);

					MurlLog.debug("Murl", "FirebaseControl.FetchServerTimeOffset Estimated server time offset: " + date.toString());

					ReplyServerTimeOffset(offsetDoubleSeconds);
				} else {
					MurlLog.debug("Murl", "FirebaseControl.FetchServerTimeOffset failed" + dataSnapshot);
				}
			}

			@Override
			public void onCancelled(DatabaseError error) {
				MurlLog.warning("Murl", "FirebaseControl.FetchServerTimeOffset Listener was cancelled");
			}
		});
	}
}

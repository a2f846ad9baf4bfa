/*
 * Bridges a Cocos2d-x game's native code to the Facebook Android SDK through static methods that
 * share one activity, one GL view and one UiLifecycleHelper, all set by init, which must run
 * before any other call. Most requests hop to the UI thread with runOnUiThread and run a Graph API
 * request or a web dialog there. Each outcome comes back through queueEvent, so
 * nativeFacebookSessionCallback runs on the GL thread. Results travel as a response code plus a
 * string of key;value; pairs, with multi-record lists ending each record in a pipe. The lifecycle
 * methods only forward the activity's events to the helper, whose status callback turns session
 * changes into native login and logout codes.
 */
package com.sysator.boom.sns;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSManager {

	// response codes passed to native code
	public final static int RESPONSE_CODE_FETCH_USER_SUCCESS = 2;
	public final static int RESPONSE_CODE_FETCH_FRIENDS_SUCCESS = 3;

	/**
	 * The native side matches on these exact numbers, not on declaration order, so changing a
	 * value here needs the same change on the native side.
	 */
	public final static int RESPONSE_CODE_LOGIN_ERROR = 10;
	public final static int RESPONSE_CODE_LOGIN_SUCCESS = 0;
	public final static int RESPONSE_CODE_LOGOUT_SUCCESS = 1;

	public final static int RESPONSE_CODE_SEND_REQUEST_SUCCESS = 4;

	public final static int RESPONSE_CODE_CHECK_REQUESTS_SUCCESS = 5;

	public final static int RESPONSE_CODE_SHARE_ERROR = 6;
	public final static int RESPONSE_CODE_SHARE_SUCCESS = 7;

	public final static int RESPONSE_CODE_AUTOPOST_SUCCESS = 8;
	public final static int RESPONSE_CODE_REQUEST_PERMISSION_SUCCESS = 9;
	// constants

	public final static int REQUEST_CODE_PERMISSION = 1000;
	
	/**
	 * The type is sent as the first colon-separated piece of the request's data field, so
	 * checkRequests can recover it on the receiving device.
	 */
	public final static int REQUEST_TYPE_INVITE = 0;
	public final static int REQUEST_TYPE_CHALLENGE = 1;
	public final static int REQUEST_TYPE_GIFT = 2;
	public final static int REQUEST_TYPE_ASK = 3;
	
	/**
	 * Filters for fetchFriends, tested against whether a friend's Graph entry has an installed key
	 * at all.
	 */
	public final static int FRIEND_TYPE_ALL = 0;
	public final static int FRIEND_TYPE_INSTALLED = 1;
	public final static int FRIEND_TYPE_NOT_INSTALLED = 2;

	// member field
	private static Activity mContext = null;
	/**
	 * Every native callback is queued on this view so that nativeFacebookSessionCallback runs on
	 * the GL thread rather than on the UI or network thread.
	 */
	private static GLSurfaceView mGLSurfaceView = null;
	private static UiLifecycleHelper mUiHelper;
	private static Bundle mAutoPostParams = null;

	/**
	 * Must be called from the activity's onCreate before any other method here, because every
	 * other method reads mContext, mGLSurfaceView or mUiHelper, which stay null until this runs.
	 */
	public static void init(Activity context, String appId, Bundle savedInstanceState) {
		mContext = context;
		Settings.setApplicationId(appId);
		mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		mUiHelper = new UiLifecycleHelper(mContext, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// A session exception is reported as a login error with an empty string; without
				// one, updateGame decides between login and logout from the active session's
				// state.
				if (exception != null) {
					mGLSurfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							Log.i("NAM", "login error");

							nativeFacebookSessionCallback(RESPONSE_CODE_LOGIN_ERROR, "");
						}
					});
				} else {
					updateGame();
				}
			}
		});
		// The helper needs the saved state here and then the matching onResume, onPause,
		// onDestroy, onActivityResult and onSaveInstanceState calls below to keep the session in
		// step with the activity.
		mUiHelper.onCreate(savedInstanceState);
	}

	public static void onResume() {
		mUiHelper.onResume();
	}

	public static void onPause() {
		mUiHelper.onPause();
	}

	public static void onDestroy() {
		mUiHelper.onDestroy();
	}

	/**
	 * The helper gets the result first so the session can finish any pending authorisation before
	 * the game is told.
	 */
	public static void onActivityResult(final int requestCode, int resultCode, Intent data) {
		mUiHelper.onActivityResult(requestCode, resultCode, data);

		// Permission success is reported as soon as a result with this request code arrives,
		// without looking at resultCode.
		if (requestCode == REQUEST_CODE_PERMISSION) {
			mGLSurfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					Log.i("NAM", "request permission success 2");

					nativeFacebookSessionCallback(RESPONSE_CODE_REQUEST_PERMISSION_SUCCESS, "");
				}
			});
		}

	}

	public static void onSaveInstanceState(Bundle outState) {
		mUiHelper.onSaveInstanceState(outState);
	}

	public static void loginWithFacebook() {
		Log.i("NAM", "login facebook java");
		// The callback given here does nothing; the game hears of the login only through the
		// status callback installed in init.
		Session.openActiveSession(mContext, true, new Session.StatusCallback() {

			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {

			}
		});
	}

	public static void logoutFromFacebook() {
		Session session = Session.getActiveSession();
		// Clearing the token closes the session, and the init callback then reaches updateGame,
		// which sends the logout code.
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * A session that is neither opened nor closed, such as one still opening, sends nothing to
	 * native code.
	 */
	private static void updateGame() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Log.i("NAM", "login sucessful");
			mGLSurfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeFacebookSessionCallback(RESPONSE_CODE_LOGIN_SUCCESS, "");
				}
			});
		} else if (session.isClosed()) {
			Log.i("NAM", "logout sucessful");

			mGLSurfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeFacebookSessionCallback(RESPONSE_CODE_LOGOUT_SUCCESS, "");
				}
			});
		}
	}

	public static void fetchUser() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("NAM", "fetchUser");
				final Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					final String meGraphPath = "me";
					// The completion callback builds one record with no trailing pipe; if the
					// response has an error or no graph object, native code gets no callback at
					// all.
					Request meRequest = Request.newGraphPathRequest(session, meGraphPath, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error == null) {
								Log.i("NAM", "start fetching user");
								String result = "";
								GraphObject go = response.getGraphObject();
								if (go != null) {
									result += getPropertyString(go, "username");
									result += getPropertyString(go, "first_name");
									result += getPropertyString(go, "last_name");
									result += getPropertyString(go, "name");
									result += getPropertyString(go, "id");
									result += getPropertyString(go, "gender");

									// accesstoken
									result += "token;" + session.getAccessToken() + ";";

									result += "picture;http://graph.facebook.com/" + go.getProperty("id") + "/picture?type=square;";

									// The current user is always marked as installed, since the
									// game itself is running.
									result += "installed;true;";

									final String finalResult = result;

									mGLSurfaceView.queueEvent(new Runnable() {
										@Override
										public void run() {
											nativeFacebookSessionCallback(RESPONSE_CODE_FETCH_USER_SUCCESS, finalResult);
										}
									});
								}

							}
						}
					});

					Bundle meParams = new Bundle();
					// Only these fields are asked for, so any other key read in the callback would
					// come back empty.
					meParams.putString("fields", "username,first_name,last_name,name,id,gender");
					meRequest.setParameters(meParams);
					meRequest.executeAsync();
				}
			}

		});
	}

	public static void fetchFriends(final int friendType, final int limit) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					final String friendsGraphPath = "me/friends";
					Request friendRequest = Request.newGraphPathRequest(session, friendsGraphPath, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.i("NAM", "error fetching friends");
							} else {
								Log.i("NAM", "start fetching friends");
								try {
									String result = "";
									GraphObject go = response.getGraphObject();
									JSONArray jsonList = (JSONArray) go.getProperty("data");

									int numOfFriends = jsonList.length();

									Log.i("NAM", "numOfFriends = " + numOfFriends);
									int numberOfFetchedFriend = 0;

									// The count is capped at the smaller of limit and list size;
									// with limit 2 and 5 friends, fetchLimit is 2, and the loop
									// stops once two friends have passed the filter.
									int fetchLimit = (limit < numOfFriends) ? limit : numOfFriends;
									for (int i = 0; i < numOfFriends; ++i) {
										JSONObject friend = jsonList.getJSONObject(i);

										boolean isValid = false;
										// Only the presence of the installed key counts, not its
										// value.
										boolean isInstalled = friend.has("installed");
										if (friendType == FRIEND_TYPE_ALL) {
											isValid = true;
										} else if (friendType == FRIEND_TYPE_INSTALLED && isInstalled) {
											isValid = true;
										} else if (friendType == FRIEND_TYPE_NOT_INSTALLED && !isInstalled) {
											isValid = true;
										}

										if (isValid) {
											++numberOfFetchedFriend;

											result += getPropertyString(friend, "username");
											result += getPropertyString(friend, "first_name");
											result += getPropertyString(friend, "last_name");
											result += getPropertyString(friend, "name");
											result += getPropertyString(friend, "id");
											result += getPropertyString(friend, "gender");

											// Friend records carry an empty token so every record
											// has the same key set as the user record.
											result += "token;;";

											result += "picture;http://graph.facebook.com/" + friend.getString("id") + "/picture?type=square;";

											if (isInstalled) {
												result += "installed;true;|";
											} else {
												result += "installed;false;|";
											}
										}

										// Checked after every entry, matching or not; if fewer
										// friends match than fetchLimit, the loop simply runs to
										// the end of the list.
										if(numberOfFetchedFriend == fetchLimit) break;
									}
									
									// Each record ends in a pipe, so two friends produce
									// "username;..;...installed;true;|username;..;...installed;false;|".
									final String finalResult = result;

									mGLSurfaceView.queueEvent(new Runnable() {
										@Override
										public void run() {
											nativeFacebookSessionCallback(RESPONSE_CODE_FETCH_FRIENDS_SUCCESS, finalResult);
										}
									});

								} catch (JSONException e) {
									Log.i("NAM", "json exception " + e.getMessage());
								}

							}
						}
					});

					Bundle friendListParams = new Bundle();
					friendListParams.putString("fields", "username,first_name,last_name,name,id,gender,installed");
					friendRequest.setParameters(friendListParams);
					friendRequest.executeAsync();

				}

			}

		});
	}

	/**
	 * Opens the apprequests web dialog on the UI thread; friends is passed unchanged as the to
	 * parameter, and data is prefixed with the request type.
	 */
	public static void sendRequestToFriends(final int requestType, final String message, final String friends, final String data, final String customTitle) {

		Log.i("NAM", "sendRequestToFriends Java");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					String title = "";
					// An unknown type leaves the title empty unless customTitle supplies one; for
					// example REQUEST_TYPE_CHALLENGE with an empty customTitle gives "Challenge
					// Friends".
					switch (requestType) {
					case REQUEST_TYPE_INVITE:
						title = "Invite Friends";
						break;
					case REQUEST_TYPE_CHALLENGE:
						title = "Challenge Friends";
						break;
					case REQUEST_TYPE_GIFT:
						title = "Send Gifts";
						break;
					case REQUEST_TYPE_ASK:
						title = "Ask For Gifts";
						break;
					default:
						break;
					}
					
					if(customTitle != null && customTitle.length() > 0) title = customTitle;
					
					// With REQUEST_TYPE_GIFT and data "coins;5;", custom_data is "2:coins;5;",
					// which checkRequests later turns back into "requestType;2;coins;5;".
					String custom_data = "" + requestType + ":" + data;
					Log.i("NAM", "friends = " + friends);
					// facebook call back when send request
					WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// An empty values bundle counts as no request sent, so only an
							// error-free dialog that returned values triggers the success code;
							// everything else is only logged.
							if (error == null && !values.isEmpty()) {
								// facebook send request success
								mGLSurfaceView.queueEvent(new Runnable() {
									@Override
									public void run() {
										nativeFacebookSessionCallback(RESPONSE_CODE_SEND_REQUEST_SUCCESS, "");
									}
								});
							} else {
								Log.i("NAM", "send request error");
							}
						}
					};

					Bundle params = new Bundle();
					params.putString("message", message);
					params.putString("title", title);
					params.putString("to", friends);
					params.putString("data", custom_data);

					WebDialog dialogRequest = new WebDialog.Builder(mContext, Session.getActiveSession(), "apprequests", params).setOnCompleteListener(onCompleteListener).build();
					// Fullscreen is set on the dialog window before show so it matches the game's
					// fullscreen display.
					dialogRequest.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					dialogRequest.show();

				}
			}
		});
	}

	public static void checkRequests() {
		Log.i("NAM", "check requests java");
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					final String requestGraph = "me/apprequests";
					// The callback reads every pending request, deletes each one, and sends all of
					// them to native code as one pipe-separated string.
					Request request = Request.newGraphPathRequest(session, requestGraph, new Request.Callback() {

						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error == null) {
								try {
									String result = "";
									GraphObject go = response.getGraphObject();
									JSONArray jsonList = (JSONArray) go.getProperty("data");

									int numOfRequests = jsonList.length();

									for (int i = 0; i < numOfRequests; ++i) {
										JSONObject request = jsonList.getJSONObject(i);

										String requestId = request.getString("id");

										result += getPropertyString(request, "id");// id

										result += getPropertyString(request, "message");// message

										// The data is split on every colon: the first piece
										// becomes requestType and only the second piece is
										// appended, raw, with no key in front of it.
										String[] requestData = request.optString("data").split(":");

										// request type from data field
										result += "requestType;" + requestData[0] + ";";

										// rest of the data field after the request type
										if (requestData.length >= 2)
											result += requestData[1];

										// A request with no to or from object gets an empty
										// JSONObject, so optString yields an empty id and name
										// instead of throwing.
										JSONObject receiver = request.has("to") ? request.getJSONObject("to") : new JSONObject();

										result += "receiverId;" + receiver.optString("id") + ";";// receiver id

										result += "receiverName;" + receiver.optString("name") + ";";// receiverName

										JSONObject sender = request.has("from") ? request.getJSONObject("from") : new JSONObject();

										result += "senderId;" + sender.optString("id") + ";";// sender id

										result += "senderName;" + sender.optString("name") + ";";// senderName

										result += "|";// delimeter

										// delete this request immediately!
										deleteRequest(requestId);
									}

									final String finalResult = result;
									Log.i("NAM", finalResult);
									mGLSurfaceView.queueEvent(new Runnable() {
										@Override
										public void run() {
											nativeFacebookSessionCallback(RESPONSE_CODE_CHECK_REQUESTS_SUCCESS, finalResult);
										}
									});

								} catch (JSONException e) {
									Log.i("NAM", e.getMessage());
								}
							}
						}
					});

					request.executeAsync();

				}
			}
		});
	}

	/**
	 * Called from checkRequests' response callback rather than through runOnUiThread; it sends a
	 * DELETE on the request id and only logs the result.
	 */
	public static void deleteRequest(String requestId) {
		Log.i("NAM", "delete request with id = " + requestId);
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			final Request request = new Request(session, requestId, null, HttpMethod.DELETE, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.i("NAM", "delete request error" + error.getErrorCode());
					} else {
						Log.i("NAM", "delete request ok");
					}
				}
			});
			request.executeAsync();
		}
	}

	public static void openShareDialog(final String link, final String name, final String caption, final String description, final String picture) {
		// The bundle is built on the calling thread and captured by the runnable, so the dialog
		// gets exactly the values passed in.
		final Bundle params = new Bundle();
		params.putString("link", link);
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("picture", picture);

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					WebDialog feedDialog = new WebDialog.FeedDialogBuilder(mContext, Session.getActiveSession(), params).build();
					feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Any error reports SHARE_ERROR; without an error, only a non-empty
							// values bundle reports SHARE_SUCCESS, and an empty one sends nothing.
							if (error != null) {
								mGLSurfaceView.queueEvent(new Runnable() {
									@Override
									public void run() {
										nativeFacebookSessionCallback(RESPONSE_CODE_SHARE_ERROR, "");
									}
								});

							} else if (error instanceof FacebookOperationCanceledException) {

							} else {
								if (!values.isEmpty()) {

									mGLSurfaceView.queueEvent(new Runnable() {
										@Override
										public void run() {
											nativeFacebookSessionCallback(RESPONSE_CODE_SHARE_SUCCESS, "");
										}
									});

								}
							}
						}
					});

					feedDialog.show();
				}
			}
		});

	}

	public static void autoPost(final String message, final String link, final String name, final String caption, final String description, final String picture) {
		// The active session is read on the calling thread before the hop to the UI thread, unlike
		// the other methods, which read it inside the runnable.
		final Session session = Session.getActiveSession();

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					final String graphPath = "me/feed";
					Bundle params = new Bundle();
					params.putString("message", message);
					params.putString("link", link);
					params.putString("name", name);
					params.putString("caption", caption);
					params.putString("description", description);
					params.putString("picture", picture);

					// Posts straight to the user's feed with no dialog; only success is reported
					// to native code, and a failed post sends nothing.
					Request request = new Request(session, graphPath, params, HttpMethod.POST, new Request.Callback() {

						@Override
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error == null) {
								// request success
								mGLSurfaceView.queueEvent(new Runnable() {
									@Override
									public void run() {
										nativeFacebookSessionCallback(RESPONSE_CODE_AUTOPOST_SUCCESS, "");
									}
								});

							}
						}
					});

					request.executeAsync();
				}
			}
		});

	}

	public static void requestPermissionPost() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					final String[] PERMISSION_ARRAY_PUBLISH = { "publish_actions", "publish_stream" };
					List<String> permissions = Arrays.asList(PERMISSION_ARRAY_PUBLISH);
					// Both publish permissions must already be granted to skip the request; if
					// either is missing, both are asked for again.
					if (!session.getPermissions().containsAll(permissions)) {
						Session.NewPermissionsRequest permissionRequest = new Session.NewPermissionsRequest(mContext, permissions);
						// The request code ties the permission activity's result back to
						// onActivityResult, which sends the success code for this path.
						permissionRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS).setRequestCode(REQUEST_CODE_PERMISSION);

						session.requestNewPublishPermissions(permissionRequest);

					} else {
						// already got it
						mGLSurfaceView.queueEvent(new Runnable() {
							@Override
							public void run() {
								// The two log texts tell the paths apart: 1 for already granted, 2
								// for the result that comes back through onActivityResult.
								Log.i("NAM", "request permission success 1");

								nativeFacebookSessionCallback(RESPONSE_CODE_REQUEST_PERMISSION_SUCCESS, "");
							}
						});
					}

				}
			}
		});
	}

	/**
	 * Always returns "key;value;", or "key;;" when the property is null; the value is cast to
	 * String, so only string properties fit here.
	 */
	private static String getPropertyString(GraphObject go, String key) {
		String result = key + ";";
		if (go.getProperty(key) != null) {
			String value = (String) go.getProperty(key);
			result += value;
		}
		result += ";";
		return result;
	}

	/**
	 * A missing key makes getString throw, which is caught so the pair still appears as "key;;"
	 * and every record keeps the same key order.
	 */
	private static String getPropertyString(JSONObject object, String key) {
		String result = key + ";";
		try {
			String value = object.getString(key);
			result += value;
		} catch (JSONException e) {
			// missing key: leave the value empty
		}
		result += ";";
		return result;
	}

	/**
	 * Implemented in native code and only called from runnables queued on the GL view; str is
	 * empty for codes that carry no data.
	 */
	native private static void nativeFacebookSessionCallback(int responseCode, String str);
}

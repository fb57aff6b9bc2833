/*
 * Builds SDK events and simple GET requests and dispatches them to the web service. sendEvent
 * fills an ordered parameter map according to the event's action and caches the event unless it
 * came from the cache or is the first SetInfo. It then serializes the map with Gson and passes it
 * to genericCall, which checks connectivity and the first-SetInfo gate before handing the request
 * to a new WebServiceCaller. A success callback removes the event from the cache, while a failure
 * marks it Failed and saves the cache. retry later resends the Failed cached events with a higher
 * try count.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/************************************************************************
 * CLASS CONTENT
 ************************************************************************/
class WebServiceManager {
	/**
	 * Starts null and is created on the first getDeviceManager call, so code here reads it through
	 * the getter rather than the field; storageManager below works the same way with
	 * getStorageManager.
	 */
	private DeviceManager deviceManager;
	private StorageManager storageManager;

	/************************************************************************
	 * CONSTRUCTORS
	 ************************************************************************/

	WebServiceManager() {
	}

	/**
	 * A new caller is built for every request; none is reused across calls.
	 */
	WebServiceCaller getWebServiceCaller(String endPoint, SMCallback callback) {
		return new WebServiceCaller(endPoint, callback);
	}

	StorageManager getStorageManager() {
		if (this.storageManager == null) {
			this.storageManager = new StorageManager();
		}
		return this.storageManager;
	}

	DeviceManager getDeviceManager() {
		if (this.deviceManager == null) {
			this.deviceManager = new DeviceManager();
		}
		return this.deviceManager;
	}

	TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	SMManager getSMManager() {
		return SMManager.getInstance();
	}

	long getCurrentTimeInMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns true only when the request was handed to the caller; the request's outcome arrives
	 * later through the callback. It returns false when offline, after setting noConnectivity, or
	 * when the first SetInfo has not been sent yet.
	 */
	boolean genericCall(Context ctx, String endPoint, String httpMethod, Object json, String message, SMCallback callback, String suffix, boolean isSetInfo) {
		SMManager smManager = getSMManager();
		if (getDeviceManager().isConnected(ctx)) {
			// && binds tighter than ||, so before the first SetInfo only a "SetInfo" message with
			// isSetInfo true passes; a PushOpened, or a non-first SetInfo, returns false.
			if (SMManager.firstSetInfoSent || message.equals("SetInfo") && isSetInfo) {
				SMLog.d("SM_SDK", "Execute call: " + message);
				WebServiceCaller call = getWebServiceCaller(endPoint, callback);
				// These three endpoints get an empty device segment. Every other endpoint gets "/"
				// plus the stored unique id, passed before the suffix.
				if (endPoint.equals(SMManager.END_POINT_DEVICE_REGISTER) || endPoint.equals(SMManager.END_POINT_REGION) || endPoint.equals(SMManager.END_POINT_TRIGGERS)) {
					call.execute(httpMethod, json, message, suffix, "", ctx.getApplicationContext());
				} else {
					call.execute(httpMethod, json, message, suffix, "/" + getStorageManager().read(ctx, SMManager.PROPERTY_UNIQUE_ID), ctx.getApplicationContext());
				}
				return true;
			} else {
				SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + message);
			}
		} else {
			smManager.noConnectivity = true;
		}
		return false;
	}

	/**
	 * Runs only when connected and after the first SetInfo. The CopyOnWriteArrayList loop walks a
	 * snapshot, so cache changes made by sendEvent while it runs do not disturb it.
	 */
	void retry(Context ctx) {
		if (getDeviceManager().isConnected(ctx) && SMManager.firstSetInfoSent) {
			CacheManager cacheManager = getSMManager().getCacheManager();
			CopyOnWriteArrayList<SMEvent> cachedEvents = cacheManager.getEventsCache();
			SMLog.d("SM_SDK", "Retry sending stored events");
			for (SMEvent event : cachedEvents) {
				if (event.getStatus() == SMEvent.Status.Failed) {
					// Incremented before sending so the payload's TryCount shows this attempt; the
					// save below persists the new counts.
					event.tryCount += 1;
					sendEvent(ctx, event, true);
				}
			}
			cacheManager.saveEventsCache(ctx);
		}
	}

	void sendEvent(Context ctx, final SMEvent event) {
		sendEvent(ctx, event, false);
	}

	void sendEvent(Context ctx, final SMEvent event, boolean fromCache) {
		final SMManager smManager = getSMManager();
		// An event dropped here is neither cached nor sent.
		if (!smManager.correctlyStarted) {
			SMLog.d("SM_SDK", "The SDK is not correctly started! No event was sent. Please check the documentation or contact the support.");
			return;
		}
		// True only for a SetInfo marked first; it opens genericCall's gate and keeps that event
		// out of the cache.
		boolean setInfoEvent = false;
		String webserviceEndPoint = SMManager.END_POINT_EVENT;
		SMEventActionEnum eventMessage = event.getAction();
		// LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put,
		// with the common fields last.
		LinkedHashMap<String, Object> params = new LinkedHashMap<>();
		StorageManager storageManager = getStorageManager();
		DeviceManager deviceManager = getDeviceManager();
		if (event.Data != null) {
			params.put("Data", event.Data);
		}
		if (eventMessage == SMEventActionEnum.SetInfo) {
			setInfoEvent = ((SMEventSetInfo) event).first;
			webserviceEndPoint = SMManager.END_POINT_DEVICE_REGISTER;
			params.put("PlatformName", "Android");
			params.put("DeviceToken", SMManager.googleToken == null ? "" : SMManager.googleToken);
			params.put("Identity", Build.MODEL);
			params.put("SystemVersion", Build.VERSION.RELEASE);
			params.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
			params.put("Country", deviceManager.getLocale(ctx));
			params.put("SDKVersion", SMManager.VERSION_LIB);
			params.put("TimeZone", getTimeZone().getDisplayName(Locale.ENGLISH));
			// "0" needs both the stored flag equal to the string "true" and OS permission; a
			// stored "true" with notifications blocked by the OS gives "1".
			params.put("OptOut", (storageManager.read(ctx, SMManager.PROPERTY_NOTIFICATION_ENABLED).equals("true") && deviceManager.areNotificationsAllowedByOS(ctx)) ? "0" : "1");
			params.put("IAMOptOut", storageManager.read(ctx, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true") ? "0" : "1");
			params.put("IACOptOut", SMManager.inAppContentActivated ? "0" : "1");
			params.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
			// Unlike the opt-out flags, this one is "1" when the stored flag is "true".
			params.put("LocationPermission", storageManager.read(ctx, SMManager.PROPERTY_LOCATION_PERMISSION).equals("true") ? "1" : "0");
			params.put("ExternalId", storageManager.read(ctx, SMManager.PROPERTY_EXTERNAL_ID));
		} else if (eventMessage == SMEventActionEnum.ClickButton || eventMessage == SMEventActionEnum.MediaEvent || eventMessage == SMEventActionEnum.ClickButtonCancel) {
			if (eventMessage == SMEventActionEnum.ClickButton) {
				params.put("BtnLabel", ((SMEventButtonClick)event).BtnLabel);
			} else if (eventMessage == SMEventActionEnum.MediaEvent) {
				SMEventMedia mediaEvent = (SMEventMedia) event;
				// An empty or unparsable medias string leaves out the Medias key; the error is
				// only logged and the event is still sent.
				if (!TextUtils.isEmpty(mediaEvent.medias)) {
					try {
						// A Gson array, as Gson writes an org.json JSONArray as an object of its fields
						params.put("Medias", JsonParser.parseString(mediaEvent.medias).getAsJsonArray());
					} catch (Exception error) {
						SMLog.e("SM_SDK", "An error occurred while reading a JSON string", error);
					}
				}
				params.put("MediaText", mediaEvent.text);
			}

			// the common params
			SMEventButtonClick buttonClick = (SMEventButtonClick) event;
			// All three actions were cast to SMEventButtonClick just above, so their event objects
			// must be of that type. BtnData is left out when null, while BtnID is always put.
			if (buttonClick.BtnData != null)
				params.put("BtnData", buttonClick.BtnData);
			params.put("BtnID", buttonClick.BtnID);

		}

		// button and media events carry the push fields as well
		if (eventMessage == SMEventActionEnum.ClickButton || eventMessage == SMEventActionEnum.MediaEvent || eventMessage == SMEventActionEnum.ClickButtonCancel
				|| eventMessage == SMEventActionEnum.PushReceived || eventMessage == SMEventActionEnum.PushOpened) {
			// All five actions are cast to SMEventAction, so each of their event classes must
			// extend it.
			SMEventAction action = (SMEventAction) event;
			params.put("PushID", action.PushID);
			// IsIAM and IsIAC are only ever put as true and otherwise left out; other message
			// types add neither.
			switch (action.MessageType) {
				case inAppMessage:
					params.put("IsIAM", true);
					break;
				case inAppContent:
					params.put("IsIAC", true);
					if (eventMessage.equals(SMEventActionEnum.PushOpened)) {
						SMInAppContent.DisplayMode mode = ((SMEventPushOpened) action).displayMode;
						if (mode != null) {
							// Sent as the enum ordinal, so reordering DisplayMode changes the
							// numbers the server receives.
							params.put("DisplayMode", mode.ordinal());
						}
					}
					break;
				default:
					break;
			}
		} else if (eventMessage == SMEventActionEnum.UserRegistration || eventMessage == SMEventActionEnum.UserUnregistration || eventMessage == SMEventActionEnum.UserLogin || eventMessage == SMEventActionEnum.UserLogout) {
			params.put("Email", ((SMEventUser)event).Email);
		} else if (eventMessage == SMEventActionEnum.InAppOptOut) {
			params.put("InAppOptOut", !storageManager.read(ctx, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true") ? "1" : "0");
		} else if (eventMessage == SMEventActionEnum.RegionOnEnter || eventMessage == SMEventActionEnum.RegionOnLeave) {
			params.put("RegionId", ((SMEventRegionTransition) event).regionId);
		} else if (eventMessage == SMEventActionEnum.RegionIntersectionEnter || eventMessage == SMEventActionEnum.RegionIntersectionExit) {
			// Only the exit event carries TimeSpent; both use the region id under the key
			// Intersection.
			if (eventMessage == SMEventActionEnum.RegionIntersectionExit)
				params.put("TimeSpent", ((SMEventRegionIntersectionExit)event).timeSpent);
			params.put("Intersection", ((SMEventRegionTransition) event).regionId);
		} else if (eventMessage == SMEventActionEnum.TriggerExecutionRequest) {
			SMEventTriggerExecution eventTrigger = (SMEventTriggerExecution) event;
			params.put("InitiatorType", eventTrigger.event);
			params.put("SourceRegionId", eventTrigger.regionId);
			params.put("TriggerId", eventTrigger.triggerId);
		}

		// Added for every action. LastTry is the current time on each send, so a retried event
		// keeps its original Time but reports a new LastTry.
		params.put("Action", eventMessage.toString());
		params.put("DeviceID", storageManager.read(ctx, SMManager.PROPERTY_UNIQUE_ID));
		params.put("Time", event.Time);
		params.put("LastTry", getCurrentTimeInMillis());
		params.put("TryCount", event.tryCount);

		// The event is cached before sending so that a failure can mark it. Resends from the cache
		// skip this to avoid a duplicate entry.
		if (!fromCache && !setInfoEvent) {
			getSMManager().getCacheManager().addToEventsCache(ctx, event);
		}

		GsonBuilder gsonbuilder = new GsonBuilder();
		gsonbuilder.enableComplexMapKeySerialization();
		Gson gson = gsonbuilder.create();

		String json = gson.toJson(params);
		SMLog.d("SM_SDK", "Sending event " + eventMessage.toString() + " with data : " + json);
		// A false return means nothing was sent, so the event is marked Failed and saved for
		// retry.
		if (!genericCall(ctx, webserviceEndPoint, "POST", json, eventMessage.toString(), new SMCallback() {
			public void onSuccess(String message) {
				// Exceptions from the caller's own callback are caught and logged so they do not
				// escape into the SDK's response handling.
				getSMManager().getCacheManager().removeFromEventsCache(ctx, event);
				if (event.Callback != null) {
					try {
						event.Callback.onSuccess(message);
					} catch (Exception e) {
						SMLog.e("SM_SDK", "Error while executing calback", e);
					}
				}
			}

			public void onError(int error, Exception exception) {
				event.setStatus(SMEvent.Status.Failed);
				getSMManager().getCacheManager().saveEventsCache(ctx);
				if (event.Callback != null) {
					try {
						event.Callback.onError(error, exception);
					} catch (Exception e) {
						SMLog.e("SM_SDK", "Error while executing calback", e);
					}
				}
			}
		}, "", setInfoEvent)) {
			event.setStatus(SMEvent.Status.Failed);
			getSMManager().getCacheManager().saveEventsCache(ctx);
		}
	}

	void getMessageById(Context ctx, String id, SMCallback callback) {
		// isSetInfo is false, so this and the other GETs below run only after the first SetInfo;
		// the suffix becomes "/id/" plus the id.
		genericCall(ctx, SMManager.END_POINT_MESSAGE, "GET", "", "Get message by id", callback, "/id/" + id, false);
	}

	void getMessagesAfterDate(Context ctx, SMCallback callback) {
		getMessagesAfterDate(ctx, 0, callback);
	}

	void getMessagesAfterDate(Context ctx, long timestamp, SMCallback callback) {
		// A timestamp of 0 means no date filter and an empty suffix; a timestamp of 1500 gives
		// "/date/1500".
		genericCall(ctx, SMManager.END_POINT_MESSAGE, "GET", "", "Get messages after date", callback, (timestamp == 0) ? "" : "/date/" + timestamp, false);
	}

	void getContent(Context ctx, SMCallback callback) {
		genericCall(ctx, SMManager.END_POINT_CONTENT, "GET", "", "Get content", callback, "", false);
	}

	void getSecurityKey(Context ctx, SMCallback callback) {
		// The description "Get security key" matches the check in afterExecute that keeps this
		// response body out of the log.
		genericCall(ctx, SMManager.END_POINT_DEVICES, "GET", "", "Get security key", callback, "", false);
	}
}

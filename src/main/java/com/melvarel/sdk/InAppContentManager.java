/*
 * Fetches in-app contents when they are activated and the refresh type says a fetch is due.
 * storeNewContent records the fetch time, parses the answer, carries over the seen flags of each
 * content already cached, downloads images where needed, reports contents the cache did not hold,
 * then replaces the whole cache and broadcasts the new set. getUsableContent filters the cached
 * set by category, type, expiry and display mode, and markAsSeen updates both the given content
 * and its cached match.
 */
package com.melvarel.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Fetches the in-app contents, which replace the cached set (keeping what the device knew of each),
 * and picks the usable ones.
 */
class InAppContentManager extends InAppManager {

    public InAppContentManager() {
        super("SMInAppContent");
    }

    /**
     * Package-private factory, so the download task can be replaced in a subclass.
     */
    DownloadAsyncTask getDownloadAsyncTask(AfterDownload afterDownload) {
        return new DownloadAsyncTask(afterDownload);
    }

    /**
     * Fetches only when the contents are activated and the refresh type says it is time.
     */
    void fetchNewContent(final Context context) {
        if (!SMManager.inAppContentActivated) {
            return;
        }
        if (isItTimeToGetNewData(context, SMManager.IN_APP_CONTENT_REFRESH_TYPE) == FETCH_NOT_NEEDED) {
            SMLog.d("SM_SDK", "In-App contents: no fetch needed");
            return;
        }
        // The time is taken before the request, so the recorded last fetch is when the request
        // started, not when it answered.
        final long now = getTime();
        getWebServiceManager().getContent(context, new SMCallback() {
            public void onSuccess(String response) {
                SMLog.i("SM_SDK", "Contents retrieved from the server");
                storeNewContent(context, response, now);
            }

            public void onError(int statusCode, Exception exception) {
                SMLog.d("SM_SDK", "Could not retrieve the contents from the server");
            }
        });
    }

    void storeNewContent(final Context context, String response, long now) {
        // The fetch time is recorded before any check, so an empty answer or one that fails to
        // parse still counts as a fetch.
        setLastFetch(context, now);

        // An empty answer leaves the cached contents as they were.
        if (response == null || "".equals(response)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<SMInAppContent> contents = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                final SMInAppContent content = new SMInAppContent(jsonArray.get(i).toString());
                contents.add(content);
                // The lookup still sees the previous set, because the cache is replaced only after
                // this loop.
                SMInAppContent known = getSMManager().getCacheManager().getFromInAppContentCache(context, content);
                if (known != null) {
                    content.seen = known.seen;
                    content.firstSeenInCurrentSession = known.firstSeenInCurrentSession;
                }

                if (content.toBeDownloaded) {
                    // The download ends later on the main thread, after the cache holds this same
                    // object, so setting the image and saving stores it with the new set.
                    getDownloadAsyncTask(image -> {
                        content.image = image;
                        getSMManager().getCacheManager().saveInAppContentCache(context);
                    }).execute(content.body);
                }

                // Only contents the cache did not hold yet are reported as received, so a
                // refetched content is not counted twice.
                if (known == null) {
                    getWebServiceManager().sendEvent(context, new SMEventPushReceived(content.id, BaseMessage.LogicalType.inAppContent, content.data));
                }
            }

            getSMManager().getCacheManager().replaceInAppContentCache(context, contents);

            sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", contents);
        } catch (Exception exception) {
            SMLog.e("SM_SDK", "An error occurred while parsing the contents", exception);
        }
    }

    /**
     * The contents of the category and type that have not expired, leaving out the OnlyOnce ones
     * seen before the current session, at most count of them.
     */
    ArrayList<SMInAppContent> getUsableContent(String category, SMContentType type, int count) {
        ArrayList<SMInAppContent> usableContents = new ArrayList<>();
        long now = getTime();

        for (SMInAppContent content : getSMManager().getCacheManager().getInAppContents()) {
            // Stops once count items are taken, so a count of 0 or less gives an empty list.
            if (usableContents.size() >= count) {
                break;
            }
            // An expiration of 0 means no expiry; with expiration 1000 and now 2000 the content is
            // expired.
            boolean expired = content.expiration != 0 && content.expiration < now;
            // An OnlyOnce content seen in an earlier session is left out, but one first seen in
            // this session is still offered.
            boolean alreadySeen = content.displayMode == SMInAppContent.DisplayMode.OnlyOnce && content.seen && !content.firstSeenInCurrentSession;
            if (content.category.equals(category) && content.type == type && !expired && !alreadySeen) {
                usableContents.add(content);
            }
        }
        return usableContents;
    }

    /**
     * Loads the cache first, then hands the usable contents to the callback.
     */
    void getUsableContent(Context context, final String category, final SMContentType type, final int count, final GlobalCallback callback) {
        // The callback's own result is ignored; after the cache is loaded, the filter runs on the
        // in-memory list.
        getSMManager().getCacheManager().asyncLoadInAppContentCache(context, result -> callback.onAfterProcess(getUsableContent(category, type, count)));
    }

    void markAsSeen(Context context, SMInAppContent content) {
        // The flags are set on the given object too, which may be a different instance from the
        // cached one.
        content.seen = true;
        content.firstSeenInCurrentSession = true;

        SMInAppContent fromCache = getSMManager().getCacheManager().getFromInAppContentCache(context, content);
        // The file is written only when the content is found in the cache.
        if (fromCache != null) {
            fromCache.seen = true;
            fromCache.firstSeenInCurrentSession = true;
            getSMManager().getCacheManager().saveInAppContentCache(context);
        }
    }
}

/*
 * Fetches, caches and shows in-app messages, and keeps their seen and deleted flags. A fetch runs
 * only when the refresh check allows it. The new messages are parsed and cached, one received
 * event is sent for each, and listeners are told through a local broadcast and a live data value.
 * Showing a message by id uses the cached copy when there is one, and asks the server for it
 * otherwise. Reads load the cache asynchronously, then drop deleted or expired messages and sort
 * the rest by creation time. Flag changes go to the cached copy, and the cache is saved only when
 * a flag actually changes.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager
{
    /**
     * Returns a new displayer on every call; displayMessage gets its displayer through this method
     * and does not construct one directly.
     */
    NotificationMessageDisplayer getNotificationMessageDisplayer()
    {
        return new NotificationMessageDisplayer();
    }

    Intent getIntent(String action)
    {
        return new Intent(action);
    }

    LocalBroadcastManager getLocalBroadcastManager(Context context)
    {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * Builds the received-push event tagged with the in-app logical type; storeNewMessages sends
     * one for each parsed message.
     */
    SMEventPushReceived getEventPushReceived(String id, Hashtable<String, String> data)
    {
        return new SMEventPushReceived(id, BaseMessage.LogicalType.inAppMessage, data);
    }

    public InAppMessageManager()
    {
        super("SMInAppMessage");
    }

    void displayMessageById(String messageId, final Activity activity)
    {
        // Null and empty ids stop here with only a log line, so neither the cache lookup nor the
        // server request sees them.
        if(messageId != null && !messageId.equals(""))
        {
            final CacheManager cacheManager = getSMManager().getCacheManager();

            SMInAppMessage cachedInAppMessage = cacheManager.getFromInAppMessageCache(messageId);
            if(cachedInAppMessage == null)
            {
                // Cache miss: the message is requested by id, parsed, cached and then shown; on
                // error nothing is shown and only a debug line is logged.
                getWebServiceManager().getMessageById(activity, messageId, new SMCallback()
                {
                    public void onSuccess(String response)
                    {
                        SMLog.i("SM_SDK", "Message retrieved from the server");

                        SMInAppMessage message = new SMInAppMessage(response);
                        // The message is cached before it is shown, so a later call with the same
                        // id is served from the cache without a request.
                        cacheManager.addToInAppMessageCache(activity.getApplicationContext(), message);

                        displayMessage(message, activity);
                    }
                    public void onError(int statusCode, Exception exception)
                    {
                        SMLog.d("SM_SDK", "Could not retrieve the message from the server");
                    }
                });
            }
            else
            {
                displayMessage(cachedInAppMessage, activity);
            }
        }
        else
        {
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
        }
    }

    void displayMessage(InternalInAppMessage message, Activity activity)
    {
        // A null message, such as one that was never found, is only logged.
        if(message != null)
        {
            getNotificationMessageDisplayer().displayMessage(activity, message);
        }
        else
        {
            SMLog.i("SM_SDK", "InternalInAppMessage is null, nothing will be done");
        }
    }

    void fetchNewMessages(final Context context)
    {
        // All the work runs in the load callback, after the in-app cache is loaded, and the loaded
        // result itself is not used.
        getSMManager().getCacheManager().asyncLoadInAppMessageCache(context, new GlobalCallback()
        {
            public void onAfterProcess(Object result)
            {
                // FETCH_NOT_NEEDED skips the request and NO_LAST_FETCH selects the undated
                // request; any other value is passed to getMessagesAfterDate as the date.
                long date = isItTimeToGetNewData(context, SMManager.IN_APP_MESSAGES_REFRESH_TYPE);
                // Taken before the request is sent; storeNewMessages records this value as the
                // last fetch time, not the time the response arrived.
                final long now = getTime();

                if(date != FETCH_NOT_NEEDED)
                {
                    SMCallback callback = new SMCallback()
                    {
                        public void onSuccess(String response)
                        {
                            SMLog.i("SM_SDK", "Messages retrieved from the server");
                            storeNewMessages(context, response, now);
                        }
                        public void onError(int statusCode, Exception exception)
                        {
                            SMLog.d("SM_SDK", "Could not retrieve the messages from the server");
                        }
                    };

                    // With no recorded fetch, the overload without a date is used.
                    if(date == NO_LAST_FETCH)
                    {
                        getWebServiceManager().getMessagesAfterDate(context, callback);
                    }
                    else
                    {
                        getWebServiceManager().getMessagesAfterDate(context, date, callback);
                    }
                }
                else
                {
                    SMLog.d("SM_SDK", "In-App messages: no fetch needed");
                }
            }
        });
    }

    void getUsableMessages(final Context context, final GlobalCallback callback)
    {
        getSMManager().getCacheManager().asyncLoadInAppMessageCache(context, new GlobalCallback()
        {
            public void onAfterProcess(Object result)
            {
                // With a null callback the cache is still loaded, but no filtering or sorting is
                // done.
                if(callback != null)
                {
                    ArrayList<SMInAppMessage> messages = getSMManager().getCacheManager().getInAppMessages();
                    ArrayList<SMInAppMessage> messagesToDisplay = new ArrayList<>();

                    long now = getTime();
                    for(SMInAppMessage message: messages)
                    {
                        // A message is kept when it is not deleted and its expiration is 0 or not
                        // earlier than now; with now = 1000, expiration 1000 is kept, 999 is
                        // dropped and 0 is kept.
                        if(!message.deleted && (message.expiration == 0 || message.expiration >= now))
                        {
                            messagesToDisplay.add(message);
                        }
                    }

                    // Sorted ascending by creation, oldest first; messages with equal creation
                    // keep their cache order because Collections.sort is stable.
                    Collections.sort(messagesToDisplay, new Comparator<SMInAppMessage>()
                    {
                        @Override
                        public int compare(SMInAppMessage msg1, SMInAppMessage msg2)
                        {
                            if(msg1.creation < msg2.creation)
                            {
                                return -1;
                            }
                            else if(msg1.creation == msg2.creation)
                            {
                                return 0;
                            }
                            else
                            {
                                return 1;
                            }
                        }
                    });

                    // The list may be empty but is never null.
                    callback.onAfterProcess(messagesToDisplay);
                }
            }
        });
    }

    /**
     * The passed instance is always flagged. The cached copy, found by id, is changed and saved
     * only when it exists and is not yet seen, so repeated calls do not rewrite the cache.
     */
    void markAsSeen(Context context, SMInAppMessage message)
    {
        SMInAppMessage fromCache = getSMManager().getCacheManager().getFromInAppMessageCache(message.id);
        if (fromCache != null && !fromCache.seen)
        {
            fromCache.seen = true;
            getSMManager().getCacheManager().saveInAppMessageCache(context);
        }

        message.seen = true;
    }

    /**
     * Same as markAsSeen, but it clears the flag, and saves only when the cached copy was seen.
     */
    void markAsUnseen(Context context, SMInAppMessage message)
    {
        SMInAppMessage fromCache = getSMManager().getCacheManager().getFromInAppMessageCache(message.id);
        if (fromCache != null && fromCache.seen)
        {
            fromCache.seen = false;
            getSMManager().getCacheManager().saveInAppMessageCache(context);
        }

        message.seen = false;

    }

    /**
     * Ids not in the cache are ignored; deletion only sets a flag, and getUsableMessages then
     * leaves such messages out.
     */
    void markAsDeleted(Context context, String messageId)
    {
        CacheManager cacheManager = getSMManager().getCacheManager();
        SMInAppMessage objectFromCache = cacheManager.getFromInAppMessageCache(messageId);

        if (objectFromCache != null && !objectFromCache.deleted)
        {
            objectFromCache.deleted = true;
            cacheManager.saveInAppMessageCache(context);
        }
    }

    /**
     * Saves at most once, after the loop, and not at all when no id matched a cached message that
     * was not yet deleted.
     */
    void markAsDeleted(final Context context, String[] messageIds)
    {
        boolean needSave = false;

        CacheManager cacheManager = getSMManager().getCacheManager();

        for (String id : messageIds)
        {
            SMInAppMessage objectFromCache = cacheManager.getFromInAppMessageCache(id);
            if (objectFromCache != null && !objectFromCache.deleted)
            {
                objectFromCache.deleted = true;
                needSave = true;
            }
        }

        if (needSave)
        {
            cacheManager.saveInAppMessageCache(context);
        }
    }

    void storeNewMessages(Context context, String response, long now)
    {
        // The last fetch time is recorded before the response is checked, so an empty or
        // unparsable response still counts as a fetch.
        setLastFetch(context, now);

        if(response != null && !"".equals(response))
        {
            ArrayList<SMInAppMessage> newInAppMessages = new ArrayList<>();
            try
            {
                // The response must be a JSON array; each element is turned back into a string and
                // parsed by the message constructor.
                JSONArray jsonArray = new JSONArray(response);

                SMInAppMessage[] messageArray = new SMInAppMessage[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    SMInAppMessage message = new SMInAppMessage(jsonArray.get(i).toString());
                    newInAppMessages.add(message);
                    messageArray[i] = message;

                    // The received event for each message is sent inside the loop, before anything
                    // is cached.
                    getWebServiceManager().sendEvent(context, getEventPushReceived(message.id, message.data));
                }

                getSMManager().getCacheManager().addToInAppMessageCache(context, newInAppMessages);

                // Broadcast and live data carry the same array, in server order; postValue hands
                // the value to observers on the main thread.
                sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", messageArray);

                getSMManager().getObserverManager().getInAppMessageLiveData().postValue(messageArray);
            }
            catch (Exception exception)
            {
                // A failure on any element ends the loop: messages parsed so far are neither
                // cached nor announced, though their received events were already sent.
                SMLog.e("SM_SDK", "An error occurred while parsing the messages", exception);
            }
        }
    }

}

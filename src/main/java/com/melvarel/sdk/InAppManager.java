/*
 * Shared base for in-app managers, each keyed by its inAppType string. It decides from a stored
 * last-fetch time whether a new fetch is due, saves that time after a fetch, and sends local
 * broadcasts with one serializable extra. The time is stored under inAppType followed by
 * "LastFetch", so each instance type keeps its own timestamp.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

abstract class InAppManager
{
    /**
     * isItTimeToGetNewData returns NO_LAST_FETCH when nothing has been fetched, FETCH_NOT_NEEDED
     * when no fetch is due, and otherwise the stored last-fetch time.
     */
    final long NO_LAST_FETCH = 0;
    final long FETCH_NOT_NEEDED = -1;
    private final String inAppType;
    private final String LAST_FETCH = "LastFetch";

    private WebServiceManager webServiceManager;

    public InAppManager(String inAppType)
    {
        this.inAppType = inAppType;
    }

    SMManager getSMManager()
    {
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager()
    {
        if (webServiceManager == null)
        {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    StorageManager getStorageManager()
    {
        return new StorageManager();
    }

    long getTime()
    {
        return System.currentTimeMillis();
    }

    Intent getIntent(String action)
    {
        return new Intent(action);
    }

    long isItTimeToGetNewData(Context context, SMInAppRefreshType refreshType)
    {
        if (refreshType == null || refreshType == SMInAppRefreshType.None)
        {
            return FETCH_NOT_NEEDED;
        }
        else
        {
            long timeToUpdate;
            switch (refreshType)
            {
                case Minutely:
                    timeToUpdate = 1000 * 60;
                    break;
                case Hourly:
                    timeToUpdate = 1000 * 60 * 60;
                    break;
                case Daily:
                    timeToUpdate = 1000 * 60 * 60 * 24;
                    break;
                default:
                    // Any other refresh type gets a zero interval, so any positive elapsed time
                    // makes a fetch due.
                    timeToUpdate = 0;
                    break;
            }

            long lastFetchTime = NO_LAST_FETCH;

            String lastFetchTimeString = getStorageManager().read(context, inAppType + LAST_FETCH);
            // A stored value that is not a number makes parseLong throw.
            if (!"".equals(lastFetchTimeString))
            {
                lastFetchTime = Long.parseLong(lastFetchTimeString);
            }

            // A stored time of 0 is treated the same as no stored time.
            if (lastFetchTime == NO_LAST_FETCH)
            {
                return NO_LAST_FETCH;
            }

            long currentTime = getTime();
            long elapsedTime = currentTime - lastFetchTime;

            // Example: Hourly, with the last fetch at 1,000,000 ms and now at 4,700,000 ms, gives
            // 3,700,000 elapsed, which is over 3,600,000, so 1,000,000 is returned.
            if (elapsedTime > timeToUpdate)
            {
                return lastFetchTime;
            }
            else
            {
                return FETCH_NOT_NEEDED;
            }
        }
    }

    void setLastFetch(Context context, long time)
    {
        StorageManager storageManager = getStorageManager();
        storageManager.write(context, inAppType + LAST_FETCH, String.valueOf(time));
    }

    void sendBroadcast(Context context, String type, String key, Serializable value)
    {
        Intent intent = getIntent(type);
        // The intent action is the given type, so receivers filter on that string.
        intent.putExtra(key, value);

        SMLog.i("SM_SDK", "Sending broadcast " + type);
        SMLocalBroadcastManager.sendBroadcast(context, intent);
    }
}

/*
 * Wraps Android device services for the SDK. It launches intents for calls, SMS, email, web pages,
 * passes, apps and store pages, reads the current locale, and checks network and notification
 * availability. Most launchers catch a failed start and either log it or fall back: openPassbook
 * falls back to the browser, and the store falls back to the Play web page. openApp opens the
 * store when the package has no launch intent. The connectivity and notification managers are
 * fetched on first use and cached for the life of the instance.
 */
package com.melvarel.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

class DeviceManager
{
    private NotificationManagerCompat notificationManager;
    private ConnectivityManager connectivityManager;

    public DeviceManager()
    {
    }

    /**
     * Builds the blank intent that each launcher fills in.
     */
    Intent getIntent()
    {
        return new Intent();
    }

    ConnectivityManager getConnectivityManager(Context context)
    {
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    NotificationManagerCompat getNotificationManager(Context context)
    {
        if (notificationManager == null)
        {
            notificationManager = NotificationManagerCompat.from(context);
        }
        return notificationManager;
    }

    void executePhoneCall(Context context, String phoneNumberValue)
    {
        Intent intent = getIntent();
        // DIAL opens the dialer with the number filled in; it does not place the call.
        intent.setAction("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + phoneNumberValue));

        try
        {
            // A failed start, such as when no app handles the intent, is caught and logged.
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            SMLog.d("SM_SDK", "No app found to execute a phone call");
        }
    }

    void openSMS(Context context, String phoneNumberValue)
    {
        Intent intent = getIntent();

        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("sms:" + phoneNumberValue));

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            SMLog.d("SM_SDK", "No app found to send an SMS");
        }
    }

    void openEmail(Context context, String emailValue)
    {
        Intent intent = getIntent();

        intent.setAction("android.intent.action.SEND");
        intent.setType("plain/text");
        // The recipient is wrapped in an array because the email extra holds a list of addresses.
        intent.putExtra("android.intent.extra.EMAIL", new String[]{emailValue});
        // Unlike the other launchers, this one asks for a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            SMLog.d("SM_SDK", "No app found to send an email");
        }
    }

    void openBrowser(Context context, String url)
    {
        Intent intent = getIntent();

        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            SMLog.d("SM_SDK", "No app found to open this URL");
        }
    }

    void openPassbook(Context context, String passbookValue)
    {
        Intent intent = getIntent();

        intent.setAction("android.intent.action.VIEW");
        // Declares the pass MIME type so that a pass app can claim it; if none can, the URL goes
        // to the browser.
        intent.setDataAndType(Uri.parse(passbookValue), "application/vnd-com.apple.pkpass");

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            openBrowser(context, passbookValue);
        }
    }

    void openApp(Context context, String packageName)
    {
        // Null when the package is not installed or has no launcher activity, in which case its
        // store page is opened.
        Intent intentApp = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intentApp != null)
        {
            context.startActivity(intentApp);
        }
        else
        {
            openStore(context, packageName);
        }
    }

    void openStore(Context context, String packageName)
    {
        try
        {
            // Tries the store app's market scheme first and falls back to the web store page when
            // nothing handles it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch(Exception e)
        {
            openBrowser(context, "http://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    String getLocale(Context context)
    {
        // Before API 24 the single deprecated locale field is used; from API 24 on, the first
        // entry of the locale list is used.
        if (getAndroidVersion() < 24)
        {
            return context.getResources().getConfiguration().locale.toString();
        }
        return getLocaleForNougatAndOver(context);
    }

    /**
     * Annotated for API 24; it is reached only through the version check in getLocale.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private String getLocaleForNougatAndOver(Context context)
    {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    boolean isConnected(Context context)
    {
        ConnectivityManager connectivity = getConnectivityManager(context);
        // From API 23 the active network must report internet capability; earlier versions use the
        // deprecated NetworkInfo connected state. In both cases, no active network gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            NetworkCapabilities netCapabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            if (netCapabilities != null && netCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            {
                return true;
            }
        }
        else
        {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
            {
                return true;
            }
        }
        return false;
    }

    boolean areNotificationsAllowedByOS(Context context)
    {
        NotificationManagerCompat notificationManager = getNotificationManager(context);
        // Notifications must first be enabled for the app; if they are disabled, the result is
        // false at once.
        if (notificationManager.areNotificationsEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = notificationManager.getNotificationChannel(SMNotificationManager.DEFAULT_CHANNEL_ID);
                // On API 26 and later, a default channel set to no importance counts as blocked,
                // while a channel not yet created counts as allowed.
                return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }
}

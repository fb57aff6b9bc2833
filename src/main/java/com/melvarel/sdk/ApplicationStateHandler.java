/*
 * Tracks the app's activities through lifecycle callbacks to know whether the app is in the
 * foreground, which activity is visible, and when to run start-up work. A counter rises in
 * onActivityStarted and falls in onActivityStopped, and the first start from zero triggers in-app
 * content and message fetches. A start also shows a pending security provider error dialog once
 * and, when geolocation is activated, starts Plot a single time, records the location-enabled flag
 * and sends an info event. Creates and resumes check Google Play Services, only for the main
 * activity when SMManager names one. The managers are built lazily and kept for the handler's
 * lifetime.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.plotprojects.retail.android.Plot;

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks
{
    /**
     * Number of started activities not yet stopped; zero means no activity is visible, which
     * isBackground reports.
     */
    int refs = 0;
    /**
     * Most recently started activity, or null once that same activity stops.
     */
    Activity currentActivity;
    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    ApplicationStateHandler()
    {
    }

    /**
     * Each of these manager getters builds its manager on the first call and returns that same
     * instance afterwards.
     */
    InAppContentManager getInAppContentManager()
    {
        if (inAppContentManager == null)
        {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager()
    {
        if (inAppMessageManager == null)
        {
            inAppMessageManager = new InAppMessageManager();
        }
        return inAppMessageManager;
    }

    StorageManager getStorageManager()
    {
        if (storageManager == null)
        {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    WebServiceManager getWebServiceManager()
    {
        if (webServiceManager == null)
        {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    GoogleApiAvailability getGoogleApiAvailability()
    {
        return GoogleApiAvailability.getInstance();
    }

    boolean isBackground()
    {
        return refs == 0;
    }

    Activity getCurrentActivity()
    {
        return currentActivity;
    }

    void checkGoogleServices(Activity activity)
    {
        // When a main activity class is configured, other activities skip the check; with none
        // configured, every activity is checked.
        if (SMManager.MAIN_ACTIVITY != null && !SMManager.MAIN_ACTIVITY.isInstance(activity))
        {
            return;
        }
        // The returned task only logs cancellation or failure; success needs no handling here.
        Task<Void> task = getGoogleApiAvailability().makeGooglePlayServicesAvailable(activity);
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled()
            {
                SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e)
            {
                SMLog.d("SM_SDK", "Google Play Services problem resolution failed");
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        checkGoogleServices(activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        Context context = activity.getApplicationContext();

        currentActivity = activity;

        // A non-zero code waits for this method to report it; resetting it to 0 after the dialog
        // means it is shown at most once.
        if (SMManager.securityProviderUpdateErrorCode != 0)
        {
            if (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity)) // Check if we're in the main activity
            {
                // getErrorDialog can return null for a code it cannot resolve, hence the null
                // check.
                Dialog dialog = getGoogleApiAvailability().getErrorDialog(activity, SMManager.securityProviderUpdateErrorCode, 0);
                if (dialog != null)
                {
                    dialog.show();
                }
                SMManager.securityProviderUpdateErrorCode = 0;
            }
        }

        // Runs only on the move from no visible activity to one, so switching between activities
        // does not refetch.
        if (refs == 0)
        {
            getInAppContentManager().fetchNewContent(context);
            getInAppMessageManager().fetchNewMessages(context);
        }
        // plotApiStarted is set only after a successful init, so Plot is started once per process
        // even though every activity start passes here.
        if (SMManager.geolocationActivated && !SMManager.plotApiStarted)
        {
            try
            {
                // Probes for the Plot class so that a missing dependency lands in the
                // ClassNotFoundException branch with a warning.
                Class.forName("com.plotprojects.retail.android.Plot");

                Plot.init(activity);

                StorageManager storageManager = getStorageManager();
                String melvarelId = storageManager.read(context, SMManager.PROPERTY_UNIQUE_ID);
                if (melvarelId != null && !melvarelId.equals(""))
                {
                    Plot.setStringSegmentationProperty("MelvarelId", melvarelId);
                }

                SMManager.plotApiStarted = true;

                String alreadyLinkedWithPlot = storageManager.read(context, SMManager.PROPERTY_LOCATION_ENABLED);
                // An empty stored value means the flag was never written; once it is set to "1",
                // the info event is not sent again.
                if (alreadyLinkedWithPlot.equals(""))
                {
                    if (Plot.isEnabled())
                    {
                        storageManager.write(context, SMManager.PROPERTY_LOCATION_ENABLED, "1");
                        getWebServiceManager().sendEvent(context, new SMEventSetInfo());
                    }
                }
            }
            catch( java.lang.ClassNotFoundException e )
            {
                SMLog.d("SM_SDK", "WARNING: The SDK tried to initialise the geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            }
            catch(Exception e)
            {
                SMLog.e("SM_SDK", "An error occured when trying to initialize PlotProjects.", e);
            }
        }
        // Incremented last so that the refs == 0 test above still sees the count from before this
        // start.
        refs++;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        checkGoogleServices(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        refs--;
        // Android starts the next activity before stopping the previous one, so clearing only on a
        // match keeps the newly started activity.
        if (currentActivity == activity)
        {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}

/*
 * Activity that shows an in-app message taken from its intent under "Notification". It sets the
 * screen title to the message title and adds one menu item for each message button. Callers pass
 * the layout and menu resources through onCreate(Bundle, int) and onCreateOptionsMenu(Menu, int).
 * Text and disabled colors are resolved once at creation. Stopping the activity announces the
 * dismissal through a local broadcast and a live data update.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

class MainActivity extends SMBaseActivity
{
    InternalInAppMessage message;
    Menu actionBarMenu;
    int disabledColor;
    int primaryTextColor;

    void onCreate(Bundle savedInstanceState, int resource)
    {
        // The theme is set before the base onCreate and setContentView so that it applies to the
        // inflated views.
        setTheme(R.style.Theme_SMTheme);

        superOnCreate(savedInstanceState);

        setContentView(resource);

        initView();
        initColors();
    }

    void superOnCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    void initView()
    {
        ActionBar actionBar = getSupportActionBar();

        Intent intent = getIntent();
        // Null when the intent has no such extra; later code checks message for null before using
        // it.
        message = (InternalInAppMessage) intent.getSerializableExtra("Notification");

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (message != null)
        {
            setTitle(message.title);
        }
    }

    void initColors()
    {
        //Getting textColorPrimary from theme
        TypedValue typedValue = getTypedValue(android.R.attr.textColorPrimary);
        // A resourceId of 0 means the attribute resolved to a literal color held in data;
        // otherwise the color is looked up by its resource id.
        if (typedValue.resourceId == 0)
        {
            primaryTextColor = typedValue.data;
        }
        else
        {
            // The themed getColor overload needs API 23, so older versions use the deprecated one.
            if (Build.VERSION.SDK_INT > 22)
                primaryTextColor = getResources().getColor(typedValue.resourceId, getTheme());
            else
                primaryTextColor = getResources().getColor(typedValue.resourceId);
        }

        //Getting disabled color from app colors.xml
        if (Build.VERSION.SDK_INT > 22)
            disabledColor = getResources().getColor(R.color.sm_disabled, getTheme());
        else
            disabledColor = getResources().getColor(R.color.sm_disabled);
    }

    TypedValue getTypedValue(int id)
    {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(id, outValue, true);
        return outValue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        superOnConfigurationChanged(newConfig);
    }

    void superOnConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop()
    {
        Intent i = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");

        SMLocalBroadcastManager.sendBroadcast(this, i);

        // A null value is posted only as a signal that the message was dismissed.
        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);

        super.onStop();
    }

    boolean superOnOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu, int resource)
    {
        if(menu != null)
            getMenuInflater().inflate(resource, menu);

        if (message != null && menu != null && message.buttons != null)
        {
            for (int i = 0; i < message.buttons.length; i++)
            {
                // Item id and order both equal the button index, so an item id can be used as an
                // index into buttons, as executeButtonAction does.
                menu.add(0, i, i, message.buttons[i].label);
            }
        }

        actionBarMenu = menu;
        return true;
    }

    void executeButtonAction(int id)
    {
        if (message != null)
        {
            // id must be a valid index into buttons.
            SMNotificationButton button = message.buttons[id];

            getButtonFactory().onButtonClick(this, button, message);
        }

        // The activity finishes whether or not a message is present.
        finish();
    }

    ButtonFactory getButtonFactory()
    {
        return new ButtonFactory();
    }
}

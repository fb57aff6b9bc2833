package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Opened by a tapped notification. With the Automatic display type it displays the message and
 * runs the tapped action, and closes once nothing is displayed on it any more. With Manual it
 * opens SMManager.MAIN_ACTIVITY with the same extras, for the app to call checkAndDisplayMessage.
 */
public class SMNotificationActivity extends SMBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SMManager.REMOTE_MESSAGE_DISPLAY_TYPE == SMRemoteMessageDisplayType.Manual) {
            if (SMManager.MAIN_ACTIVITY != null) {
                Intent intent = new Intent(this, SMManager.MAIN_ACTIVITY);
                intent.putExtras(getIntent());
                startActivity(intent);
            }
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                finish();
            }
        }, false);

        SMManager.getInstance().checkAndDisplayMessage(getIntent(), this);

        fragmentManager.executePendingTransactions();
        if (fragmentManager.getFragments().isEmpty()) {
            finish();
        }
    }
}

package com.melvarel.example;

import android.app.Application;

import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

/**
 * The host's part: an app starts the SDK when it starts. The platform's URL, client id and private
 * key come from the system properties melvarel.url, melvarel.clientId and melvarel.privateKey; by
 * default they point at the platform stand-in started with stubs/platform/standin.json.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = System.getProperty("melvarel.url", "http://127.0.0.1:8080");
        settings.ClientId = System.getProperty("melvarel.clientId", "example-client");
        settings.PrivateKey = System.getProperty("melvarel.privateKey", "example-private-key");
        settings.InAppMessageRefreshType = SMInAppRefreshType.Daily;
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;

        SMManager.getInstance().start(settings, this);
    }
}

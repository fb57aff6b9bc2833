package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the media intents of the notifications name.
 */
public class SMMediaPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Holds six MutableLiveData holders: token, device id, message dismissal, event, clicked button
 * and in-app messages. Each is created once with the manager and never replaced, so an observer
 * attached through a getter sees every later value posted to that holder.
 */
package com.melvarel.sdk;

import androidx.lifecycle.MutableLiveData;

/**
 * The LiveData that the SDK posts to, for the app to observe.
 */
public class SMObserverManager {

    private final MutableLiveData<String> tokenLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> deviceIdLiveData = new MutableLiveData<>();
    /**
     * Void carries no payload, so for observers only the fact that a change happened matters.
     */
    private final MutableLiveData<Void> messageDismissedLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> eventLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMNotificationButton> clickedButtonLiveData = new MutableLiveData<>();
    private final MutableLiveData<SMInAppMessage[]> inAppMessageLiveData = new MutableLiveData<>();

    /**
     * The getters return the mutable holder itself, not a read-only LiveData, so a caller can post
     * values as well as observe them.
     */
    public MutableLiveData<String> getTokenLiveData() {
        return tokenLiveData;
    }

    public MutableLiveData<String> getDeviceIdLiveData() {
        return deviceIdLiveData;
    }

    public MutableLiveData<Void> getMessageDismissedLiveData() {
        return messageDismissedLiveData;
    }

    public MutableLiveData<String> getEventLiveData() {
        return eventLiveData;
    }

    public MutableLiveData<SMNotificationButton> getClickedButtonLiveData() {
        return clickedButtonLiveData;
    }

    public MutableLiveData<SMInAppMessage[]> getInAppMessageLiveData() {
        return inAppMessageLiveData;
    }
}

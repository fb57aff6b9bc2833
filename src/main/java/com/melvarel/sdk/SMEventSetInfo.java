package com.melvarel.sdk;

/**
 * Sends the information of the device. The first one registers the device and gets its id.
 */
public class SMEventSetInfo extends SMEvent {

    static final long serialVersionUID = 1L;

    boolean first = false;

    public SMEventSetInfo() {
        this.Action = SMEventActionEnum.SetInfo;
    }

    SMEventSetInfo(SMCallback callback, boolean first) {
        this();
        this.Callback = callback;
        this.first = first;
    }
}

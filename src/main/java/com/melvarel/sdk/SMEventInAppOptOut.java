package com.melvarel.sdk;

/**
 * The in-app messages were enabled or disabled.
 */
public class SMEventInAppOptOut extends SMEvent {

    static final long serialVersionUID = 1L;

    public SMEventInAppOptOut() {
        this.Action = SMEventActionEnum.InAppOptOut;
    }
}

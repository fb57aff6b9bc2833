package com.melvarel.sdk;

/**
 * A link of an in-app content, run like a button.
 */
public class SMLink extends SMNotificationButton {

    static final long serialVersionUID = 1L;
}

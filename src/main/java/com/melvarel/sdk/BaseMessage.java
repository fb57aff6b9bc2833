package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Common fields of the push notifications, in-app messages and in-app contents.
 */
public class BaseMessage implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Kind of message, sent with the events so the platform knows which statistics they belong to.
     */
    public enum LogicalType {
        push,
        inAppMessage,
        inAppContent
    }

    public String id;
    public String title;
    public String body;
    public Hashtable<String, String> data;
    public LogicalType logicalType;
}

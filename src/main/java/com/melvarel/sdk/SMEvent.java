package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * An event sent to the platform. The event cache keeps it, with Java serialization, until it is
 * sent. An app sends its own event with an Action such as UserCustomEvent and its Data.
 */
public class SMEvent implements Serializable {

    static final long serialVersionUID = 1L;

    public enum Status {
        Failed
    }

    public SMEventActionEnum Action;
    public Hashtable<String, String> Data;
    public long Time = System.currentTimeMillis();
    int tryCount = 0;
    private Status status;

    /**
     * Called with the answer of the platform. It is not kept in the event cache.
     */
    public transient SMCallback Callback;

    public SMEvent() {
    }

    public SMEventActionEnum getAction() {
        return Action;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}

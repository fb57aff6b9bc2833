/*
 * Builds a PushReceived event from a message id, its logical type and the message data, which is
 * stored in the inherited Data.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * A message was received.
 */
public class SMEventPushReceived extends SMEventAction {

    static final long serialVersionUID = 1L;

    public SMEventPushReceived(String id, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        super(SMEventActionEnum.PushReceived, id, logicalType);
        this.Data = data;
    }
}

package com.melvarel.sdk;

/**
 * An event about a message: the message id and its kind.
 */
public class SMEventAction extends SMEvent {

    static final long serialVersionUID = 1L;

    public String PushID;
    public BaseMessage.LogicalType MessageType;

    public SMEventAction() {
    }

    SMEventAction(SMEventActionEnum action, String pushId, BaseMessage.LogicalType messageType) {
        this.Action = action;
        this.PushID = pushId;
        this.MessageType = messageType;
    }
}

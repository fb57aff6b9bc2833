package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * A message was opened. For an in-app content, the display mode is sent too.
 */
public class SMEventPushOpened extends SMEventAction {

    static final long serialVersionUID = 1L;

    SMInAppContent.DisplayMode displayMode;

    public SMEventPushOpened(String id, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        super(SMEventActionEnum.PushOpened, id, logicalType);
        this.Data = data;
    }

    public SMEventPushOpened(String id, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        this(id, BaseMessage.LogicalType.inAppContent, data);
        this.displayMode = displayMode;
    }
}

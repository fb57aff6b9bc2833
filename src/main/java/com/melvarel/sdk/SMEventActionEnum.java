package com.melvarel.sdk;

/**
 * The actions of the events sent to the platform. The name is sent as the event's "Action".
 */
public enum SMEventActionEnum {
    SetInfo,
    ClickButton,
    ClickButtonCancel,
    MediaEvent,
    PushReceived,
    PushOpened,
    UserRegistration,
    UserUnregistration,
    UserLogin,
    UserLogout,
    UserCustomEvent,
    InAppOptOut,
    RegionOnEnter,
    RegionOnLeave,
    RegionIntersectionEnter,
    RegionIntersectionExit,
    TriggerExecutionRequest
}

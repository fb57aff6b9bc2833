package com.melvarel.sdk;

/**
 * Asks the platform to execute a trigger, started by an event in a region.
 */
public class SMEventTriggerExecution extends SMEvent {

    static final long serialVersionUID = 1L;

    public String event;
    public String regionId;
    public String triggerId;

    public SMEventTriggerExecution(String event, String regionId, String triggerId) {
        this.Action = SMEventActionEnum.TriggerExecutionRequest;
        this.event = event;
        this.regionId = regionId;
        this.triggerId = triggerId;
    }
}

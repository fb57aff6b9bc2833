package com.melvarel.sdk;

/**
 * The device entered or left a region (RegionOnEnter, RegionOnLeave, RegionIntersectionEnter).
 */
public class SMEventRegionTransition extends SMEvent {

    static final long serialVersionUID = 1L;

    public String regionId;

    public SMEventRegionTransition(SMEventActionEnum action, String regionId) {
        this.Action = action;
        this.regionId = regionId;
    }
}

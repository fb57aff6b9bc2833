package com.melvarel.sdk;

/**
 * The device left an intersection of regions, after the given time.
 */
public class SMEventRegionIntersectionExit extends SMEventRegionTransition {

    static final long serialVersionUID = 1L;

    public long timeSpent;

    public SMEventRegionIntersectionExit(String regionId, long timeSpent) {
        super(SMEventActionEnum.RegionIntersectionExit, regionId);
        this.timeSpent = timeSpent;
    }
}

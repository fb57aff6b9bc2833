package com.melvarel.sdk;

/**
 * Additional information about the device, sent with SMManager.sendDeviceInfos.
 */
public class SMDeviceInfos {

    public String ExternalId;
}

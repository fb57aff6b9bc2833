package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A button of a message: its action code (see ButtonFactory) runs with its value.
 */
public class SMNotificationButton implements Serializable {

    static final long serialVersionUID = 1L;

    public String id;
    public String label;
    public int action;
    public String value;
    public Hashtable<String, String> data;
}

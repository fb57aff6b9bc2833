/*
 * Holds an in-app message built from JSON or from a push, plus its seen and deleted flags, which
 * are stored by extending the parent's externalized form.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An in-app message, from the platform or from a push. Whether it was seen or deleted is stored
 * with it.
 */
public class SMInAppMessage extends InternalInAppMessage {

    static final long serialVersionUID = 1L;

    boolean seen = false;
    boolean deleted = false;

    public SMInAppMessage() {
    }

    SMInAppMessage(String json) {
        super(json);
    }

    /**
     * Takes only the fields an in-app message shows; sound, media and the notification texts stay
     * behind.
     */
    SMInAppMessage(NotificationMessage message) {
        id = message.id;
        title = message.title;
        body = message.body;
        data = message.data;
        logicalType = message.logicalType;
        type = message.type;
        buttons = message.buttons;
        markers = message.markers;
    }

    public SMNotificationButton[] getButtons() {
        return buttons;
    }

    public boolean hasBeenSeen() {
        return seen;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The flags follow the parent's fields, so reading must keep writeExternal's order, seen
        // before deleted.
        super.readExternal(in);
        seen = (boolean) in.readObject();
        deleted = (boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(seen);
        out.writeObject(deleted);
    }
}

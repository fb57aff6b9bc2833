/*
 * Records a click on a message button: besides the message id, logical type and message data, it
 * carries the button's id, label and data. Equality and hashing use Time, Action, the message
 * fields and the button fields. Storage goes through Externalizable: writeExternal writes every
 * field, inherited ones included, as objects in one fixed sequence, and readExternal reads them
 * back in that same sequence.
 */
package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;

/**
 * A button of a message was clicked. It is stored through Externalizable in a fixed field order,
 * which SMEventMedia extends.
 */
public class SMEventButtonClick extends SMEventAction implements Externalizable {

    /**
     * Changing this value makes Java serialization reject streams written with the old value, so
     * cached events could no longer be read.
     */
    static final long serialVersionUID = 1L;

    public String BtnID;
    public String BtnLabel;
    public Hashtable<String, String> BtnData;

    /**
     * Needed for deserialization, which fills the fields through readExternal.
     */
    public SMEventButtonClick() {
    }

    /**
     * The action is always ClickButton. messageData goes into the inherited Data, while buttonData
     * is kept apart in BtnData.
     */
    public SMEventButtonClick(String buttonId, String label, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData) {
        super(SMEventActionEnum.ClickButton, messageId, logicalType);
        this.BtnID = buttonId;
        this.BtnLabel = label;
        this.Data = messageData;
        this.BtnData = buttonData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // a plain SMEventButtonClick, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // tryCount, status and Callback are left out, so two events that differ only in those
        // fields count as equal.
        return Time == that.Time && Action == that.Action && MessageType == that.MessageType
                && Objects.equals(PushID, that.PushID) && Objects.equals(Data, that.Data)
                && Objects.equals(BtnID, that.BtnID) && Objects.equals(BtnLabel, that.BtnLabel)
                && Objects.equals(BtnData, that.BtnData);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal events always get equal hashes.
        return Objects.hash(Time, Action, MessageType, PushID, Data, BtnID, BtnLabel, BtnData);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each read must match the position of its write in writeExternal. Swapping two reads
        // fills the wrong field or fails with a ClassCastException.
        Action = (SMEventActionEnum) in.readObject();
        Data = (Hashtable<String, String>) in.readObject();
        // writeExternal boxed the long into a Long, so the cast and unboxing restore it. tryCount
        // comes back the same way as an Integer.
        Time = (Long) in.readObject();
        tryCount = (Integer) in.readObject();
        // status is private in SMEvent, so it is set through the setter. A status that was never
        // set was written as null and reads back as null.
        setStatus((Status) in.readObject());
        PushID = (String) in.readObject();
        MessageType = (BaseMessage.LogicalType) in.readObject();
        BtnID = (String) in.readObject();
        BtnLabel = (String) in.readObject();
        BtnData = (Hashtable<String, String>) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order is SMEvent's fields, then SMEventAction's, then this class's own. A new field
        // has to be added at the same position in both methods.
        out.writeObject(Action);
        out.writeObject(Data);
        out.writeObject(Time);
        out.writeObject(tryCount);
        out.writeObject(getStatus());
        out.writeObject(PushID);
        out.writeObject(MessageType);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}

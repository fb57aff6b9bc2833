/*
 * Describes an event carrying a response to a message, as text, raw media bytes or both, marked
 * with the MediaEvent action and the fixed type "Response". The three full constructors differ
 * only in which payload they fill. Only the text-only form sets mediaSent, and the media-only form
 * sets the text to "". equals and hashCode extend the superclass's and compare the byte array by
 * content. writeExternal and readExternal add this class's fields after the superclass's, in the
 * same fixed order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Hashtable;

class SMEventMedia extends SMEventButtonClick {
    static final long serialVersionUID = 1L;

    /**
     * Written first among this class's fields. readExternal reads it back but does not branch on
     * it.
     */
    double smVersion = 1.3;

    byte[] media;
    String medias = "";
    String text;
    /**
     * Only the text-only constructor sets this to true. It is part of equality and is serialized.
     */
    boolean mediaSent = false;


    /**
     * No-argument constructor used when an instance is rebuilt through readExternal.
     */
    public SMEventMedia() {
    }

    public SMEventMedia(String messageId, String eventData, BaseMessage.LogicalType logicalMessageType, Hashtable<String, String> contextParameters, Hashtable<String, String> eventParameters, String response) {
        super(messageId, "Response", eventData, logicalMessageType, contextParameters, eventParameters);

        this.Action = SMEventActionEnum.MediaEvent;
        this.text = response;
        this.mediaSent = true;
    }

    public SMEventMedia(String messageId, String eventData, BaseMessage.LogicalType logicalMessageType, Hashtable<String, String> contextParameters, Hashtable<String, String> eventParameters, byte[] media) {
        super(messageId, "Response", eventData, logicalMessageType, contextParameters, eventParameters);

        this.Action = SMEventActionEnum.MediaEvent;
        this.media = media;
        this.text = "";
    }

    public SMEventMedia(String messageId, String eventData, BaseMessage.LogicalType logicalMessageType, Hashtable<String, String> contextParameters, Hashtable<String, String> eventParameters, byte[] media, String response) {
        super(messageId, "Response", eventData, logicalMessageType, contextParameters, eventParameters);

        this.Action = SMEventActionEnum.MediaEvent;
        this.media = media;
        this.text = response;
    }

    /**
     * getClass() rather than instanceof, so an instance never equals an instance of a subclass.
     * The byte arrays are compared element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventMedia that = (SMEventMedia) o;

        if (mediaSent != that.mediaSent) return false;
        if (!Arrays.equals(media, that.media)) return false;
        if (medias != null ? !medias.equals(that.medias) : that.medias != null)
            return false;
        //noinspection RedundantIfStatement
        if (text != null ? !text.equals(that.text) : that.text != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the superclass hash and the same fields equals compares, so equal events hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (media != null ? Arrays.hashCode(media) : 0);
        result = 31 * result + (medias != null ? medias.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (mediaSent ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The superclass fields come first, then these five objects in exactly the order
        // writeExternal writes them. Reordering either method breaks reading stored events.
        super.readExternal(in);

        // serialization version, read but not used
        double version = (Double) in.readObject();
        media = (byte[]) in.readObject();
        medias = (String) in.readObject();
        text = (String) in.readObject();
        mediaSent = (Boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // Primitives are autoboxed and written as objects, which is why readExternal casts to
        // Double and Boolean.
        out.writeObject(smVersion);
        out.writeObject(media);
        out.writeObject(medias);
        out.writeObject(text);
        out.writeObject(mediaSent);
    }
}

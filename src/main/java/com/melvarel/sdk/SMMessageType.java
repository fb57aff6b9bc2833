package com.melvarel.sdk;

/**
 * How a message is displayed: as a dialog, a web page, an image, HTML, or a map of markers.
 */
public enum SMMessageType {
    Message(0),
    Url(1),
    Image(2),
    Html(3),
    Map(4);

    private final int value;

    SMMessageType(int value) {
        this.value = value;
    }

    /**
     * @return The type with the given value, or null for an unknown value.
     */
    static SMMessageType fromInteger(int value) {
        for (SMMessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}

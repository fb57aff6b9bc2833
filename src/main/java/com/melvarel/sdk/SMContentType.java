package com.melvarel.sdk;

/**
 * The kinds of in-app content, with the same values as the matching SMMessageType.
 */
public enum SMContentType {
    Url(1),
    Image(2),
    Html(3);

    private final int value;

    SMContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return The type with the given value, or null for an unknown value.
     */
    public static SMContentType fromInteger(int value) {
        for (SMContentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}

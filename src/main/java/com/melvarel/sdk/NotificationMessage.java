package com.melvarel.sdk;

import android.os.Bundle;

import androidx.work.Data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

/**
 * The message of a push: what the notification shows, and the message displayed when it is
 * tapped. It is built from the push payload, whose keys are the constants below, as WorkManager
 * Data or as the Bundle of the tap intent. An encrypted payload (NeedsDecryption "true") carries
 * its texts AES-encrypted with the IV under "iv"; they are decrypted with
 * SMManager.SECURITY_DECRYPTION_KEY.
 */
class NotificationMessage extends BaseMessage {

    static final long serialVersionUID = 1L;

    static final String ID = "id";
    static final String TITLE = "title";
    static final String BODY = "body";
    static final String TYPE = "type";
    static final String BUTTONS = "btn";
    static final String DATA = "data";
    static final String NOTIFICATION_TITLE = "notificationTitle";
    static final String NOTIFICATION_BODY = "notificationBody";
    static final String SOUND = "sound";
    static final String NOTIFICATION_BUTTONS = "notificationButtons";
    static final String MAIN_ACTION = "mainAction";
    static final String MEDIA_URL = "mediaUrl";
    static final String MEDIA_TYPE = "mediaType";
    static final String DISPLAY_TYPE = "displayType";
    static final String NEEDS_DECRYPTION = "NeedsDecryption";
    static final String IV = "iv";

    enum DisplayType {
        ShowDialog
    }

    SMMessageType type;
    public SMNotificationButton[] buttons;
    SMMapMarker[] markers;
    String notificationTitle;
    String notificationBody;
    String sound;
    SMNotificationButton[] notificationButtons;
    SMNotificationButton mainAction;
    String mediaUrl;
    String mediaType;
    DisplayType displayType;
    public boolean needsDecryption;

    NotificationMessage(Data data) {
        this(transformIntoBundle(data));
    }

    /**
     * A field that cannot be read or decrypted is logged and stops the parsing, leaving the
     * fields read so far.
     */
    NotificationMessage(Bundle bundle) {
        logicalType = LogicalType.push;
        id = bundle.getString(ID);
        needsDecryption = "true".equals(bundle.getString(NEEDS_DECRYPTION));
        mediaType = bundle.getString(MEDIA_TYPE);
        sound = bundle.getString(SOUND);

        Gson gson = new Gson();
        try {
            CryptographyHelper cryptographyHelper = null;
            if (needsDecryption) {
                cryptographyHelper = new CryptographyHelper();
                cryptographyHelper.aes256Init(SMManager.SECURITY_DECRYPTION_KEY, bundle.getString(IV));
            }

            String typeValue = bundle.getString(TYPE);
            if (typeValue != null && !typeValue.isEmpty()) {
                type = SMMessageType.fromInteger(Integer.parseInt(typeValue));
            }
            String displayTypeValue = bundle.getString(DISPLAY_TYPE);
            if (displayTypeValue != null && !displayTypeValue.isEmpty()) {
                displayType = DisplayType.valueOf(displayTypeValue);
            }

            title = read(bundle, TITLE, cryptographyHelper);
            body = read(bundle, BODY, cryptographyHelper);
            notificationTitle = read(bundle, NOTIFICATION_TITLE, cryptographyHelper);
            notificationBody = read(bundle, NOTIFICATION_BODY, cryptographyHelper);
            mediaUrl = read(bundle, MEDIA_URL, cryptographyHelper);
            buttons = gson.fromJson(read(bundle, BUTTONS, cryptographyHelper), SMNotificationButton[].class);
            notificationButtons = gson.fromJson(read(bundle, NOTIFICATION_BUTTONS, cryptographyHelper), SMNotificationButton[].class);
            mainAction = gson.fromJson(read(bundle, MAIN_ACTION, cryptographyHelper), SMNotificationButton.class);
            data = gson.fromJson(read(bundle, DATA, cryptographyHelper), new TypeToken<Hashtable<String, String>>() {
            }.getType());

            // As for in-app messages, the body of a map message holds its markers
            if (type == SMMessageType.Map && body != null && !body.isEmpty()) {
                markers = gson.fromJson(body, SMMapMarker[].class);
                body = "";
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the push payload", e);
        }
    }

    private String read(Bundle bundle, String key, CryptographyHelper cryptographyHelper) throws Exception {
        String value = bundle.getString(key);
        if (value == null || cryptographyHelper == null) {
            return value;
        }
        return cryptographyHelper.aes256Decrypt(value);
    }

    /**
     * Every value of the payload is put in the Bundle as a String.
     */
    static Bundle transformIntoBundle(Data data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return bundle;
    }
}

/*
 * Model of an in-app message that parses itself from JSON and writes and reads its own serialized
 * form. All its fields are read from an "sm" object, and each is set only when it is present and
 * not null. For type 4 the body is decoded as map markers and then cleared. Serialization writes a
 * version number first, and reading uses it to decide whether the markers, creation and expiration
 * values follow.
 */
package com.melvarel.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable
{
    static final long serialVersionUID = 1L;

    SMMessageType type;
    /**
     * Written as the first serialized value; readExternal compares the stored value with 3.4 to
     * decide whether the last three fields are present.
     */
    double smVersion = 3.4;
    SMNotificationButton[] buttons = null;
    long receptionDate = 0;

    SMMapMarker[] markers = null;

    long creation = 0;
    long expiration = 0;

    /**
     * Externalizable needs a public no-argument constructor, which creates the instance before
     * readExternal fills it.
     */
    public InternalInAppMessage()
    {
    }

    InternalInAppMessage(String message)
    {
        init(message);
        // Set after init, so the logical type is inAppMessage even when parsing failed.
        logicalType = LogicalType.inAppMessage;
    }

    private void init(String message)
    {
        Gson gson = new Gson();
        // Any exception, including a missing "sm" object, is logged; fields set before the failure
        // keep their values and the rest keep their defaults.
        try
        {
            JSONObject jObject  = new JSONObject(message);

            JSONObject smObject = jObject.getJSONObject("sm");

            if(!smObject.isNull("title"))
                title = smObject.getString("title");
            if(!smObject.isNull("body"))
            {
                body = smObject.getString("body");
                // For messages of type 4 the body holds the map markers
                if(!body.isEmpty() && !smObject.isNull("type") && smObject.getInt("type") == 4)
                {
                    // For example, a type 4 body holding a JSON array of two marker objects gives
                    // a markers array of two entries and an empty body.
                    markers = gson.fromJson(body, SMMapMarker[].class);
                    body = "";
                }
            }
            if(!smObject.isNull("id"))
                id = smObject.getString("id");
            if(!smObject.isNull("type"))
                type = SMMessageType.fromInteger(smObject.getInt("type"));
            if (!smObject.isNull("data"))
            {
                // data and btn come as strings that hold JSON and are decoded by Gson; an empty
                // string leaves the field unchanged.
                String dataJson = smObject.getString("data");
                if(!TextUtils.isEmpty(dataJson))
                {
                    Type typeForObj = new TypeToken<Hashtable<String, String>>()
                    {
                    }.getType();

                    data = gson.fromJson(dataJson, typeForObj);
                }
            }
            if(!smObject.isNull("btn"))
            {
                String buttonsJson = smObject.getString("btn");
                if(!TextUtils.isEmpty(buttonsJson))
                {
                    buttons = gson.fromJson(buttonsJson, SMNotificationButton[].class);
                }
            }

            if(!smObject.isNull("creation"))
                creation = smObject.getLong("creation");

            if(!smObject.isNull("expiration"))
                expiration = smObject.getLong("expiration");
        }
        catch (Exception e)
        {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads must follow writeExternal's order exactly, starting with the version.
        double version = (double) in.readObject();
        title = (String) in.readObject();
        body = (String) in.readObject();
        id = (String) in.readObject();
        type = (SMMessageType) in.readObject();
        receptionDate = (long) in.readObject();
        buttons = (SMNotificationButton[]) in.readObject();
        data = (Hashtable<String, String>)in.readObject();

        logicalType = (LogicalType)in.readObject();

        // Data written with a version below 3.4 ends after logicalType, so markers, creation and
        // expiration keep their defaults.
        if (version >= 3.4)
        {
            markers = (SMMapMarker[]) in.readObject();
            creation = (long)in.readObject();
            expiration = (long)in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Order here defines the stored format, and readExternal reads in the same order.
        out.writeObject(smVersion);
        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(id);
        out.writeObject(type);
        out.writeObject(receptionDate);
        out.writeObject(buttons);
        out.writeObject(data);
        out.writeObject(logicalType);
        out.writeObject(markers);
        out.writeObject(creation);
        out.writeObject(expiration);
    }
}

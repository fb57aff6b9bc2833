package com.melvarel.sdk;

import android.graphics.Bitmap;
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

/**
 * A {@link SMInAppContent} is content for an in app message.
 * It offers various properties that can be used as desired.
 */
public class SMInAppContent extends BaseMessage implements Externalizable {

	static final long serialVersionUID = 1L;

	/**
	 * See {@link SMInAppContent#getDisplayMode()}
	 */
	public enum DisplayMode {
		OnlyOnce,
		UntilReplaced
	}

	// VARIABLES
	/**
	 * Version of the serialized format.
	 * Sent when serializing and read when deserializing.
	 */
	private double smVersion = 3.4;

	/**
	 * The category of the message which is defined from the campaign.
	 */
	String category = "";

	/**
	 * the extra links associated with the message which can be defined from the campaign.
	 */
	SMLink[] links = null;

	/**
	 * creation date of the in-app message
	 */
	long creation;

	/**
	 * expiration date of the in-app message
	 */
	long expiration;

	/**
	 * The display mode of the message which is defined from the campaign.
	 */
	DisplayMode displayMode;

	/**
	 * The type of the message which is defined from the campaign.
	 */
	SMContentType type;

	/**
	 * Defines if the in-app message has been seen or not.
	 */
	boolean seen = false;

	/**
	 * Defines if the in-app message has been seen for the first time in the current session.
	 */
	boolean firstSeenInCurrentSession = false;

	/**
	 * Used to know if the content associated with the received in-app message has been or need to be downloaded directly at reception
	 */
	boolean toBeDownloaded = false;

	/**
	 * image of the in-app message that can be used as desired
	 */
	transient Bitmap image = null;

	/**
	 * Parses a JSON object whose "sm" object holds the message fields.
	 *
	 * @param json The JSON object as a string
	 */
	public SMInAppContent(String json) {
		// Only the "sm" object is read. Absent fields keep their defaults. A parse error is logged
		// and leaves the object partly filled. logicalType is set only after every field parsed.
		Gson gson = new Gson();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("sm")) {
				JSONObject content = jsonObject.getJSONObject("sm");
				if (!content.isNull("title")) {
					this.title = content.getString("title");
				}
				if (!content.isNull("body")) {
					this.body = content.getString("body");
				}
				if (!content.isNull("id")) {
					this.id = content.getString("id");
				}
				if (!content.isNull("type")) {
					this.type = SMContentType.fromInteger(content.getInt("type"));
				}
				if (!content.isNull("category")) {
					this.category = content.getString("category");
				}
				if (!content.isNull("creation")) {
					this.creation = content.getLong("creation");
				}
				if (!content.isNull("expiration")) {
					this.expiration = content.getLong("expiration");
				}
				if (!content.isNull("display-mode")) {
					int mode = content.getInt("display-mode");
					// 0 means OnlyOnce. Any other value means UntilReplaced.
					if (mode != 0) {
						this.displayMode = DisplayMode.UntilReplaced;
					} else {
						this.displayMode = DisplayMode.OnlyOnce;
					}
				}
				if (!content.isNull("data")) {
					// "data" and "lnks" hold JSON as string values and are parsed a second time
					// with Gson. An empty string leaves the field unset.
					String dataJSONString = content.getString("data");
					if (!TextUtils.isEmpty(dataJSONString)) {
						Type convertedType = new TypeToken<Hashtable<String, String>>() {
						}.getType();
						this.data = gson.fromJson(dataJSONString, convertedType);
					}
				}
				if (!content.isNull("lnks")) {
					String linksJSONString = content.getString("lnks");
					if (!TextUtils.isEmpty(linksJSONString)) {
						this.links = gson.fromJson(linksJSONString, SMLink[].class);
					}
				}
				if (!content.isNull("download")) {
					// Only the value 1 turns downloading on.
					this.toBeDownloaded = content.getInt("download") == 1;
				}
				this.logicalType = LogicalType.inAppContent;
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", e.getMessage(), e);
		}
	}

	/**
	 * An empty-argument constructor as required by Externalizable.
	 */
	public SMInAppContent() {
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public SMLink[] getLinks() {
		return links;
	}

	public SMContentType getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public long getCreationDate() {
		return creation;
	}

	public long getExpirationDate() {
		return expiration;
	}

	public boolean hasBeenSeen() {
		return seen;
	}

	public boolean hasBeenFirstSeenInCurrentSession() {
		return this.firstSeenInCurrentSession;
	}

	public Bitmap getImage() {
		return image;
	}

	BitmapHelper getBitmapHelper() {
		return new BitmapHelper();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		// Two contents are equal when their ids match. All other fields are ignored, and hashCode
		// follows the same rule.
		SMInAppContent that = (SMInAppContent) o;

		//noinspection RedundantIfStatement
		if (!id.equals(that.id)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal writes. The leading version number decides which
		// trailing fields exist.
		double version = (double) in.readObject();
		title = (String) in.readObject();
		body = (String) in.readObject();
		id = (String) in.readObject();
		type = (SMContentType) in.readObject();
		category = (String) in.readObject();
		creation = (long) in.readObject();
		expiration = (long) in.readObject();
		logicalType = (LogicalType) in.readObject();
		displayMode = (DisplayMode) in.readObject();
		seen = (boolean) in.readObject();
		data = (Hashtable<String, String>) in.readObject();
		links = (SMLink[]) in.readObject();

		// Data written before version 1.5 ends after links, so toBeDownloaded stays false and no
		// image is set.
		if (version >= 1.5) {
			toBeDownloaded = (boolean) in.readObject();

			// the image is always written last, as null when there is none
			byte[] imageBytes = (byte[]) in.readObject();
			this.image = this.getBitmapHelper().getBitmapFromByteArray(imageBytes);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(smVersion);
		out.writeObject(title);
		out.writeObject(body);
		out.writeObject(id);
		out.writeObject(type);
		out.writeObject(category);
		out.writeObject(creation);
		out.writeObject(expiration);
		out.writeObject(logicalType);
		out.writeObject(displayMode);
		out.writeObject(seen);
		out.writeObject(data);
		out.writeObject(links);
		out.writeObject(toBeDownloaded);
		// image is transient, so it is written here by hand as bytes, last, null when there is none.
		out.writeObject(this.getBitmapHelper().getByteArrayFromBitmap(image));
	}


}

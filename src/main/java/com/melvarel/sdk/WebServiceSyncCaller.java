/*
 * Runs one blocking HTTP request against the web service and reports the outcome to a callback.
 * executeCall signs the full URL with a JSON web token and sends either a JSON string body or a
 * multipart JPEG upload. It reads the whole response into a CallReturn, and any exception it
 * catches is stored in that object instead of being thrown. afterExecute uses that CallReturn to
 * build a log message from the response code. It calls onError when an exception was recorded and
 * onSuccess otherwise. The user agent is kept in a static field on SMManager and fetched only
 * while it is unset.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

class WebServiceSyncCaller {
    /**
     * May be null; afterExecute checks before each call.
     */
    private final SMCallback callback;
    String endPoint;

    URL getURL(String url) throws IOException {
        return new URL(url);
    }

    BufferedOutputStream getBufferedOutputStream(OutputStream out) {
        return new BufferedOutputStream(out);
    }

    DataOutputStream getDataOutputStream(OutputStream stream) {
        return new DataOutputStream(stream);
    }

    JSONObject getJSONObject(String message) throws Exception {
        return new JSONObject(message);
    }

    CryptographyHelper getCryptographyHelper() {
        return new CryptographyHelper();
    }

    WebServiceSyncCaller(String endPoint, SMCallback callback) {
        this.callback = callback;
        this.endPoint = endPoint;
    }

    void setUserAgent(Context ctx) {
        // A failed lookup leaves an empty string, which triggers another attempt on the next call;
        // below version 18 the field is not filled here.
        if ((SMManager.userAgent == null || SMManager.userAgent.isEmpty()) && DeviceManager.getAndroidVersion() >= 18) {
            try {
                SMManager.userAgent = WebSettings.getDefaultUserAgent(ctx);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occured while trying to retrieve the user agent", e);
                SMManager.userAgent = "";
            }
        }
    }

    /**
     * params holds, in order, the HTTP method, the body (String or byte[]), a description, the
     * suffix, the device segment and a Context, for example ("GET", "", "Get content", "", "/abc",
     * ctx).
     */
    protected CallReturn executeCall(Object... params) {
        CallReturn webserviceData = new CallReturn();
        String webserviceHttpTypeCall = (String) params[0];
        Object webserviceParameters = params[1];
        String webserviceDescription = (String) params[2];
        String suffix = (String) params[3];
        String deviceSegment = (String) params[4];
        // The token signs the same URL that getHttpURLConnection opens, along with the method, so
        // the two URL expressions must stay identical. It is computed outside the try, so an
        // exception here is thrown rather than stored.
        String jsonWebToken = getCryptographyHelper().getJsonWebToken(SMManager.SECURITY_PRIVATE_KEY, SMManager.SECURITY_PUBLIC_KEY, SMManager.WEB_SERVICE_URL + this.endPoint + deviceSegment + suffix, webserviceHttpTypeCall);
        HttpURLConnection conn = null;
        try {
            setUserAgent((Context)params[5]);
            conn = getHttpURLConnection(suffix, deviceSegment);
            // Output is enabled only for POST; the GET calls pass an empty string, so no body is
            // written.
            conn.setDoOutput(webserviceHttpTypeCall.equals("POST"));
            conn.setRequestMethod(webserviceHttpTypeCall);
            //add request header
            conn.setRequestProperty("x-melvarel-sdk-version", SMManager.VERSION_LIB);
            conn.setRequestProperty("Authorization", "bearer " + jsonWebToken);
            conn.setRequestProperty("User-Agent", SMManager.userAgent);

            // we don't use caches for our calls
            conn.setUseCaches(false);
            if (webserviceParameters instanceof String) {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                String jsonBody = (String) webserviceParameters;
                // An empty body writes nothing but still sets the JSON Content-Type. Otherwise the
                // length is fixed to the UTF-8 byte count, for example "{}" gives 2.
                if (!TextUtils.isEmpty(jsonBody)) {
                    byte[] bodyBytes = jsonBody.getBytes("UTF-8");
                    conn.setFixedLengthStreamingMode(bodyBytes.length);
                    OutputStream os = getBufferedOutputStream(conn.getOutputStream());
                    os.write(bodyBytes);
                    os.flush();
                    os.close();
                }
            } else if (webserviceParameters instanceof byte[]) {
                // A chunk length of 0 tells HttpURLConnection to use its default chunk size.
                conn.setChunkedStreamingMode(0);
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The body lines below prefix the declared boundary with "--" as multipart
                // requires, and the closing line also appends "--".
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=-V2ymHxYz9876-");
                conn.setRequestProperty("uploaded_file", "UploadedFile.jpg");
                byte[] data = (byte[]) webserviceParameters;
                if (data != null) {
                    DataOutputStream dos = this.getDataOutputStream(getBufferedOutputStream(conn.getOutputStream()));
                    dos.writeBytes("---V2ymHxYz9876-\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"UploadedFile.jpg\"\r\n");
                    dos.writeBytes("Content-type: image/jpeg\r\n");
                    dos.writeBytes("\r\n");
                    dos.write(data, 0, data.length);
                    dos.writeBytes("\r\n");
                    dos.writeBytes("---V2ymHxYz9876---\r\n");
                    dos.flush();
                    dos.close();
                }
            }
            // Read what we have
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine drops line terminators, so a multi-line response is joined without
            // newlines.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            webserviceData.message = response.toString();
        } catch (Exception e) {
            // For error statuses, getInputStream throws, so a 4xx or 5xx response lands here with
            // message still null.
            webserviceData.exception = e;
        } finally {
            // Runs after success or failure. If getResponseCode itself throws, responseCode keeps
            // the value CallReturn starts with.
            webserviceData.origin = webserviceDescription;
            if (conn != null) {
                try {
                    webserviceData.responseCode = conn.getResponseCode();
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Could not retrieve response code", e);
                }
                try {
                    // closing our connection
                    conn.disconnect();
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Error while disconnecting", e);
                }
            }
        }
        return webserviceData;
    }

    HttpURLConnection getHttpURLConnection(String suffix, String deviceSegment) throws IOException {
        // The URL joins the base URL, endpoint, device segment and suffix in that order; endpoint
        // "E", segment "/abc" and suffix "/id/7" give base + "E/abc/id/7". The connection is
        // wrapped for Firebase Performance monitoring.
        return (HttpURLConnection) FirebasePerfUrlConnection.instrument(getURL(SMManager.WEB_SERVICE_URL + this.endPoint + deviceSegment + suffix).openConnection());
    }

    protected void afterExecute(CallReturn webserviceData) {
        String successData = "";
        String message = "";
        // The "Data received" prefix appears only for a non-empty body with a code below 400. The
        // body is shown unless this is the security key call.
        if (webserviceData.message != null && !webserviceData.message.equals("") && webserviceData.responseCode < 400) {
            message = "Data received";
            if (webserviceData.origin != null && !webserviceData.origin.equals("Get security key")) {
                message = message + " (" + webserviceData.message + ")";
            }
            message = message + "\n";
        }

        // Codes 200 and 201, and any unlisted code such as 302, pass the body on as success data.
        // The listed codes 204, 400, 401, 404, 406 and 500 leave it empty.
        switch (webserviceData.responseCode) {
            case 200: {
                successData = webserviceData.message;
            }
            break;
            case 201:
                message += "Event inserted";
                successData = webserviceData.message;
                break;
            default: {
                switch (webserviceData.responseCode) {
                    case 204:
                        message += "No content";
                        break;
                    case 400:
                    case 404:
                        message += getDescription(webserviceData.message);
                        break;
                    case 401:
                        message += "Security problem";
                        break;
                    case 406:
                        message += "Wrong API version";
                        break;
                    case 500: {
                        if (!TextUtils.isEmpty(webserviceData.message)) {
                            message += getDescription(webserviceData.message);
                        } else {
                            message += "Internal error";
                        }
                     }
                        break;
                    default:
                        message += webserviceData.message;
                        successData = webserviceData.message;
                        break;
                }
            }
        }

        // The outcome depends only on whether an exception was stored, not on the code: a 204
        // gives onSuccess(""), while a 404 throws in executeCall and gives onError(404,
        // exception).
        if (webserviceData.exception != null) {
            SMLog.e("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", webserviceData.origin, webserviceData.responseCode, message), webserviceData.exception);
            if (callback != null) {
                callback.onError(webserviceData.responseCode, webserviceData.exception);
            }
        } else {
            SMLog.d("SM_SDK", String.format("%s: %s", webserviceData.origin, message));
            if (callback != null) {
                callback.onSuccess(successData);
            }
        }
    }

    /**
     * Returns the "description" field of a JSON body, or an empty string for a null or empty body,
     * a missing field or a parse error.
     */
    String getDescription(String response) {
        String description = "";
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject obj = getJSONObject(response);
                if (obj.has("description")) {
                    description = obj.getString("description");
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error parsing JSON", e);
            }
        }
        return description;
    }

}

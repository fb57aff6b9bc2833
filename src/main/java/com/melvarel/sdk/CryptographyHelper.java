/*
 * Decrypts server strings with AES and signs short-lived JSON Web Tokens. aes256Init must run
 * first: it derives a 256-bit key from the SHA-256 hash of the key string, decodes the Base64 IV
 * and keeps a CBC decrypting cipher. aes256Decrypt then uses that cipher on Base64 input.
 * getJsonWebToken builds an HS256 token whose claims bind the SDK version, audience, URL and
 * method within a three-minute window.
 */
package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptographyHelper
{
    /**
     * Null until aes256Init succeeds, and reset to null when aes256Init is given an empty or null
     * key or IV.
     */
    private Cipher cipher;

    long getCurrentTimeInMillis()
    {
        return System.currentTimeMillis();
    }

    byte[] getSha256Hash(String password) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A SHA-256 digest is 32 bytes, which makes the AES key 256 bits whatever the length of
        // the input string.
        return digest.digest(password.getBytes("US-ASCII"));
    }

    void aes256Init(String privateKey, String iv) throws Exception
    {
        if (privateKey != null &&
                !privateKey.isEmpty() &&
                iv != null &&
                !iv.isEmpty())
        {
            SecretKeySpec secret = new SecretKeySpec(getSha256Hash(privateKey), "AES");
            AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // doFinal returns the cipher to this initialized state, so the same key and IV serve
            // each later decrypt call.
            cipher.init(Cipher.DECRYPT_MODE, secret, ivParameterSpec);

            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        }
        else
        {
            cipher = null;

            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
    }

    String aes256Decrypt(String hash) throws Exception
    {
        if (cipher != null)
        {
            byte[] data = Base64.decode(hash, Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(data);

            SMLog.i("SM_SDK", "AES decryption successful!");

            return new String(decrypted, "UTF-8");
        }

        SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
        // Without a cipher the input comes back unchanged, so callers get the raw string rather
        // than an error.
        return hash;
    }

    String getJsonWebToken(String privateKey, String audience, String url, String method)
    {
        // Milliseconds are divided down to seconds because JWT time claims are counted in seconds.
        int now = (int) (getCurrentTimeInMillis()/1000); // Now, in seconds.
        // Example: now = 1000 gives nbf and iat of 940 and exp of 1120, which accepts a minute of
        // clock skew back and two minutes forward.
        int nowMinusOneMinute = now - 60; // 1 minute ago
        int nowPlusTwoMinutes = now + 120; // In 2 minutes
        String jwt = "";

        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(privateKey.getBytes("UTF-8"), "HmacSHA256");
            GsonBuilder builder = new GsonBuilder();
            builder.enableComplexMapKeySerialization();
            Gson gson = builder.create();

            HashMap<String, Object> header = new HashMap<>();
            HashMap<String, Object> payload = new HashMap<>();

            header.put("alg", "HS256");

            payload.put("iss", getSdkVersion());
            payload.put("aud", audience);
            payload.put("nbf", nowMinusOneMinute);
            payload.put("iat", nowMinusOneMinute);
            payload.put("exp", nowPlusTwoMinutes);
            payload.put("url", url);
            payload.put("method", method);

            String headerString = gson.toJson(header);
            String payloadString = gson.toJson(payload);

            // JWT segments use unpadded URL-safe Base64 on one line, hence these flags.
            String headerEncoded = Base64.encodeToString(headerString.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
            String payloadEncoded = Base64.encodeToString(payloadString.getBytes("UTF-8"), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);

            String headerPayload = headerEncoded + "." + payloadEncoded;

            // Signature
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);
            // The signature covers the encoded header and payload joined by a dot, exactly as they
            // are sent.
            byte[] byteArray = mac.doFinal(headerPayload.getBytes("UTF-8"));
            String signatureEncoded = Base64.encodeToString(byteArray, Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);

            jwt = headerPayload + "." + signatureEncoded;
        }
        catch (Exception e)
        {
            // On any failure the token stays the empty string set above.
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
        }

        return jwt;
    }

    String getSdkVersion()
    {
        return SMManager.VERSION_LIB;
    }
}

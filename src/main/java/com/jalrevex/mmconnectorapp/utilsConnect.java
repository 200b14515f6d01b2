package com.jalrevex.mmconnectorapp;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class utilsConnect {


    /**
     * secret must be Base64 text. The HMAC-SHA256 digest is 32 bytes, so the result is 44 Base64
     * characters, and Base64.DEFAULT ends it with a newline.
     */
    public static String encode(String secret, String dataString) throws Exception {

        // create instance and initiate with HMAC SHA-256 algorithm
        Mac mac = Mac.getInstance("HmacSHA256");

        // decode the Base64 secret key coming in as parameter into a bytes array
        byte[] secretBytesArray = Base64.decode(secret, Base64.DEFAULT);
        // Initialise Mac object
        // In input arg a secret key specifications for a SecretKey
        // built from the decoded secret bytes, using HmacSHA256
        mac.init(new SecretKeySpec(secretBytesArray, "HmacSHA256"));

        // Compute the mac of the UTF-8 data and get the result in an array of bytes
        byte[] digest = mac.doFinal(dataString.getBytes("UTF-8"));

        // Encode to string
        return Base64.encodeToString(digest, Base64.DEFAULT);
    }

}

package com.calbera.AndroidNotificationService;

import android.util.Base64;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DismissRequestThread extends Thread {
    String hangupToken;

    DismissRequestThread(String token) {
        this.hangupToken = token;
    }

    // The hangup token is a Base64-encoded https address that is requested to report the dismissed call.
    @Override
    public void run() {
        String urlAddress;
        try {
            byte[] decodedBytes = Base64.decode(this.hangupToken, Base64.DEFAULT);
            urlAddress = new String(decodedBytes, "UTF-8");
        } catch (Exception e) {
            // A missing or malformed token sends nothing.
            return;
        }
        // Only https addresses are requested, which also matches the HttpsURLConnection cast
        // below.
        if (!urlAddress.startsWith("https://")) {
            return;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and the outer catch turns
            // that into a silent return.
            URI.create(urlAddress);
            try {
                URL url = new URL(urlAddress);
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    // Reading the response code waits for the server's reply. The response body is
                    // not read.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.d("Pointr_notif_service", "https connection failed: " + e);
                }
            } catch (MalformedURLException e) {
            }
        } catch (IllegalArgumentException e) {
        }
    }
}

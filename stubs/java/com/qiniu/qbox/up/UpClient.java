// Stand-in for the cloud storage SDK's upload client: sends the whole file in one HTTP PUT of its
// raw bytes to http://api.uploads.example/files/upload/<bucket>/<key>, with the upload token in the
// Authorization header, and returns the server's answer {"key":..,"hash":..}. The key and hash are
// also handed to the callback when one is given.
package com.qiniu.qbox.up;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpClient {
    private static final String UPLOAD_URL = "http://api.uploads.example/files/upload/";

    public interface Callback {
        void onComplete(String key, String hash);
    }

    public static PutFileRet resumablePutFile(UpService service, String bucket, String key,
            String localFile, Callback callback) throws IOException, JSONException {
        File file = new File(localFile);
        HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL + bucket + "/" + key)
                .openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // One request for the whole file, whereas the real resumable put sends it in blocks.
        conn.setFixedLengthStreamingMode(file.length());
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Authorization", "UpToken " + service.tokenClient.getUpToken());

        byte[] buf = new byte[8192];
        int n;
        InputStream in = new FileInputStream(file);
        OutputStream out = conn.getOutputStream();
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();

        InputStream respIn = conn.getInputStream();
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        while ((n = respIn.read(buf)) != -1) {
            resp.write(buf, 0, n);
        }
        respIn.close();
        conn.disconnect();

        String response = resp.toString("UTF-8");
        if (callback != null) {
            JSONObject ret = new JSONObject(response);
            callback.onComplete(ret.getString("key"), ret.getString("hash"));
        }
        return new PutFileRet(response);
    }
}

// Stand-in for the cloud storage SDK's upload-token holder: keeps the token the app got from
// GET /files/tokens; UpClient sends it with each upload.
package com.qiniu.qbox.auth;

public class UpTokenClient {
    private final String upToken;

    public UpTokenClient(String upToken) {
        this.upToken = upToken;
    }

    public String getUpToken() {
        return upToken;
    }
}

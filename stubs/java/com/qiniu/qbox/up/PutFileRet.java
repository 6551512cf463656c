// Stand-in for the cloud storage SDK's upload result: the server's response body
// ({"key":..,"hash":..}).
package com.qiniu.qbox.up;

public class PutFileRet {
    private final String response;

    PutFileRet(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}

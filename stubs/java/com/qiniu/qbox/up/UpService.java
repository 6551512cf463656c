// Stand-in for the cloud storage SDK's upload service: binds an upload token to the uploads made
// through it.
package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.UpTokenClient;

public class UpService {
    final UpTokenClient tokenClient;

    public UpService(UpTokenClient tokenClient) {
        this.tokenClient = tokenClient;
    }
}

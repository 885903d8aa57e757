// Stand-in for the Kalle HTTP library's JsonBody (com.yanzhenjie.kalle.JsonBody): a UTF-8 JSON request body.
package com.yanzhenjie.kalle;

import java.nio.charset.Charset;

public class JsonBody {

    private final String mBody;

    public JsonBody(String body) {
        mBody = body;
    }

    public String contentType() {
        return "application/json; charset=utf-8";
    }

    public byte[] bytes() {
        return mBody == null ? new byte[0] : mBody.getBytes(Charset.forName("UTF-8"));
    }
}

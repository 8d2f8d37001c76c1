// Replacement for xUtils3's HttpException: an HTTP error status (non-2xx) with its code.
package org.xutils.ex;

import java.io.IOException;

public class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "HttpException(code=" + code + "): " + getMessage();
    }
}

// Stand-in for Tencent MTA's MtaSDkException (the analytics service can't be had).
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}

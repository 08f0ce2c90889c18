/*
 * Stand-in for the SLS Android producer library: a producer that cannot be set up.
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}

package com.sytalia.http;

import com.sytalia.constants.StatusCode;

/**
 * Why a request got no usable answer.
 */
public class AdError extends Exception {
    public final StatusCode statusCode;

    public AdError(StatusCode statusCode, Throwable cause) {
        super(statusCode.toString(), cause);
        this.statusCode = statusCode;
    }
}

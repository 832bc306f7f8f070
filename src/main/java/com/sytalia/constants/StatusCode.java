package com.sytalia.constants;

/**
 * Load and present results, with the code that listeners receive.
 */
public enum StatusCode {
    PRELOAD_FINISHED(0),
    PRELOAD_PAYLOAD_SUCCESS(1),
    PRELOAD_BATE_TEST(2),
    PRELOAD_NO_AD(1001),
    REQUEST_ERROR(1002),
    REQUEST_PARAMS_ERROR(1003),
    NETWORK_ERROR(1004),
    CONTEXT_UNINITIALIZED(1005),
    REQUIRE_STORAGE_PERMISSION(1006),
    AD_MATERIALS_ERROR(1007),
    PRESENT_ERROR_NOT_PRELOADED(2001),
    VIDEO_DID_FAILE_PLAYING_ERROR(2002),
    UNKNOWN(9999);

    public final int code;

    StatusCode(int code) {
        this.code = code;
    }

    /**
     * Whether a load with this result has an ad to show.
     */
    public boolean isSuccess() {
        return code < 1000;
    }
}

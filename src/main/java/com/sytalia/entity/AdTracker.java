package com.sytalia.entity;

/**
 * One ad request of a unit and the response it got. Status: 16 requesting, 17 material ok,
 * 19 replaced, 20 prepared, 21 shown.
 */
public class AdTracker {
    private final String unitId;
    private final AdType type;
    private volatile int status;
    private volatile AdResponse response;

    public AdTracker(String unitId, AdType type) {
        this.unitId = unitId;
        this.type = type;
    }

    /**
     * The unit id of a placement's ad is the placement id itself.
     */
    public static String toUnitId(String placementId) {
        return placementId;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public AdResponse getResponse() {
        return response;
    }

    public void setResponse(AdResponse response) {
        this.response = response;
    }
}

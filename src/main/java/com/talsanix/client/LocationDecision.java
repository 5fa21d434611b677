package com.talsanix.client;

/**
 * The decisions are plain ints, IGNORE 1 and REPORT 2. The private constructor prevents instances.
 */
public final class LocationDecision {
    /** Represents a location that is accurate, in timeframe to trigger a call to server */
    public final static int REPORT = 2;
    /** Represents a location that should be thrown away */
    public final static int IGNORE = 1;

    private static final int[] VALUES = {IGNORE, REPORT};

    private LocationDecision(String name, int ordinal) {
    }

    /**
     * Returns a copy, so callers cannot alter VALUES.
     */
    private static int[] values() {
        return VALUES.clone();
    }
}

package io.miviVia.networking.location;

/**
 * The location found for one IP address. Only valid results carry a location.
 */
public final class IPResult {
    public float latitude;
    public float longitude;
    /**
     * Meters above sea level. The IP2Location DB5 file has no elevation column, so this stays 0.
     */
    public long elevation;

    private final boolean valid;

    /**
     * Only code in this package can create results; an invalid result keeps latitude, longitude
     * and elevation at 0.
     */
    IPResult(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return valid ? latitude + "," + longitude + "," + elevation : "invalid";
    }
}

package io.miviVia;

import io.miviVia.common.GeoLocation;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;

import java.io.File;
import java.util.List;

/**
 * What the hosting application and operating system provide to MiviVia. Passed to
 * MiviVia.getInstance(OSAdapter); the static MiviVia helpers delegate to it.
 */
public interface OSAdapter {
    File getUserHome();

    String getCoreURL();

    SoftwareDistribution getSoftwareDistribution();

    void exit();

    List<EndpointFeature> getEndpointFeatures();

    void mandatorySoftwareUpdateRequired();

    int getBasePort();

    String getApplicationType();

    boolean isIncompatible(String secondApplicationType);

    void reValidateEmail(List<String> oldEmailAddresses);

    EndpointType getEndpointType();

    String getDefaultDeviceDescription();

    DeviceType getDeviceType();

    /**
     * A subscription is required unless the application says otherwise.
     */
    default boolean isSubscriptionRequired() {
        return true;
    }

    /**
     * No free trial unless the application enables one.
     */
    default boolean isFreeTrialEnabled() {
        return false;
    }

    /**
     * Returns the system clock unless an adapter overrides it. The boxed Long lets an override
     * return any source of time.
     */
    default Long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    default boolean enableSyntacticAgent() {
        return false;
    }

    /**
     * @return GeoLocation or null if unsupported
     */
    default GeoLocation getGeoLocation() {
        return null;
    }

    /**
     * @return space available to the JVM on the volume where the home directory resides
     */
    default long getFreeDiskSpace() {
        // Measured on the volume of getUserHome(), so a null home makes this throw
        // NullPointerException. Usable space is the share this JVM may write, which can be less
        // than the volume's free space.
        return getUserHome().getUsableSpace();
    }
}

/*
 * Names capabilities that a subscription can enable for its members.
 */
package io.miviVia.subscription;

public enum SubscriptionFeature {
    twoFactorAuthentication,
    prohibitCopyToLocal,
    generateSensorReports,
    administrator,
    basicThreatDetection,
    fullThreatDetection
}

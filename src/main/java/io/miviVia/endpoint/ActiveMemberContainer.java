package io.miviVia.endpoint;

/**
 * The most recently active member of a federation and the time (millis) of its last activity.
 */
final class ActiveMemberContainer {
    Endpoint endpoint;
    long time;

    /**
     * Leaves endpoint null and time 0 until both fields are assigned.
     */
    ActiveMemberContainer() {}

    ActiveMemberContainer(Endpoint endpoint, long time) {
        this.endpoint = endpoint;
        this.time = time;
    }
}

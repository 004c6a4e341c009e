package io.miviVia.hyperSpace.gui.sentinel;

/**
 * Listener interface for receiving notifications when electronic counter-measures change.
 */
public interface SentinelAgentChangeListener {

    /**
     * Called when the electronic counter-measures have changed.
     */
    void electronicCounterMeasuresChanged();
}

/*
 * Checks when a LifeCyclePolicy counts as persistent and that its JSON form round-trips.
 */
package io.miviVia.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.json.JSONObject;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LifeCyclePolicyTest {
    @Test
    void onlyAPolicyWithADeathToWaitForIsMortal() {
        assertTrue(LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY.isPersistent());
        assertTrue(new LifeCyclePolicy().setEnableRelativeDeath(false).isPersistent());
        // With relative death off, a death of 0 leaves the policy persistent and only 1 or more
        // makes it mortal.
        assertTrue(new LifeCyclePolicy().setEnableRelativeDeath(false).setDeath(0).isPersistent());
        assertFalse(new LifeCyclePolicy().setEnableRelativeDeath(false).setDeath(1).isPersistent());
        // With relative death left on, even a death of 0 makes the policy mortal.
        assertFalse(new LifeCyclePolicy().setDeath(0).isPersistent());
    }

    @Test
    void jsonHoldsOnlyWhatDiffersFromTheDefault() {
        // Only fields that differ from the default are written, so the default prints as an empty
        // object.
        assertEquals("{}", LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY.toJSON().toString(0));

        LifeCyclePolicy policy = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(5)).setEnableRelativeDeath(false);
        // Printing and reparsing builds the copy from text alone, so equality shows both changed
        // fields survive.
        LifeCyclePolicy copy = LifeCyclePolicy.fromJSON(new JSONObject(policy.toJSON().toString(0)));

        assertEquals(policy, copy);
        assertEquals(TimeUnit.DAYS.toMillis(5), copy.getDeath());
        assertFalse(copy.isEnableRelativeDeath());
    }
}

/*
 * Adapts nbvcxz's SequenceMatch to this package's Match type. The constructor builds the nbvcxz
 * match from the token, configuration and index range, and every accessor returns that wrapped
 * object's answer unchanged.
 */
package io.miviVia.security.password.matcher;

import io.miviVia.security.password.utils.Configuration;

/**
 * Sequence match scored by nbvcxz's own SequenceMatch.
 */
public final class SequenceMatch implements Match {
    private final me.gosimple.nbvcxz.matching.match.SequenceMatch match;

    public SequenceMatch(String token, Configuration configuration, int startIndex, int endIndex) {
        this.match = new me.gosimple.nbvcxz.matching.match.SequenceMatch(token, configuration, startIndex, endIndex);
    }

    @Override
    public String getToken() {
        return match.getToken();
    }

    @Override
    public double calculateEntropy() {
        // Entropy comes from nbvcxz's own sequence scoring, so it agrees with sequence matches
        // that nbvcxz finds itself.
        return match.calculateEntropy();
    }

    @Override
    public double getAverageEntropy() {
        return match.getAverageEntropy();
    }

    @Override
    public int getStartIndex() {
        return match.getStartIndex();
    }

    @Override
    public int getEndIndex() {
        return match.getEndIndex();
    }

    @Override
    public int getLength() {
        return match.getLength();
    }

    @Override
    public String getDetails() {
        return match.getDetails();
    }
}

package io.miviVia.security.password.utils;

import java.util.ArrayList;

/**
 * nbvcxz configuration whose dictionary list belongs to this instance, so dictionaries can be added
 * after it is built.
 */
public class Configuration extends me.gosimple.nbvcxz.resources.Configuration {

    /**
     * Package-private, so instances come only from ConfigurationBuilder.
     */
    Configuration(me.gosimple.nbvcxz.resources.Configuration base) {
        // The builder hands out its shared default dictionary list; copy it before any addition.
        super(base.getPasswordMatchers(), base.getGuessTypes(), new ArrayList<>(base.getDictionaries()),
                base.getAdjacencyGraphs(), base.getLeetTable(), base.getYearPattern(), base.getMinimumEntropy(),
                base.getMaxLength(), base.getLocale(), base.isDistanceCalc(), base.getCombinationAlgorithmTimeout());
    }

    /**
     * Adds to this instance's own list only, because the constructor copied the builder's list.
     */
    public void addDictionary(Dictionary dictionary) {
        getDictionaries().add(dictionary);
    }
}

/*
 * Holds a word-matching policy (a list of words, a matcher type and an enforcement action) and
 * converts it to and from a JSONObject. toJSON and fromJSON use the same three keys, so a policy
 * written by one reads back through the other.
 */
package io.miviVia.policy;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;

public final class WordPolicy {

    private static final String WORDS_TO_MATCH = "a";
    private static final String WORD_MATCHER_TYPE = "b";
    private static final String ENFORCEMENT_ACTION = "c";

    @Field(key = WORDS_TO_MATCH, description = "Words to match")
    public ArrayList<String> wordsToMatch;
    @Field(key = WORD_MATCHER_TYPE, description = "Word matcher type", example = "unknown")
    public WordMatcherType wordMatcherType;
    @Field(key = ENFORCEMENT_ACTION, description = "Enforcement action", example = "unknown")
    public EnforcementAction enforcementAction;

    /**
     * Used only by fromJSON; a field whose key is absent from the JSON stays null.
     */
    private WordPolicy() {
    }

    public WordPolicy(ArrayList<String> wordsToMatch, WordMatcherType wordMatcherType, EnforcementAction enforcementAction) {
        this.wordsToMatch = wordsToMatch;
        this.wordMatcherType = wordMatcherType;
        this.enforcementAction = enforcementAction;
    }

    public WordPolicyEnforcementResult enforcePolicy(String inputText) {
        // TODO: NOT IMPLEMENTED
        return null;
    }


    /**
     * Words go out as a JSONArray in list order and each enum goes out by name(), so all three
     * fields must be non-null here. For example, words ["x","y"] with both enums unknown gives
     * {"a":["x","y"],"b":"unknown","c":"unknown"}.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        wordsToMatch.forEach(array::put);
        result.put(WORDS_TO_MATCH, array);
        result.put(WORD_MATCHER_TYPE, wordMatcherType.name());
        result.put(ENFORCEMENT_ACTION, enforcementAction.name());
        return result;
    }

    public static WordPolicy fromJSON(JSONObject json) {
        WordPolicy result = new WordPolicy();
        // Keys other than the three known ones match no case and are ignored.
        json.keySet().forEach(key -> {
            switch (key) {
                case WORDS_TO_MATCH -> {
                    JSONArray array = json.getJSONArray(key);
                    if (result.wordsToMatch == null) {
                        result.wordsToMatch = new ArrayList<>();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        result.wordsToMatch.add(array.getString(i));
                    }
                }
                case WORD_MATCHER_TYPE -> {
                    // valueOf throws on a name that matches no constant, so a value such as
                    // "bogus" becomes unknown instead of failing the whole parse.
                    try {
                        result.wordMatcherType = WordMatcherType.valueOf(json.getString((key)));
                    } catch (Exception ex) {
                        result.wordMatcherType = WordMatcherType.unknown;
                    }
                }
                case ENFORCEMENT_ACTION -> {
                    try {
                        result.enforcementAction = EnforcementAction.valueOf(json.getString((key)));
                    } catch (Exception ex) {
                        result.enforcementAction = EnforcementAction.unknown;
                    }
                }
            }
        });
        return result;
    }
}

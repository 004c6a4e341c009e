/*
 * Scans the password once from left to right, growing one buffer while each character steps by
 * exactly one to the next in a single direction. Each finished run of three or more becomes a
 * SequenceMatch with inclusive start and end indices. Only the buffer and the direction carry over
 * between iterations, and both are reset whenever a run closes.
 */
package io.miviVia.security.password.matcher;

import io.miviVia.security.password.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds runs of at least 3 characters whose values step up or down by one, for example ABC or 321.
 * Letters are compared regardless of case. Only latin letters and digits are recognised.
 */
public final class SequenceMatcher implements PasswordMatcher{
    /**
     * A null password throws NullPointerException at toCharArray; an empty one yields an empty
     * list.
     */
    @Override
    public List<Match> match(Configuration configuration, String password) {
        List<Match> matches = new ArrayList<>();
        char[] characters = password.toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        // 0 means no run is open, 1 means ascending and -1 means descending. A step against the
        // current direction is refused, which closes the run.
        int direction = 0;
        for(int i = 0; i < characters.length; i++){
            Character character = characters[i];
            // A character is buffered only when it steps to its successor. The last character of a
            // run is added when the following step fails or the string ends.
            if((i+1) < characters.length) {
                // Next character is an uppercase letter
                char nextCharacter = characters[i + 1];
                // The tests depend on the class of the next character. The current character is
                // compared by code value, and the ±32 offsets fold case, so a then B, or B then a,
                // still count as one step.
                if ((nextCharacter >= 'A') && (nextCharacter <= 'Z')) {
                    if (nextCharacter == (character + 1) && direction >= 0) {
                        direction = 1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if ((nextCharacter + 32) == (character + 1) && direction >= 0) {
                        // Adding 32 turns an uppercase letter into its lowercase form
                        direction = 1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if (nextCharacter == (character - 1) && direction <= 0) {
                        direction = -1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if ((nextCharacter + 32) == (character - 1) && direction <= 0) {
                        direction = -1;
                        stringBuilder.append(character);
                        continue;
                    }
                }
                // Next character is a lowercase letter
                if ((nextCharacter >= 'a') && (nextCharacter <= 'z')) {
                    if (nextCharacter == (character + 1) && direction >= 0) {
                        direction = 1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if ((nextCharacter - 32) == (character + 1) && direction >= 0) {
                        // Subtracting 32 turns a lowercase letter into its uppercase form
                        direction = 1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if (nextCharacter == (character - 1) && direction <= 0) {
                        direction = -1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if ((nextCharacter - 32) == (character - 1) && direction <= 0) {
                        direction = -1;
                        stringBuilder.append(character);
                        continue;
                    }
                }
                if((nextCharacter >= '0') && (nextCharacter <= '9')){
                    if(nextCharacter == (character + 1) && direction >= 0){
                        direction = 1;
                        stringBuilder.append(character);
                        continue;
                    }
                    if(nextCharacter == (character - 1) && direction <= 0){
                        direction = -1;
                        stringBuilder.append(character);
                        continue;
                    }
                }
            }
            // The run ends here; record it if it has at least 3 characters
            if(stringBuilder.length() > 0){
                // The current character closes the run. The direction resets so that the next
                // character can start a run in either direction.
                stringBuilder.append(character);
                direction = 0;
                if(stringBuilder.length() > 2){
                    // For "abcba" the run closes at i = 2 with "abc", giving start 2 - 3 + 1 = 0
                    // and end 2. The turning c is not reused, so the descending part restarts at
                    // b, and "ba" is too short to record.
                    matches.add(new SequenceMatch(
                            stringBuilder.toString(),
                            configuration,
                            (i - stringBuilder.length()) + 1,
                            i
                    ));
                    stringBuilder = new StringBuilder();
                    continue;
                }
                // A two-character run such as "ab" is discarded here.
                stringBuilder = new StringBuilder();
            }
        }
        return matches;
    }
}

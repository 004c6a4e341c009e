/*
 * Lists audience ratings from least to most restrictive and compares two of them.
 */
package io.miviVia.content;

public enum ContentRating {
    U,                      // universal (all ages)
    G,                      // general   (all ages)
    PG,                     // parental guidance suggested
    PG13,                   // parents strongly cautioned
    R,                      // restricted
    NC17;                   // adults only

    /**
     * Returns true only when firstRating is strictly less restrictive than secondRating, which
     * matches comparing declaration order. For example, isLessThan(PG, R) takes the PG branch,
     * where R hits the default arm and gives true. isLessThan(R, PG) gives false, equal ratings
     * give false, and NC17 as the first argument always yields false. A constant added later would
     * count as more restrictive in every default arm, and as firstRating it would match no case
     * and return false.
     */
    public static boolean isLessThan(ContentRating firstRating, ContentRating secondRating) {
        boolean result = false;

        switch (firstRating) {
            case NC17:
                break;

            case R: switch (secondRating) {
                case U:
                case G:
                case PG:
                case PG13:
                case R:     result = false;
                    break;

                default:    result = true;
                    break;
            }
            break;

            case PG13: switch (secondRating) {
                case U:
                case G:
                case PG:
                case PG13:  result = false;
                    break;

                default:    result = true;
                    break;
            }
            break;

            case PG: switch (secondRating) {
                case U:
                case G:
                case PG:    result = false;
                    break;

                default:    result = true;
                    break;
            }
            break;

            case G: switch (secondRating) {
                case U:
                case G:     result = false;
                    break;

                default:    result = true;
                    break;
            }
            break;

            case U:     result = (secondRating != U);
                break;
        }

        return result;
    }
}

/*
 * Turns a span of milliseconds into text such as "1 day, 1 hour ago" or "1d, 1h" by greedily
 * splitting it into units from years down to milliseconds. The TimeUnit and Date overloads only
 * convert to milliseconds and delegate to the core method, which depends on the units map keeping
 * largest-first order.
 */
package io.miviVia.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class TimeAgo {
    /**
     * Insertion order runs largest to smallest, which the greedy split needs; months count as 30
     * days and years as 365.
     */
    private static final Map<String, Long> times = new LinkedHashMap<>();

    static {
        times.put("year", TimeUnit.DAYS.toMillis(365));
        times.put("month", TimeUnit.DAYS.toMillis(30));
        times.put("week", TimeUnit.DAYS.toMillis(7));
        times.put("day", TimeUnit.DAYS.toMillis(1));
        times.put("hour", TimeUnit.HOURS.toMillis(1));
        times.put("minute", TimeUnit.MINUTES.toMillis(1));
        times.put("second", TimeUnit.SECONDS.toMillis(1));
        times.put("millisecond", TimeUnit.MILLISECONDS.toMillis(1));
    }

    private static final Map<String, String> abbreviations = new HashMap<>();

    static {
        abbreviations.put("year", "y");
        abbreviations.put("month", "M");
        abbreviations.put("week", "w");
        abbreviations.put("day", "d");
        abbreviations.put("hour", "h");
        abbreviations.put("minute", "m");
        abbreviations.put("second", "s");
        abbreviations.put("millisecond", "ms");
    }

    /**
     * Example: 90061000 ms with maxLevel 2 gives 1 day (remainder 3661000), then 1 hour, then
     * stops, giving "1 day, 1 hour".
     */
    public static String toRelative(long durationInMillis, int maxLevel, boolean addAgo, boolean shortForm) {
        StringBuilder stringBuilder = new StringBuilder();
        int level = 0;
        for (Map.Entry<String, Long> time : times.entrySet()) {
            long timeDelta = durationInMillis / time.getValue();
            // Units with a zero count are skipped and do not count toward maxLevel; a negative
            // duration gives negative counts everywhere, so it prints as zero.
            if (timeDelta > 0) {
                if (shortForm) {
                    stringBuilder.append(timeDelta).append(abbreviations.get(time.getKey()));
                } else {
                    // Only a count above one adds the plural "s".
                    stringBuilder.append(timeDelta).append(" ").append(time.getKey()).append(timeDelta > 1 ? "s" : "");
                }
                stringBuilder.append(", ");
                durationInMillis -= time.getValue() * timeDelta;
                level++;
            }
            if (level == maxLevel) {
                break;
            }
        }
        if (stringBuilder.toString().isEmpty()) {
            if (addAgo) {
                return "0 seconds ago";
            } else {
                return "0";
            }
        }
        // Drops the trailing ", " left after the last unit.
        stringBuilder.setLength(stringBuilder.length() - 2);
        if (addAgo) {
            stringBuilder.append(" ago");
        }
        return stringBuilder.toString();
    }

    public static String toRelative(long duration, TimeUnit timeUnit, boolean addAgo, boolean shortForm) {
        // Passing the number of units means no cap, so every non-zero unit is printed.
        return toRelative(timeUnit.toMillis(duration), times.size(), addAgo, shortForm);
    }

    public static String toRelative(Date startDate, Date endDate, boolean addAgo, boolean shortForm) {
        // A negative difference, when endDate is before startDate, yields "0" or "0 seconds ago".
        return toRelative(endDate.getTime() - startDate.getTime(), TimeUnit.MILLISECONDS, addAgo, shortForm);
    }

    public static String toRelative(Date startDate, Date endDate, int maxLevel, boolean addAgo, boolean shortForm) {
        return toRelative(endDate.getTime() - startDate.getTime(), maxLevel, addAgo, shortForm);
    }
}

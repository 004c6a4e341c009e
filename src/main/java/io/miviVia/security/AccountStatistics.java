/*
 * Holds two per-account counters, a login total and a password creation value, and converts them
 * to and from a JSONObject under the single-letter keys declared below. Because the constructor is
 * package-private, only code in this package creates instances directly. That code changes them
 * through the setters and incrementTotalLogins, and restores them with fromJSON.
 */
package io.miviVia.security;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public class AccountStatistics{
    
    private static final String TOTAL_LOGINS = "a";
    private static final String PASSWORD_CREATION_DATE = "b";
    
    @Field(key = TOTAL_LOGINS, description = "Total logins", example = "123")
    private long totalLogins;
    @Field(key = PASSWORD_CREATION_DATE, description = "Password creation date")
    private long passwordCreationDate;
    
    AccountStatistics(){}
    
    public final JSONObject toJSON(){
        final JSONObject result = new JSONObject();
        result.put(TOTAL_LOGINS, totalLogins);
        result.put(PASSWORD_CREATION_DATE, passwordCreationDate);
        return result;
    }
    
    public static AccountStatistics fromJSON(final JSONObject json){
        final AccountStatistics result = new AccountStatistics();
        // Only keys present in the JSON are visited: unknown keys match no case and are ignored,
        // and a missing key leaves its field at 0.
        json.keySet().forEach(key -> {
            switch(key){
                case TOTAL_LOGINS -> result.totalLogins = json.getLong(key);
                case PASSWORD_CREATION_DATE -> result.passwordCreationDate = json.getLong(key);
            }
        });
        return result;
    }
    
    public long getTotalLogins(){
        return totalLogins;
    }
    
    public void incrementTotalLogins(){
        totalLogins++;
    }
    
    public void setTotalLogins(final long totalLogins){
        this.totalLogins = totalLogins;
    }
    
    public long getPasswordCreationDate(){
        return passwordCreationDate;
    }
    
    public void setPasswordCreationDate(final long date){
        this.passwordCreationDate = date;
    }
    
    @Override
    public String toString(){
        return toJSON().toString(0);
    }
}

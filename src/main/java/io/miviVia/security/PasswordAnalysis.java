/*
 * Holds the outcome of a password check: a warning, a list of suggestions, a numeric score, a
 * readable and a numeric time-to-hack value, and a generated password. It converts that outcome to
 * and from a JSON object. toJSON and fromJSON share the one-letter key constants, and the @Field
 * annotations reuse the same constants, so a key changes in one place. An instance is built either
 * through the public constructor or by fromJSON, which starts from the empty private constructor
 * and fills in only the keys that are present.
 */
package io.miviVia.security;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PasswordAnalysis
{
	// <editor-fold defaultstate="collapsed" desc="Variables">
	private static final String WARNING = "a";
	private static final String SUGGESTIONS = "b";
	private static final String SCORE = "c";
	private static final String TIME_TO_HACK_STRING = "d";
	private static final String SECONDS_TO_HACK = "e";
	private static final String GENERATED_PASSWORD = "f";

	@Field(key = PasswordAnalysis.WARNING, description = "Warning")
	private String warning;
	@Field(key = PasswordAnalysis.SUGGESTIONS, description = "Suggestions")
	private List<String> suggestions;
	@Field(key = PasswordAnalysis.SCORE, example = "123", description = "Score")
	private int score;
	@Field(key = PasswordAnalysis.TIME_TO_HACK_STRING, description = "Time to hack string")
	private String timeToHackString;
	@Field(key = PasswordAnalysis.SECONDS_TO_HACK, description = "Seconds to hack", example = "1.23")
	private double secondsToHack;
	@Field(key = PasswordAnalysis.GENERATED_PASSWORD, description = "Generated password")
	private String generatedPassword;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Private constructor">
	private PasswordAnalysis()
	{
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Constructor">
	public PasswordAnalysis(String warning, List<String> suggestions, int score,
		String timeToHackString, double secondsToHack, String generatedPassword)
	{
		this.warning = warning;
		// The caller's list is stored as given, not copied, and getSuggestions hands back the same
		// reference, so later changes to either list show in this object.
		this.suggestions = suggestions;
		this.score = score;
		this.timeToHackString = timeToHackString;
		this.secondsToHack = secondsToHack;
		this.generatedPassword = generatedPassword;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Getters">
	public String getWarning()
	{
		return warning;
	}

	public List<String> getSuggestions()
	{
		return suggestions;
	}

	public int getScore()
	{
		return score;
	}

	public String getTimeToHackString()
	{
		return timeToHackString;
	}

	public double getSecondsToHack()
	{
		return secondsToHack;
	}

	public String getGeneratedPassword()
	{
		return generatedPassword;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public JSONObject toJSON()">
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		result.put(PasswordAnalysis.WARNING, this.warning);
		// A null list writes no suggestions key at all, and fromJSON then leaves the field null.
		// So null and empty stay distinct across a round trip: an empty list becomes an empty
		// array and reads back as an empty list.
		if (this.suggestions != null)
		{
			JSONArray array = new JSONArray();
			this.suggestions.forEach(array::put);
			result.put(PasswordAnalysis.SUGGESTIONS, array);
		}
		result.put(PasswordAnalysis.SCORE, this.score);
		result.put(PasswordAnalysis.TIME_TO_HACK_STRING, this.timeToHackString);
		result.put(PasswordAnalysis.SECONDS_TO_HACK, this.secondsToHack);
		result.put(PasswordAnalysis.GENERATED_PASSWORD, this.generatedPassword);
		return result;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public static PasswordAnalysis fromJSON(JSONObject json)">
	public static PasswordAnalysis fromJSON(JSONObject json)
	{
		PasswordAnalysis result = new PasswordAnalysis();
		// Keys not matched by any case are ignored. A missing key leaves its field at the Java
		// default: null for the strings and the list, 0 for score, and 0.0 for secondsToHack.
		json.keySet().forEach((String key) ->
		{
			switch (key)
			{
				case PasswordAnalysis.WARNING:
				{
					result.warning = json.getString(key);
					break;
				}
				case PasswordAnalysis.SUGGESTIONS:
				{
					// A fresh list is made here, so the result never shares its list storage with
					// the JSON array.
					result.suggestions = new ArrayList<>();
					JSONArray array = json.getJSONArray(key);
					for (int i = 0; i < array.length(); i++)
						result.suggestions.add(array.getString(i));
					break;
				}
				case PasswordAnalysis.SCORE:
				{
					result.score = json.getInt(key);
					break;
				}
				case PasswordAnalysis.TIME_TO_HACK_STRING:
				{
					result.timeToHackString = json.getString(key);
					break;
				}
				case PasswordAnalysis.SECONDS_TO_HACK:
				{
					result.secondsToHack = json.getDouble(key);
					break;
				}
				case PasswordAnalysis.GENERATED_PASSWORD:
				{
					result.generatedPassword = json.getString(key);
					break;
				}
			}
		});
		return result;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public String toString()">
	@Override
	public String toString()
	{
		return this.toJSON().toString(0);
	}
	// </editor-fold>
}

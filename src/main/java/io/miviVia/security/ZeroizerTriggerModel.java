/*
 * Holds the settings that decide when zeroization is triggered: a password switch with its stored
 * trigger password, and a shake switch with a minimum shake count and a maximum time between
 * shakes. Values move in and out as JSON through toJSON and fromJSON. These use the same
 * one-letter constants as the @Field annotations. Each setter reports whether it changed anything,
 * and equals and hashCode cover all five fields, so two models can be checked for differences.
 */
package io.miviVia.security;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.Objects;

public class ZeroizerTriggerModel
{
	// <editor-fold defaultstate="collapsed" desc="Variables">
	private static final String PASSWORD_ENABLED = "a";
	private static final String TRIGGER_PASSWORD = "b";
	private static final String SHAKE_ENABLED = "c";
	private static final String MINIMUM_SHAKE_COUNT = "d";
	private static final String MAXIMUM_TIME_BETWEEN_SHAKES = "e";

	@Field(key = ZeroizerTriggerModel.PASSWORD_ENABLED, description = "Password enabled")
	private boolean passwordEnabled;
	/**
	 * Starts non-null, so toJSON always writes a string here; after setTriggerPassword it holds
	 * the hashed form, not the clear text.
	 */
	@Field(key = ZeroizerTriggerModel.TRIGGER_PASSWORD, description = "Trigger password")
	private String triggerPassword = "";
	@Field(key = ZeroizerTriggerModel.SHAKE_ENABLED, description = "Shake enabled")
	private boolean shakeEnabled;
	@Field(key = ZeroizerTriggerModel.MINIMUM_SHAKE_COUNT, description = "Minimum shake count")
	private long minimumShakeCount;
	@Field(key = ZeroizerTriggerModel.MAXIMUM_TIME_BETWEEN_SHAKES, description = "Maximum time between shakes")
	private long maximumTimeBetweenShakes;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="toJSON()">
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		result.put(ZeroizerTriggerModel.PASSWORD_ENABLED, this.passwordEnabled);
		result.put(ZeroizerTriggerModel.TRIGGER_PASSWORD, this.triggerPassword);
		result.put(ZeroizerTriggerModel.SHAKE_ENABLED, this.shakeEnabled);
		result.put(ZeroizerTriggerModel.MINIMUM_SHAKE_COUNT, this.minimumShakeCount);
		result.put(ZeroizerTriggerModel.MAXIMUM_TIME_BETWEEN_SHAKES, this.maximumTimeBetweenShakes);
		return result;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="fromJSON(JSONObject json)">
	public static ZeroizerTriggerModel fromJSON(JSONObject json)
	{
		ZeroizerTriggerModel result = new ZeroizerTriggerModel();
		// Missing keys keep the field defaults and unknown keys are skipped. The trigger password
		// is read as stored, with no hashing, so JSON written by toJSON comes back unchanged.
		json.keySet().forEach((String key) ->
		{
			switch (key)
			{
				case ZeroizerTriggerModel.PASSWORD_ENABLED:
				{
					result.passwordEnabled = json.getBoolean(key);
					break;
				}
				case ZeroizerTriggerModel.TRIGGER_PASSWORD:
				{
					result.triggerPassword = json.getString(key);
					break;
				}
				case ZeroizerTriggerModel.SHAKE_ENABLED:
				{
					result.shakeEnabled = json.getBoolean(key);
					break;
				}
				case ZeroizerTriggerModel.MINIMUM_SHAKE_COUNT:
				{
					result.minimumShakeCount = json.getLong(key);
					break;
				}
				case ZeroizerTriggerModel.MAXIMUM_TIME_BETWEEN_SHAKES:
				{
					result.maximumTimeBetweenShakes = json.getLong(key);
					break;
				}
			}
		});
		return result;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Getters and setters">
	public Boolean getPasswordEnabled()
	{
		return this.passwordEnabled;
	}

	/**
	 * Returns true only when the stored value actually changes. The boolean field is boxed for
	 * Objects.equals, and the argument must be non-null because it is unboxed on assignment.
	 */
	public boolean setPasswordEnabled(Boolean passwordEnabled)
	{
		if (!Objects.equals(this.passwordEnabled, passwordEnabled))
		{
			this.passwordEnabled = passwordEnabled;
			return true;
		}
		return false;
	}

	public String getTriggerPassword()
	{
		return this.triggerPassword;
	}

	public boolean setTriggerPassword(String clearText)
	{
		// The clear text is hashed first and only the hash is compared and kept, so the clear text
		// is never stored. The setter returns true only when the new hash differs from the stored
		// one.
		String hashedPassword = SecurityManager.getInstance().createHashedPassword(clearText);
		if (!Objects.equals(this.triggerPassword, hashedPassword))
		{
			this.triggerPassword = hashedPassword;
			return true;
		}
		return false;
	}

	public Boolean getShakeEnabled()
	{
		return this.shakeEnabled;
	}

	public boolean setShakeEnabled(Boolean shakeEnabled)
	{
		if (!Objects.equals(this.shakeEnabled, shakeEnabled))
		{
			this.shakeEnabled = shakeEnabled;
			return true;
		}
		return false;
	}

	public Long getMinimumShakeCount()
	{
		return this.minimumShakeCount;
	}

	/**
	 * For example, with minimumShakeCount already at 3, calling setMinimumShakeCount(3L) finds the
	 * boxed values equal and returns false without writing.
	 */
	public boolean setMinimumShakeCount(Long minimumShakeCount)
	{
		if (!Objects.equals(this.minimumShakeCount, minimumShakeCount))
		{
			this.minimumShakeCount = minimumShakeCount;
			return true;
		}
		return false;
	}

	public Long getMaximumTimeBetweenShakes()
	{
		return this.maximumTimeBetweenShakes;
	}

	public boolean setMaximumTimeBetweenShakes(Long maximumTimeBetweenShakes)
	{
		if (!Objects.equals(this.maximumTimeBetweenShakes, maximumTimeBetweenShakes))
		{
			this.maximumTimeBetweenShakes = maximumTimeBetweenShakes;
			return true;
		}
		return false;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="toString()">
	@Override
	public String toString()
	{
		return this.toJSON().toString(4);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="hashCode()">
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 59 * hash + (this.passwordEnabled ? 1 : 0);
		hash = 59 * hash + Objects.hashCode(this.triggerPassword);
		hash = 59 * hash + (this.shakeEnabled ? 1 : 0);
		// A long is folded into an int by XOR-ing its high 32 bits into its low ones, as
		// Long.hashCode does. For 1L << 32, the high word 1 XOR the low word 0 gives 1.
		hash = 59 * hash + (int) (this.minimumShakeCount ^ (this.minimumShakeCount >>> 32));
		hash = 59 * hash + (int) (this.maximumTimeBetweenShakes ^ (this.maximumTimeBetweenShakes >>> 32));
		return hash;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="equals(Object obj)">
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass rather than instanceof makes an instance of any subclass unequal to a
		// plain ZeroizerTriggerModel.
		if (this.getClass() != obj.getClass())
			return false;
		final ZeroizerTriggerModel other = (ZeroizerTriggerModel) obj;
		if (this.passwordEnabled != other.passwordEnabled)
			return false;
		if (this.shakeEnabled != other.shakeEnabled)
			return false;
		if (this.minimumShakeCount != other.minimumShakeCount)
			return false;
		if (this.maximumTimeBetweenShakes != other.maximumTimeBetweenShakes)
			return false;
		return Objects.equals(this.triggerPassword, other.triggerPassword);
	}
	// </editor-fold>
}

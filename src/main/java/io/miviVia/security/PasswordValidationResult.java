package io.miviVia.security;

public enum PasswordValidationResult
{
	/** System denies password */
	fail
	, /** Password must be changed */
	changePassword
	, /** Password is valid for decades (passed) */
	decades
	, /** Password is valid for years (passed) */
	years
	, /** Password is valid for months (passed) */
	months
	, /** Password is valid for days (passed) */
	days
	, /** Password is not measured (passed) */
	notMeasured
	, /** Email address must be validated */
	validateEmailAddress
	, /** Password not initialized */
	notInitialized;

	// <editor-fold defaultstate="collapsed" desc="public static boolean isPass(PasswordValidationResult passwordValidationResult)">
	public static boolean isPass(PasswordValidationResult passwordValidationResult)
	{
		// Only the four duration values and notMeasured pass. Any other constant, including one
		// added later, falls to the default and fails. A null argument throws NullPointerException
		// in the switch.
		boolean pass;
		switch (passwordValidationResult)
		{
			case decades, years, months, days, notMeasured ->
				pass = true;
			default ->
				pass = false;
		}
		return pass;
	}
	// </editor-fold>
}

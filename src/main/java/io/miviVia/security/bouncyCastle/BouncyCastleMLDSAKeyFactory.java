/*
 * A JCE key factory engine for ML-DSA-87 that passes every request to a KeyFactory from the Bouncy
 * Castle provider, created once per instance in the constructor.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class BouncyCastleMLDSAKeyFactory extends KeyFactorySpi
{
	private final KeyFactory delegate;

	public BouncyCastleMLDSAKeyFactory()
	{
		// If the Bouncy Castle provider cannot supply ML-DSA-87, construction fails with
		// IllegalStateException instead of leaving a null delegate.
		this.delegate = BouncyCastleMLDSAKeyFactory.createDelegate();
	}

	// <editor-fold defaultstate="collapsed" desc="Overrides">
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		return this.delegate.generatePublic(keySpec);
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		return this.delegate.generatePrivate(keySpec);
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
		throws InvalidKeySpecException
	{
		return this.delegate.getKeySpec(key, keySpec);
	}

	@Override
	protected Key engineTranslateKey(Key key)
	{
		try
		{
			// Any exception from translation, including a rejected key, is rethrown as
			// IllegalArgumentException with the original as its cause, since this override
			// declares no checked exceptions.
			return this.delegate.translateKey(key);
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("Failed to translate ML-DSA-87 key", ex);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private static KeyFactory createDelegate()">
	private static KeyFactory createDelegate()
	{
		try
		{
			return KeyFactory.getInstance("ML-DSA-87", BouncyCastleProviderSupport.bouncyCastle());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Failed to create ML-DSA-87 key factory delegate", e);
		}
	}
	// </editor-fold>
}

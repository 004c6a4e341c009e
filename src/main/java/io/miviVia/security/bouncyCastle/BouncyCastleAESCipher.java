/*
 * A JCE cipher engine for AES that forwards every operation to a Cipher obtained from the Bouncy
 * Castle provider. engineSetMode and engineSetPadding record the transformation. Each engineInit
 * builds a fresh delegate for "AES/<mode>/<padding>" and initializes it. Update, doFinal and the
 * query methods all go through currentCipher. Mode and padding must therefore be set before init,
 * because changing them afterwards has no effect until the next init.
 */
package io.miviVia.security.bouncyCastle;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class BouncyCastleAESCipher extends CipherSpi
{
	private String mode = "ECB";
	private String padding = "PKCS5Padding";
	private Cipher delegate;

	// <editor-fold defaultstate="collapsed" desc="Overrides">
	@Override
	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
		// Only ECB and NONE are accepted, in any letter case, and both are stored as ECB, so the
		// delegate's transformation uses ECB whenever a mode is set.
		if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode))
			throw new NoSuchAlgorithmException("Unsupported AES mode: " + mode);
		
		this.mode = "ECB";
	}

	@Override
	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		if ("NoPadding".equalsIgnoreCase(padding))
		{
			this.padding = "NoPadding";
			return;
		}
		// PKCS7Padding is accepted as a synonym and stored as PKCS5Padding, so
		// "AES/ECB/PKCS7Padding" builds the same delegate as "AES/ECB/PKCS5Padding".
		if ("PKCS5Padding".equalsIgnoreCase(padding) || "PKCS7Padding".equalsIgnoreCase(padding))
		{
			this.padding = "PKCS5Padding";
			return;
		}
		throw new NoSuchPaddingException("Unsupported AES padding: " + padding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return this.currentCipher().getBlockSize();
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		return this.currentCipher().getOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV()
	{
		return this.currentCipher().getIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		return this.currentCipher().getParameters();
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		try
		{
			// A new delegate is built on every init, so re-initializing discards the previous one
			// and its state instead of reusing it.
			Cipher cipher = this.buildCipher();
			if (random != null)
				cipher.init(opmode, key, random);
			else
				cipher.init(opmode, key);

			this.delegate = cipher;
		}
		catch (GeneralSecurityException e)
		{
			// Any failure from building or initializing the delegate, such as an unknown
			// transformation or a rejected key, reaches the caller as InvalidKeyException with the
			// original as its cause.
			throw new InvalidKeyException("Failed to initialize AES cipher", e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		try
		{
			Cipher cipher = this.buildCipher();
			if (random != null)
				cipher.init(opmode, key, params, random);
			else
				cipher.init(opmode, key, params);

			this.delegate = cipher;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			// Parameter errors are rethrown unchanged so they are not folded into the
			// InvalidKeyException wrapping below.
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeyException("Failed to initialize AES cipher", e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		try
		{
			Cipher cipher = this.buildCipher();
			if (random != null)
				cipher.init(opmode, key, params, random);
			else
				cipher.init(opmode, key, params);

			this.delegate = cipher;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeyException("Failed to initialize AES cipher", e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return this.currentCipher().update(input, inputOffset, inputLen);
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		return this.currentCipher().update(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException
	{
		try
		{
			return this.currentCipher().doFinal(input, inputOffset, inputLen);
		}
		catch (BadPaddingException e)
		{
			// A padding failure from the delegate is reported as IllegalBlockSizeException
			// carrying only its message, because this override declares no BadPaddingException.
			throw new IllegalBlockSizeException(e.getMessage());
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException
	{
		try
		{
			return this.currentCipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (BadPaddingException e)
		{
			throw new IllegalBlockSizeException(e.getMessage());
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private Cipher buildCipher()">
	private Cipher buildCipher()
		throws GeneralSecurityException
	{
		return Cipher.getInstance("AES/" + this.mode + "/" + this.padding, BouncyCastleProviderSupport.bouncyCastle());
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private Cipher currentCipher()">
	private Cipher currentCipher()
	{
		// Before any init, the delegate is built lazily but left uninitialized. engineGetBlockSize
		// can still answer, while update and doFinal get the JCE Cipher's own not-initialized
		// error. A failure to build the delegate surfaces as IllegalStateException.
		if (this.delegate == null)
		{
			try
			{
				this.delegate = this.buildCipher();
			}
			catch (GeneralSecurityException e)
			{
				throw new IllegalStateException("Failed to create AES delegate", e);
			}
		}
		return this.delegate;
	}
	// </editor-fold>
}

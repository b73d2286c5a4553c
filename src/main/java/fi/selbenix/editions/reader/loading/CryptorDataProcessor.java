/*
 * Wraps a javax.crypto AES/CBC Cipher as a DataProcessor, built through factories that fix the
 * direction and the padding. Callers feed data through process, which runs Cipher.update into a
 * reusable output buffer, and then call processFinal once to flush the last block. If the cipher
 * fails to initialise, both methods return null. The hex key and IV strings are kept so that
 * getKey and getIv can report them.
 */
package fi.selbenix.editions.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data processor which encrypts/decrypts data with AES CBC.
 *
 * For documentation, refer to DataProcessor.
 *
 * These methods can be used:
 * - {@link #newAESNoPaddingDecryptor}
 * - {@link #newAESPKCS5PaddingDecryptor}
 * - {@link #newAESPKCS5PaddingEncryptor}
 */
public class CryptorDataProcessor extends DataProcessor
{
	/**
	 * Null when construction failed; process and processFinal check it first.
	 */
	private Cipher mCipher;
	private String mKey;
	private String mIv;

	/**
	 * Shared buffer that process returns. Its contents are overwritten on the next call, so
	 * callers must consume them first.
	 */
	private byte[] mOutBuffer;

	/**
	 * Running totals for the debug throughput log, reset after each report.
	 */
	private long mDecryptedBytes;
	private long mDecryptionTime;

	@Override
	public String getKey()
	{
		return mKey;
	}

	@Override
	public String getIv()
	{
		return mIv;
	}

	/**
	 * Generates CryptorDataProcessor which decrypts data with AES, no padding.
	 */
	public static DataProcessor newAESNoPaddingDecryptor(String iv, String key)
	{
		return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES",
						"AES/CBC/NoPadding");
	}

	/**
	 * Generates CryptorDataProcessor which decrypts data with AES, PKCS5 padding.
	 */
	public static DataProcessor newAESPKCS5PaddingDecryptor(String iv, String key)
	{
		return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES",
						"AES/CBC/PKCS5Padding");
	}

	/**
	 * Generates CryptorDataProcessor which encrypts data with AES, PKCS5 padding.
	 */
	public static DataProcessor newAESPKCS5PaddingEncryptor(String iv, String key)
	{
		return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, key, "AES",
						"AES/CBC/PKCS5Padding");
	}

	private CryptorDataProcessor(int encryptMode, String iv, String key, String algorithm,
					String transformation)
	{
		mKey = key;
		mIv = iv;

		// Key and IV arrive as hex strings and are turned into raw bytes before building the key
		// and IV specs.
		byte[] keyData = StringUtils.hexStringToByteArray(key);
		byte[] ivData = StringUtils.hexStringToByteArray(iv);

		try
		{
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, algorithm);

			mCipher = Cipher.getInstance(transformation);
			mCipher.init(encryptMode, secretKeySpec, new IvParameterSpec(ivData));

			// Need to create buffer which is at least 8 KiB and block size.
			mOutBuffer = new byte[8 * 1024 + mCipher.getBlockSize()];
		}
		catch (Exception e)
		{
			Log.error("Crypto failed: " + e.getMessage());

			Log.error(e);

			mCipher = null;
		}
	}

	@Override
	public byte[] process(byte[] data, int offset, int length, int[] outProcessedOffsetAndLength)
	{
		if (mCipher == null)
		{
			return null;
		}

		if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2)
		{
			throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array" +
			                                   " with length of 2.");
		}

		long startTime = SystemClock.elapsedRealtime();

		// The buffer starts at 8 KiB plus one block, which is 8208 bytes for the 16-byte AES
		// block. It grows only when getOutputSize for this input exceeds it, and it never shrinks.
		int outputLength = mCipher.getOutputSize(length);
		if (outputLength > mOutBuffer.length)
		{
			mOutBuffer = new byte[outputLength];
		}

		int updateDataLength;
		try
		{
			updateDataLength = mCipher.update(data, offset, length, mOutBuffer);
			// The processed bytes start at index 0 of the returned buffer and span the count that
			// update wrote. That count can differ from the input length while the cipher holds
			// back a partial block.
			outProcessedOffsetAndLength[0] = 0;
			outProcessedOffsetAndLength[1] = updateDataLength;
		}
		catch (ShortBufferException e)
		{
			Log.error(e);
			return null;
		}

		// At log level 5 or above, bytes and elapsed time accumulate until at least 1 MiB is seen,
		// and then a rate is logged. For example, 2 MiB in 1000 ms gives 2048 KB/sec.
		if (Log.level >= 5)
		{
			long endTime = SystemClock.elapsedRealtime();
			mDecryptedBytes += updateDataLength;
			mDecryptionTime += endTime - startTime;
			if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024 * 1024)
			{
				double rate = (double) mDecryptedBytes / 1024 / (mDecryptionTime / 1000.0);
				Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", rate));

				mDecryptedBytes = 0;
				mDecryptionTime = 0;
			}
		}

		return mOutBuffer;
	}

	/**
	 * Flushes the cipher with doFinal, which also checks and strips PKCS5 padding when decrypting.
	 * A padding or other security failure is logged and gives null.
	 */
	@Override
	public byte[] processFinal()
	{
		if (mCipher == null)
		{
			return null;
		}

		byte[] finalData;
		try
		{
			finalData = mCipher.doFinal();
		}
		catch (GeneralSecurityException e)
		{
			Log.error(e);
			return null;
		}

		return finalData;
	}
}

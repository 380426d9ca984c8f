package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts Base64 text with AES under a key derived from the password given to it.
 */
public class StringDecryptor
{
	private final String password;

	public StringDecryptor(String password)
	{
		this.password = password;
	}

	/** The decrypted text, or null when it does not decrypt. */
	public final String decrypt(String encrypted)
	{
		try
		{
			// The AES-128 key is the first 16 bytes of the SHA-256 digest of the password's UTF-8
			// bytes.
			var key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
			var cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// Bad Base64, a wrong key, bad padding or a null password all end in the catch and
			// give null.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}

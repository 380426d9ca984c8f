package app.util;

/**
 * Decrypts activation codes under a key derived from a MAC address.
 */
public class MacKeyDecryptor extends StringDecryptor
{
	/**
	 * The MAC address text is the password, so a code decrypts only under exactly that text.
	 */
	public MacKeyDecryptor(String macAddress)
	{
		super(macAddress);
	}
}

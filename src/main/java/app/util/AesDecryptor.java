/*
 * Decrypts a Base64 string with AES in CBC mode using a key and an IV held as static strings, and
 * returns the plaintext or null on any failure. ActivationChecker relies on that null to try its
 * fallback decryptors.
 */
package app.util;

import jakarta.xml.bind.DatatypeConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor
{
	private static String transformation = "AES/CBC/PKCS5PADDING";// cifrado CBC con relleno PKCS5 y con un vector de inicializacion 
	private static  int blockSize = 16;
    private static String ivSource = "CHANGE_ME_IV_16B";
    private static String keySource = "CHANGE_ME_KEY_16";
    
    public static final String decrypt(String encrypted) 
    {
        try 
        {          
            // The key is forced to exactly 16 bytes for AES-128: shorter keys are right-padded
            // with '0' and longer ones are truncated. The result is written back to the static
            // field, so later calls find it already sized.
            if(keySource.length() < blockSize) 
            {
                var numPad = blockSize - keySource.length();
                for(var i = 0; i < numPad; i++) 
                {
                    keySource += "0"; //0 pad to len 16 bytes
                }
            }
            else if(keySource.length() > blockSize)
            {
                keySource = keySource.substring(0, blockSize);
            }
            
            // Encoding the IV to Base64 and decoding it again yields the same ISO-8859-1 bytes as
            // the source string.
            var base64 = DatatypeConverter.printBase64Binary(ivSource.getBytes("ISO-8859-1"));
    		var ivSpec = new IvParameterSpec(DatatypeConverter.parseBase64Binary(base64));
    		
    		var newKey = new SecretKeySpec(keySource.getBytes("ISO-8859-1"), "AES");
    		
    		var cipher = Cipher.getInstance(transformation);
    		cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
    		

            var decryptedCipherText = cipher.doFinal(DatatypeConverter.parseBase64Binary(encrypted) );
            
            // The plaintext bytes are turned into text with the platform default charset.
            var result = new String(decryptedCipherText);
    		
           
            return result;
        } 
        catch (Exception e) 
        {
            // Any exception, such as bad Base64, bad padding or a wrong key, is reported as null.
            return null;
        }
    }
}

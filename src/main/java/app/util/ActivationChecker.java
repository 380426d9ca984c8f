/*
 * Reads an activation.key properties file from the folder the code runs from, decodes its
 * activation code, and checks that the decoded text contains this machine's short host name,
 * recording the outcome in boolean flags that callers read through getters. The constructor runs
 * loadConfig and, only if it returned true, checkHost. loadConfig fills codeSource, checkDigits
 * and expiry, which checkHost then consumes. When no usable code is present, checkHost leaves
 * overrideActive true and maps a status string from FileMetaUtils onto the limit and temp-file
 * flags. Failures are recorded in failed and errorKey rather than thrown out of the constructor.
 */
package app.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Properties;

public final class ActivationChecker
{
	public static String appTitle = "MetaClean OneClick V.2.0.2";

	private boolean hostMatched = true;
	private boolean licensed = true;
	private boolean retryAllowed = true;
	private boolean tempFilesOk = true;
	private boolean locked = true;

	/**
	 * Encoded host data split off the decoded activation code by loadConfig; it stays empty when
	 * no code of more than five characters was read.
	 */
	private String codeSource = "";
	private String hostName = "";
	private String localHost = "";

	private boolean overrideActive = true;

	private boolean failed = false;

	private String errorKey = "";

	private String checkDigits = "";

	private boolean autoRetry = true;
	private boolean limitExceeded = false;
	private boolean secondRoundExceeded = true;
	private boolean tempPathError = false;
	private boolean secondRound = false;

	public String filePath = "";
	private String activationCode = "";
	private boolean checkEnabled = true;
	private boolean closeOnSave = false;
	private String message = "";
	private boolean closeWindowAutomatically = false;
	public int delaySeconds = 1;
	/**
	 * Ten-character expiry cut from a decoded code ending in "99"; it stays empty for codes
	 * without that marker, and checkHost then skips the expiry test.
	 */
	private String expiry = "";

	public ActivationChecker()
	{
		boolean loaded = false;
		loaded = loadConfig();
		if(loaded)
		{
			checkHost();
		}
		else
		{
			failed = true;
		}
	}

	private boolean loadConfig()
	{
        var properties = new Properties();
	    var success = true;

	    try
	    {
			// Resolves the directory of the running code. If the code source location is a file,
			// such as a jar, its parent folder is used; otherwise the location path itself is
			// used. The result is URL-decoded as UTF-8 so that escaped characters like spaces
			// match the real path.
			filePath =  URLDecoder.decode(new File(ActivationChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).isFile() ? new File(ActivationChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() : new File(ActivationChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),"UTF-8");			
			// The key file is expected at <dir>/activation/activation.key. A missing or unreadable
			// file raises IOException, which sets errorKey to ScheduledTaskMsg18 and makes the
			// method return false.
			properties.load(new FileReader(filePath + File.separator + "activation" + File.separator + "activation.key"));
			// Only the text "true", in any letter case, turns auto-close on; any other value
			// leaves it false.
			if (properties.getProperty("CloseOneClickWindowAutomatically") != null)
			{
				if(properties.getProperty("CloseOneClickWindowAutomatically").toLowerCase().equals("true"))
				{
					this.setCloseWindowAutomatically(true);
				}
			}			
			// delaySeconds keeps its default of 1 unless the value is non-empty and
			// FileMetaUtils.isNumeric accepts it.
			if (properties.getProperty("onSaveErrorAddSecondsDelay") != null && properties.getProperty("onSaveErrorAddSecondsDelay").length() > 0 ) 
			{
				if(FileMetaUtils.isNumeric(properties.getProperty("onSaveErrorAddSecondsDelay")))
				{
					this.delaySeconds = Integer.parseInt(properties.getProperty("onSaveErrorAddSecondsDelay"));
				}
			}
			activationCode = properties.getProperty("activationCode");
			// Codes of five characters or fewer are skipped and leave codeSource empty, which
			// checkHost treats as having no activation.
			if (activationCode != null && !activationCode.isEmpty() && activationCode.length() > 5)
			{
				String des = null;
				// AES decoding is tried first; a null result means it failed, and MacKeyDecryptor
				// is tried instead.
				des = AesDecryptor.decrypt(activationCode);
				if (des == null)
				{
					des =  new MacKeyDecryptor("00:00:00:00:00:00").decrypt(activationCode); 
				}
				
				
				if (des.endsWith("99"))
				{
					// codigo con fecha de expiracion
					expiry = des.substring(des.length()-12, des.length()-2);
					// For a decoded string of length 30 ending in "99", expiry is the characters
					// at indexes 18 to 27 and des keeps the first 18 characters.
					des = des.substring(0, des.length()-12);
				}
				
				// The last two characters are the check digits and the rest is the encoded host
				// data. A leading zero is dropped, so "07" becomes "7".
				codeSource = des.substring(0, des.length() - 2);
				checkDigits = des.substring(des.length() - 2, des.length());
				if (checkDigits.startsWith("0"))
				{
					checkDigits = des.substring(des.length() - 1, des.length());
				}
			}
	    }
	    catch(IOException e) 
		{
			success = false;
			errorKey ="ScheduledTaskMsg18";
			
		}
	    catch(Exception e) 
		{
			// Any other failure, such as a decryption error, sets errorKey to ScheduledTaskMsg17
			// and returns false.
			success = false;
			errorKey ="ScheduledTaskMsg17";
		}

	    return success;	    
	}

	private void checkHost()
	{
		try
		{
			// Host data of five characters or fewer means no activation code; overrideActive
			// becomes true so that the finally block evaluates the usage status instead.
			if (codeSource.length() > 5)
			{
				String hn = null;

				// The computer name from FileMetaUtils is preferred, and the network host name is
				// the fallback.
				if (FileMetaUtils.hasComputerName()) 
				{
					hn = FileMetaUtils.getComputerName();
				}
				else
				{
					hn = InetAddress.getLocalHost().getHostName();
				}

				if (hn.length() > 0)
				{
					String des = null;
					// codeSource is decoded a second time, again with AES first and
					// StringDecryptor as the fallback.
					des = AesDecryptor.decrypt(codeSource);
					if (des == null)
					{
						des =  new StringDecryptor("CHANGE_ME_PASSWORD").decrypt(codeSource); 
					}
					
					// An expiry that FileMetaUtils.isValidExpiry rejects blanks the decoded text,
					// so the host-name test below cannot match.
					if(!expiry.isEmpty())
					{
						if(!FileMetaUtils.isValidExpiry(expiry))
						{
							des = "";
						}
					}

					// Normalizo el hostName quitando lo q hay despues del punto
					if (hn.contains("."))
					{
						// For example, "pc01.office.lan" is compared as "pc01".
						hn = hn.split("\\.")[0];
					}


					// This is a substring test, so the decoded text only needs to contain the host
					// name somewhere. On a match overrideActive goes false, and the finally block
					// then skips the status check.
					if (des.contains(hn))
					{
						setOverrideActive(false);
						licensed = true;
						retryAllowed = true;
						hostMatched = true;
						tempFilesOk = true;
					}
					else
						failed = true;
				}
				else
					failed = true;				
			}
			else 
				setOverrideActive(true);
		}
		catch(Exception e) 
		{
			// A failed host lookup or decode marks the check as failed; the finally block still
			// runs afterwards.
			failed = true;
		}
		
		finally
		{
			// Status mapping: "excedido" sets limitExceeded; "excedidoSegundaVuelta" also sets
			// secondRound; "errorRutaTemporal" clears autoRetry; "errorCreacionFicherosTemporales"
			// clears secondRoundExceeded; any other value except "correcto" sets tempPathError.
			if(getOverrideActive())
			{
				String status;

				status = FileMetaUtils.getStatus(0,false);

				if(status.contentEquals("excedido"))
				{
					setLimitExceeded(true);
				}
				else if(status.contentEquals("excedidoSegundaVuelta"))
				{
					setLimitExceeded(true);
					setSecondRound(true);
				}
				else if(status.contentEquals("errorRutaTemporal"))
				{
					setAutoRetry(false);
				}
				else if(status.contentEquals("errorCreacionFicherosTemporales"))
				{
					setSecondRoundExceeded(false);
				}
				else if(!status.contentEquals("correcto"))
				{
					setTempPathError(true);
				}
			}						
		}
	}

	public final boolean getHostMatched()
	{
		return hostMatched;
	}

	public final boolean getLicensed()
	{
		return licensed;
	}

	public final boolean getRetryAllowed()
	{
		return retryAllowed;
	}


	public final boolean getOverrideActive()
	{
		return overrideActive;
	}

	public final void setOverrideActive(boolean value)
	{
		overrideActive = value;
	}



	public final String getErrorKey()
	{
		return errorKey;
	}





	public final boolean getAutoRetry()
	{
		return autoRetry;
	}

	public final void setAutoRetry(boolean value)
	{
		autoRetry = value;
	}




	public final boolean getLimitExceeded()
	{
		return limitExceeded;
	}

	public final void setLimitExceeded(boolean value)
	{
		limitExceeded = value;
	}




	public final boolean getSecondRoundExceeded()
	{
		return secondRoundExceeded;
	}

	public final void setSecondRoundExceeded(boolean value)
	{
		secondRoundExceeded = value;;
	}


	public final boolean getTempPathError()
	{
		return tempPathError;
	}

	public final void setTempPathError(boolean value)
	{
		tempPathError = value;
	}



	public final void setSecondRound(boolean value)
	{
		secondRound = value;
	}
	
	public final String getActivationCode()
	{
		return activationCode;
	}	
	
	public final boolean getCheckEnabled()
	{
		return checkEnabled;
	}
	
	public final void setCheckEnabled(boolean value)
	{
		checkEnabled = value;
	}
	
	public final boolean getTempFilesOk()
	{
		return tempFilesOk;
	}

	public final boolean getCloseOnSave()
	{
		return closeOnSave;
	}

	public final void setCloseOnSave(boolean value)
	{
		closeOnSave = value;
	}
	
	public final String getMessage()
	{
		return message;
	}

	public final void setMessage(String value)
	{
		message = value;
	}
	
	public final boolean getCloseWindowAutomatically() {
		return closeWindowAutomatically;
	}

	public final void setCloseWindowAutomatically(boolean closeWindowAutomatically) {
		this.closeWindowAutomatically = closeWindowAutomatically;
	}
}

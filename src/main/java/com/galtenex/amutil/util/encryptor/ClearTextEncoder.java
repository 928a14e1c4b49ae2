package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.IEncryptor;

/**
 *  IEncryptor "implementation" that actually performs no transformation.
 *  It simply returns all input data unchanged.
 */
public class ClearTextEncoder extends BaseEncryptor implements IEncryptor {
    
    /**
     * The caller's own array is returned, not a copy, so changing the result changes the input.
     */
    public byte[] encrypt(byte[] inputBytes) { return inputBytes; }
    protected byte[] decrypt(byte[] inputBytes) { return inputBytes; }

    public boolean isUserSaltSupported() { return false; }
        
    /**
     * Returns the string untouched, null included, with no byte conversion or encoding.
     */
    public String encryptAndEncode(String inputString) {
		return inputString;
	}
	
    protected String decodeAndDecrypt(String inputString) {
		return inputString;
	}
}

package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.Base64;
import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.IEncryptor;

/**
 *  IEncryptor implementation that does "basic" Base 64 encoding.  This class
 *  does not support user salt.
 *
 *  This Base 64 encoding is just for using simple text string as raw binary
 *  data so that it can be used as input to other IEncryptor classes when
 *  needed.  It is not intended to be an actual security feature.
 */
public final class Base64Encoder extends BaseEncryptor implements IEncryptor {
    
    public byte[] encrypt(byte[] inputBytes) {
        // Output is the Base64 text of the input as bytes; no key or salt is used, so anyone can
        // reverse it.
        return Base64.encode(inputBytes);
    }

    protected byte[] decrypt(byte[] inputBytes) {
        return Base64.decode(inputBytes);
    }

    public boolean isUserSaltSupported() {
        return false;
    }
}

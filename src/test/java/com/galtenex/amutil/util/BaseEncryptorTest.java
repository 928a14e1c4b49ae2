/*
 * Tests BaseEncryptor's registry of encryptors by id. An id is either a bare name or name:salt.
 * Each test gets an IEncryptor from getInstance, encrypts with it, and checks that
 * decryptPassphrase turns the stored name:ciphertext value back into the text. The host-bound
 * encryptors read the thread property agentIpAddr. The tests set that property, and the @After
 * method removes it so an address cannot carry into a later test on the same thread.
 */
package com.galtenex.amutil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galtenex.amutil.util.encryptor.ClearTextEncoder;

import org.junit.After;
import org.junit.Test;

public class BaseEncryptorTest {

    /**
     * Every encryptor name the registry is expected to know. The round-trip test takes each one
     * twice: once unsalted and once with the user salt s4lt.
     */
    private static final String[] ENCRYPTORS = { "Base64Encoder", "ClearTextEncoder", "PbeEncryptor",
        "TripleDesEncryptor", "HostBasedPbeEncryptor", "HostBasedTripleDesEncryptor", "HostBasedXorEncryptor" };

    @After
    public void clearAgent() {
        BaseEncryptor.removeThreadProperty("agentIpAddr");
    }

    /**
     * Builds the single-field form: the encryptor's own id, a colon, then the encoded ciphertext.
     * A salted id carries its salt, so such a value reads name:salt:ciphertext.
     */
    private static String singleField(String encryptorId, String passphrase) {
        IEncryptor encryptor = BaseEncryptor.getInstance(encryptorId);
        return encryptor.getEncryptorId() + ":" + encryptor.encryptAndEncode(passphrase);
    }

    @Test
    public void decryptsWhatEachEncryptorMadeWithAndWithoutSalt() {
        for (String name : ENCRYPTORS) {
            for (String encryptorId : new String[] { name, name + ":s4lt" }) {
                String value = singleField(encryptorId, "pass phrase");
                // Some encryptors drop the salt from their id, as Base64Encoder does further down,
                // so only the name prefix is checked.
                assertTrue(value, value.startsWith(name + ":"));
                assertEquals(encryptorId, "pass phrase", BaseEncryptor.decryptPassphrase(value));
            }
        }
    }

    @Test
    public void userSaltEntersTheIdAndTheKey() {
        IEncryptor encryptor = BaseEncryptor.getInstance("TripleDesEncryptor:one");
        assertEquals("TripleDesEncryptor:one", encryptor.getEncryptorId());
        assertEquals("one", encryptor.getUserSalt());
        // The same input under salts one and two must give different ciphertext, which shows the
        // salt enters the key and not just the id.
        assertNotEquals(encryptor.encryptAndEncode("x"), BaseEncryptor.getInstance("TripleDesEncryptor:two").encryptAndEncode("x"));
        assertEquals("Base64Encoder", BaseEncryptor.getInstance("Base64Encoder:ignored").getEncryptorId());
    }

    @Test
    public void pbeEncryptionIsSaltedAndStillDecrypts() {
        IEncryptor encryptor = BaseEncryptor.getInstance("PbeEncryptor");
        String first = encryptor.encryptAndEncode("same");
        String second = encryptor.encryptAndEncode("same");
        // Two encryptions of the same text differ, yet both must decrypt. So whatever varies per
        // call has to travel inside the ciphertext.
        assertNotEquals(first, second);
        // This two-argument form takes the bare ciphertext and the encryptor id separately.
        assertEquals("same", BaseEncryptor.decryptPassphrase(first, "PbeEncryptor"));
        assertEquals("same", BaseEncryptor.decryptPassphrase(second, "PbeEncryptor"));
    }

    @Test
    public void hostBasedEncryptorsUseTheAgentAddress() {
        for (String name : new String[] { "HostBasedPbeEncryptor", "HostBasedTripleDesEncryptor", "HostBasedXorEncryptor" }) {
            BaseEncryptor.setThreadProperty("agentIpAddr", "agent-one");
            String value = singleField(name, "host bound");
            assertEquals("host bound", BaseEncryptor.decryptPassphrase(value));
            BaseEncryptor.setThreadProperty("agentIpAddr", "agent-two");
            String other;
            // Under a different agent address the plain text must not come back. Either a wrong
            // value or a SecurityException passes, and the exception is counted as null.
            try {
                other = BaseEncryptor.decryptPassphrase(value);
            } catch (SecurityException e) {
                other = null;
            }
            assertNotEquals(name, "host bound", other);
        }
    }

    @Test
    public void valuesWithoutAnEncryptorIdComeBackUnchanged() {
        // Unknown ids, plain text and an empty ciphertext all come back unchanged. For
        // ClearTextEncoder only the first colon splits, so the colon in a:b survives.
        assertEquals("NoSuchEncryptor:abc", BaseEncryptor.decryptPassphrase("NoSuchEncryptor:abc"));
        assertEquals("plain", BaseEncryptor.decryptPassphrase("plain"));
        assertEquals("PbeEncryptor:", BaseEncryptor.decryptPassphrase("PbeEncryptor:"));
        assertEquals("a:b", BaseEncryptor.decryptPassphrase("ClearTextEncoder:a:b"));
    }

    @Test
    public void getInstanceAndValidIds() {
        // A null id falls back to ClearTextEncoder. A salt suffix leaves an id valid, while an
        // unknown name or the base class's own name is rejected.
        assertTrue(BaseEncryptor.getInstance(null) instanceof ClearTextEncoder);
        assertTrue(BaseEncryptor.isValidEncryptorId("PbeEncryptor:salt"));
        assertFalse(BaseEncryptor.isValidEncryptorId("NoSuchEncryptor"));
        assertFalse(BaseEncryptor.isValidEncryptorId("BaseEncryptor"));
    }

    @Test(expected = SecurityException.class)
    public void undecodableValueFails() {
        // Text that cannot be decoded as TripleDes ciphertext raises SecurityException instead of
        // coming back unchanged.
        BaseEncryptor.decryptPassphrase("!!", "TripleDesEncryptor");
    }
}

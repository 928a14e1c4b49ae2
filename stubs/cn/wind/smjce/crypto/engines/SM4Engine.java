/*
 * Stand-in for the SM4 block cipher engine of the SM crypto library, which no registry serves.
 * SMCryptoLoader only checks that this class is on the classpath; it holds no cipher.
 */
package cn.wind.smjce.crypto.engines;

public class SM4Engine {
}

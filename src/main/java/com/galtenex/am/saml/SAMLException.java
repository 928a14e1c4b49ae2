package com.galtenex.am.saml;

/**
 * A failure while processing a SAML message.
 */
public class SAMLException extends Exception {

    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The response lacks or holds wrong content.
     */
    public static class InvalidResponseException extends SAMLException {

        public InvalidResponseException(String message) {
            super(message);
        }

        public InvalidResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A time in the message lies outside the accepted range.
     */
    public static class InvalidTimeException extends SAMLException {

        /**
         * It covers both an issue instant outside the window and unmet Conditions times.
         */
        public InvalidTimeException(String message) {
            super(message);
        }
    }

    /**
     * The message's signature is missing or does not validate.
     */
    public static class SignatureValidationException extends SAMLException {

        public SignatureValidationException(String message) {
            super(message);
        }

        /**
         * This takes the cause's message, so a cause without a message leaves this exception
         * without one.
         */
        public SignatureValidationException(Throwable cause) {
            super(cause.getMessage(), cause);
        }

        public SignatureValidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

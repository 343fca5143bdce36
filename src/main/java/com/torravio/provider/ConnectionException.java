package com.torravio.provider;

/**
 * This class is used to indicate failure to connect to TorraVio API
 */
public class ConnectionException extends Exception {
    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;
    public ConnectionException(String msg) {
        super(msg);
    }

    public ConnectionException() {
        super();
    }
}

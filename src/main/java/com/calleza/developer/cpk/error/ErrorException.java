/*
 * Checked exception that can carry a string code beside its message or cause; getCode returns null
 * for instances built by the constructors that take no code.
 */
package com.calleza.developer.cpk.error;

public class ErrorException extends Exception {
    private String message;
    private String code;
    public ErrorException() {
    }

    public String getCode() {
        return code;
    }

    public ErrorException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * The message goes only to the superclass here, so getMessage still returns it.
     */
    public ErrorException(String message, String code) {
        super(message);
        this.code = code;
    }

    public ErrorException(Throwable cause) {
        super(cause);
    }

    public ErrorException(Throwable cause, String code) {
        super(cause);
        this.code = code;
    }

    public ErrorException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

}

package com.mc.exception;

/**
 * Thrown when the user's permission on a datasource refuses an operation.
 */
public class PermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionException(String message) {
        super(message);
    }
}

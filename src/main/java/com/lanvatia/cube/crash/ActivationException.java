/*
 * Unchecked exception that carries only a message and is raised when activation fails.
 */
package com.lanvatia.cube.crash;

/**
 * 激活失败
 */
public class ActivationException extends RuntimeException {
    public ActivationException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception with a message and an optional cause; the parameter tests expect it when a
 * variable, function or related value cannot be resolved.
 */
package org.melvilia.core.exception;

/**
 * 运行时异常, 用于报告用例处理中的错误
 * </p>
 */
public class BeaconException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BeaconException(String message) {
        super(message);
    }

    public BeaconException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Wraps failures in an unchecked exception that carries an ErrorEnum code next to the message.
 * Constructors given an ErrorEnum without a message use that code's description as the message.
 */
package com.quanorio.jss;

import com.quanorio.jss.transfer.utils.enums.ErrorEnum;

public class JssRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorEnum error;

    public JssRuntimeException(ErrorEnum error) {
        super(error.getDescription());
        this.error = error;
    }
    public JssRuntimeException(ErrorEnum error, Throwable e) {
        super(error.getDescription(), e);
        this.error = error;
    }

    public JssRuntimeException(ErrorEnum error, String message) {
        super(message);
        this.error = error;
    }

    /**
     * Constructors that take no ErrorEnum record InternalError, so getError never returns null
     * through them.
     */
    public JssRuntimeException(String message, Throwable e) {
        super(message, e);
        this.error = ErrorEnum.InternalError;
    }

    public JssRuntimeException(String message) {
        super(message);
        this.error = ErrorEnum.InternalError;
    }


    public JssRuntimeException(ErrorEnum error, String message, Throwable e) {
        super(message, e);
        this.error = error;
    }

    public JssRuntimeException(Throwable e) {
        super(e);
        this.error = ErrorEnum.InternalError;
    }

    public ErrorEnum getError() {
        return error;
    }
}

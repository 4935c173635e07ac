/*
 * Checked exception that carries only a message, handed straight to Exception.
 */
package com.quanorio.jss.transfer.exception;

public class MessageFormatException extends Exception {
    public MessageFormatException(String msg) {
        super(msg);
    }
}

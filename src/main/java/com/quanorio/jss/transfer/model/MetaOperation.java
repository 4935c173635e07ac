/*
 * Four kinds of metadata change, each constructed with a display label string.
 */
package com.quanorio.jss.transfer.model;

public enum MetaOperation {
    NOOP("NoOp"),
    PUT("Put"),
    DELETE("Delete"),
    UPDATE("Update");

    private String operation;


    MetaOperation(String operation) {
        this.operation = operation;
    }

}

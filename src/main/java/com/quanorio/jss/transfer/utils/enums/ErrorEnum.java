package com.quanorio.jss.transfer.utils.enums;

/**
 * Error kinds carried by JssRuntimeException; the description is the default message.
 */
public enum ErrorEnum {
    InternalError("We encountered an internal error. Please try again."),
    InvalidArgument("Invalid argument."),
    CheckFail("The check of the transferred object failed.");

    private String description;

    ErrorEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Static guards that throw a JssRuntimeException carrying the given ErrorEnum when a condition is
 * false, optionally with a message; execution continues only when the condition holds.
 */
package com.quanorio.jss.transfer.utils;

import com.quanorio.jss.JssRuntimeException;
import com.quanorio.jss.transfer.utils.enums.ErrorEnum;

public class Precondition {


    public static void assertion(boolean expression, ErrorEnum error) {
        if (!expression) {
            throw new JssRuntimeException(error);
        }
    }

    public static void assertion(boolean expression, ErrorEnum error, String message) {
        if (!expression) {
            throw new JssRuntimeException(error, message);
        }
    }

    public static void assertion(boolean expression, ErrorEnum error,
                              String format, Object... args) {
        if (!expression) {
            // The format string is expanded only when the check fails, so a passing check does no
            // string building.
            throw new JssRuntimeException(error,String.format(format, args));
        }
    }


}

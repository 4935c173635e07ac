/*
 * Lists the three object operations a policy statement can name.
 */
package com.taltevik.jss.domain.policy;

public enum Action {

    GetObject,
    PutObject,
    DeleteObject

}

/*
 * Storage class values whose toString gives the wire string, so ReducedRedundancy prints as
 * REDUCED_REDUNDANCY.
 */
package com.taltevik.jss.domain;

public enum StorageClass {
    STANDARD("STANDARD"),
    ReducedRedundancy("REDUCED_REDUNDANCY");

    private String storageClass;

    StorageClass(String storageClass) {
        this.storageClass = storageClass;
    }


    @Override
    public String toString() {
        return storageClass;
    }
}

/*
 * Wraps the StorageObject fetched by a get-object call and lets it be read or replaced.
 */
package com.taltevik.jss.domain.result;

import com.taltevik.jss.domain.StorageObject;

/**
 * 所要获取的对象内容，使用getObject(GetObjectRequest request)方法时，返回该对象</br>
 *
 */
public class GetObjectResult {

    private StorageObject storageObject;

    /**
     * Stores the given object as is; no null check, so the wrapped object may be null.
     */
    public GetObjectResult(StorageObject storageObject) {
        this.storageObject = storageObject;
    }

    public StorageObject getStorageObject() {
        return storageObject;
    }

    
    public void setStorageObject(StorageObject storageObject) {
        this.storageObject = storageObject;
    }

}

package com.taltevik.jss.domain.request;

import com.taltevik.jss.domain.ObjectMetadata;

import java.io.File;
import java.io.InputStream;

/**
 * Object 上传 taltevik.jss.service 请求
 *
 */
public class ResumableUploadRequest extends BaseRequest {
    /**
     * File constructors leave inputStream null, and stream constructors leave file null. Encrypt
     * defaults to false when the constructor does not take it.
     */
    private File file;

    private InputStream inputStream;
    
    private boolean encrypt;

    private ObjectMetadata metadata;
    
    /**
     * Null unless set through setStorageClass or withStorageType.
     */
    private String storageClass;

    public ResumableUploadRequest(String bucketName, String objectKey, File file) {
        this(bucketName, objectKey, file, null, false);
    }

    /**
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param file upload file
     * @param encrypt encrypt object
     */
    public ResumableUploadRequest(String bucketName, String objectKey, File file, boolean encrypt) {
        this(bucketName, objectKey, file, null, encrypt);
    }

    /**
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param file upload file
     * @param metadata object metadata
     * @param encrypt encrypt object
     */
    public ResumableUploadRequest(String bucketName, String objectKey, File file, ObjectMetadata metadata, boolean encrypt) {
        super(bucketName, objectKey);
        this.file = file;
        this.metadata = metadata;
        this.encrypt = encrypt;
    }

    /**
     *  build a objcet on a stream
     * @param bucketName bucket name
     * @param objectKey object key
     * @param stream input stream
     */
    public ResumableUploadRequest(String bucketName, String objectKey, InputStream stream) {
        // Passes encrypt as false through the five-argument stream constructor.
        this(bucketName, objectKey, stream, null, false);
    }

    /**
     * 
     * @param bucketName bucket name
     * @param objectKey object key
     * @param stream input stream
     * @param encrypt encrypt object
     */
    public ResumableUploadRequest(String bucketName, String objectKey, InputStream stream, boolean encrypt) {
        this(bucketName, objectKey, stream, null, encrypt);
    }
    
    public ResumableUploadRequest(String bucketName, String objectKey, InputStream inputStream,
            ObjectMetadata metadata, boolean encrypt) {
        super(bucketName, objectKey);
        this.inputStream = inputStream;
        this.metadata = metadata;
        this.encrypt = encrypt;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
    
    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
    
    /**
     * Sets the same storageClass field as setStorageClass and returns this, so calls can be
     * chained.
     */
    public ResumableUploadRequest withStorageType(String storageClass) {
        this.storageClass = storageClass;
        return this;
    }
}

package com.taltevik.jss.domain.request;

import com.taltevik.jss.domain.ObjectMetadata;

import java.io.File;
import java.io.InputStream;

/**
 * Object 上传 taltevik.jss.service 请求
 *
 */
public class PutObjectRequest extends BaseRequest {
    /**
     * Holds the upload source. File constructors set file, and stream constructors set
     * inputStream. The other field stays null.
     */
    private File file;

    private InputStream inputStream;
    
    private ObjectMetadata metadata;

    private boolean encrypt = false;
    
    private String storageClass;
    
    // inputStream length
    private long length;

    public PutObjectRequest(String bucketName, String objectKey, File file) {
        this(bucketName, objectKey, file, null, false);
    }

    /**
     *
     * @param bucketName bucket name
     * @param objectKey object key
     * @param file upload file
     * @param encrypt encrypt object
     */
    public PutObjectRequest(String bucketName, String objectKey, File file, boolean encrypt) {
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
    public PutObjectRequest(String bucketName, String objectKey, File file, ObjectMetadata metadata, boolean encrypt) {
        super(bucketName, objectKey);
        this.file = file;
        this.encrypt = encrypt;
        this.metadata = metadata;
    }

    /**
     *  build a objcet on a stream
     * @param bucketName bucket name
     * @param objectKey object key
     * @param stream input stream
     * @param length the input stream length
     * @param encrypt encrypt object
     */
    public PutObjectRequest(String bucketName, String objectKey, InputStream stream,
                            long length, boolean encrypt) {
        // Delegates with null metadata, then sets length and encrypt afterwards. The delegated
        // constructor sets neither, so this order keeps them.
        this(bucketName, objectKey, stream, null);
        this.length = length;
        this.encrypt = encrypt;
    }

    /**
     * Leaves length at 0 and encrypt at false. Metadata may be null.
     */
    public PutObjectRequest(String bucketName, String objectKey, InputStream inputStream, ObjectMetadata metadata) {
        super(bucketName, objectKey);
        this.inputStream = inputStream;
        this.metadata = metadata;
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

   
    public void setMetadata(ObjectMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public void setEncryptData(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public long getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
    
    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }
    
    /**
     * Same as setStorageClass but returns this, so calls can be chained.
     */
    public PutObjectRequest withStorageClass(String storageClass) {
        this.storageClass = storageClass;
        return this;
    }

}

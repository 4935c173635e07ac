/*
 * Request to create a bucket that hands only the bucket name to BaseRequest.
 */
package com.taltevik.jss.domain.request;

public class CreateBucketRequest extends BaseRequest{

    public CreateBucketRequest() {
        super();
    }

    /**
     * redundantData is accepted but never stored or forwarded.
     */
    public CreateBucketRequest(String bucketName, int redundantData) {
        super(bucketName);
    }
}

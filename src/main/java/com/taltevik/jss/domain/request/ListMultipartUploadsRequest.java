/*
 * Request to list a bucket's multipart uploads, carrying only the bucket name.
 */
package com.taltevik.jss.domain.request;

public class ListMultipartUploadsRequest extends BaseRequest {

    public ListMultipartUploadsRequest(String bucketName) {
        super(bucketName);
    }
}

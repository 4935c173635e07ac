/*
 * Request for an object's header information, identified by bucket name and key.
 */
package com.taltevik.jss.domain.request;

/**
 * Object 头信息 taltevik.jss.service 请求
 *
 */
public class HeadObjectRequest extends BaseRequest {


    public HeadObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }


}

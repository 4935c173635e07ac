/*
 * Request to delete one object, given its bucket name and object key.
 */
package com.taltevik.jss.domain.request;

/**
 * Object 删除 taltevik.jss.service 请求
 *
 */
public class DeleteObjectRequest extends BaseRequest {

	
	public DeleteObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }

}

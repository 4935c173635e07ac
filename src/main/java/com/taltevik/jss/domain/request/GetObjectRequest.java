/*
 * Request to read an object by bucket and key, with an optional byte range held as a long array.
 */
package com.taltevik.jss.domain.request;

/**
 * Object 获取 taltevik.jss.service 请求
 *
 */
public class GetObjectRequest extends BaseRequest {
    
    /**
     * Holds one element (start only, via setRange(long)) or two (start, end); stays null when no
     * range is given.
     */
    private long[] range;
    
    
	public GetObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }
	
	
	public GetObjectRequest(String bucketName, String objectKey, long[] range) {
	    super(bucketName, objectKey);
	    this.range = range;
	}
    public long[] getRange() {
		return range;
	}
	public void setRange(long start) {
		this.range = new long[] { start };
	}
	public void setRange(long start, long end) {
        this.range = new long[] { start, end };
    }

	/**
	 * Replaces any earlier range with a two-element one and returns this for chaining.
	 */
	public GetObjectRequest withRange(long start, long end) {
        this.setRange(start, end);
        return this;
    }
    
}

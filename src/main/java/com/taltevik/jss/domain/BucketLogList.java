/*
 * Jackson binding holder: the JSON property bucketLogs maps to the list of BucketLog entries.
 */
package com.taltevik.jss.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class BucketLogList {
	@JsonProperty("bucketLogs")
	private List<BucketLog> bucketLogs;

	public List<BucketLog> getBucketLogs() {
		return bucketLogs;
	}

	public void setBucketLogs(List<BucketLog> bucketLogs) {
		this.bucketLogs = bucketLogs;
	}


}

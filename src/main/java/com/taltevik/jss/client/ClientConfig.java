/*
 * Mutable client settings with defaults for retries, connections, two timeouts, endpoint host,
 * part size, multipart threshold and maximum object size.
 */
package com.taltevik.jss.client;

public class ClientConfig {

	/**
	 * 1024 * 1024 * 100 = 104,857,600 bytes, small enough for int arithmetic before widening to
	 * long.
	 */
	private static final long DEFAULT_MULTIPART_UPLOAD_SIZE = 1024 * 1024 * 100;
	private static final long DEFAULT_PART_SIZE = 1024 * 1024 * 100;
	/**
	 * The leading 1024L makes the product long: 1024^4 * 5 = 5,497,558,138,880 bytes, which int
	 * arithmetic would overflow.
	 */
	private static final long MAX_OBJECT_SIZE = 1024L * 1024 * 1024 * 1024 * 5L;

	protected int maxErrorRetry = 3;
	protected int maxConnections = 128;
	protected int socketTimeout = 50000;
	protected int connectionTimeout = 50000;
	protected String endpoint = "s.taltevik.com";
	protected long partSize = DEFAULT_PART_SIZE;
	protected long multipartUploadSize = DEFAULT_MULTIPART_UPLOAD_SIZE;
	/**
	 * Unlike the other settings it has no setter, so only subclass or same-package code can change
	 * it.
	 */
	protected long maxObjectSize = MAX_OBJECT_SIZE;

	public int getMaxErrorRetry() {
		return maxErrorRetry;
	}

	public void setMaxErrorRetry(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public long getPartSize() {
		return partSize;
	}

	public long getMultipartUploadSize() {
		return multipartUploadSize;
	}

	public long getMaxObjectSize() {
		return maxObjectSize;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setPartSize(long partSize) {
		this.partSize = partSize;
	}

	public void setMultipartUploadSize(long multipartUploadSize) {
		this.multipartUploadSize = multipartUploadSize;
	}
}

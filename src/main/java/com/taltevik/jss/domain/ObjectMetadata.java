/*
 * Holds object metadata in two maps: user metadata as string pairs, and standard headers as raw
 * values keyed by header name. Typed getters cast the stored value, so a value put with setHeader
 * under one of those names must have the type its getter expects. Otherwise the getter throws
 * ClassCastException: for example, setHeader with Content-Length and the string 10 makes
 * getContentLength fail, because it casts to Long.
 */
package com.taltevik.jss.domain;

import com.taltevik.jss.constant.CommonConstants;
import com.taltevik.jss.constant.JssHeaders;
import com.taltevik.jss.domain.acl.CannedAccessControlList;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata {

	/**
	 * getUserMetadata returns this map itself, so changes made through the getter edit this
	 * object.
	 */
	private Map<String, String> userMetadata = new HashMap<String, String>();
	private Map<String, Object> metadata = new HashMap<String, Object>();

	public Map<String, String> getUserMetadata() {
		return userMetadata;
	}

	/**
	 * Copies the entries rather than keeping the argument; a null or empty argument leaves the map
	 * empty after the clear.
	 */
	public void setUserMetadata(Map<String, String> userMetadata) {
		this.userMetadata.clear();
		if (userMetadata == null || userMetadata.isEmpty()) {
			return;
		}
		this.userMetadata.putAll(userMetadata);
	}

	public void setHeader(String key, Object value) {
		this.metadata.put(key, value);
	}

	public void addUserMetadata(String key, String value) {
		this.userMetadata.put(key, value);
	}

	public Date getLastModified() {
		return (Date) metadata.get(JssHeaders.LAST_MODIFIED);
	}

	public void setLastModified(Date lastModified) {
		metadata.put(JssHeaders.LAST_MODIFIED, lastModified);
	}

	public String getRawExpiresValue() {
		return (String) metadata.get(JssHeaders.EXPIRES);
	}

	public void setExpirationTime(Date expirationTime) {

	}


	public long getContentLength() {
		Long contentLen = (Long) metadata.get(JssHeaders.CONTENT_LENGTH);
		// A missing length reads as 0, so an absent header and an empty object look alike.
		return contentLen == null ? 0 : contentLen.longValue();
	}

	public void setContentLength(long contentLength) {
		// Autoboxed to Long, which matches the cast in getContentLength.
		metadata.put(JssHeaders.CONTENT_LENGTH, contentLength);
	}

	public String getContentType() {
		return (String) metadata.get(JssHeaders.CONTENT_TYPE);
	}

	public void setContentType(String contentType) {
		metadata.put(JssHeaders.CONTENT_TYPE, contentType);
	}

	public String getContentMD5() {
		return (String) metadata.get(JssHeaders.CONTENT_MD5);
	}

	public void setContentMD5(String contentMd5) {
		metadata.put(JssHeaders.CONTENT_MD5, contentMd5);
	}

	public String getContentEncoding() {
		return (String) metadata.get(JssHeaders.CONTENT_ENCODING);
	}

	public void setContentEncoding(String contentEncoding) {
		metadata.put(JssHeaders.CONTENT_ENCODING, contentEncoding);
	}

	public String getCacheControl() {
		return (String) metadata.get(JssHeaders.CACHE_CONTROL);
	}

	public void setCacheControl(String cacheControl) {
		metadata.put(JssHeaders.CACHE_CONTROL, cacheControl);
	}

	public String getContentDisposition() {
		return (String) metadata.get(CommonConstants.CONTENT_DISPOSITION);
	}

	public void setContentDisposition(String contentDisposition) {
		metadata.put(CommonConstants.CONTENT_DISPOSITION, contentDisposition);
	}

	public String getETag() {
		return (String) metadata.get(JssHeaders.ETAG);
	}

	public String getObjectType() {
		return (String) metadata.get(JssHeaders.X_JSS_OBJECT_TYPE);
	}

	public void setObjectAcl(CannedAccessControlList cannedAcl) {
		// A null ACL is stored as an empty string rather than removing the entry.
		metadata.put(JssHeaders.X_JSS_OBJECT_ACL, cannedAcl != null ? cannedAcl.toString() : "");
	}

	/**
	 * Read-only view that still reflects later setter calls.
	 */
	public Map<String, Object> getRawMetadata() {
		return Collections.unmodifiableMap(metadata);
	}

}

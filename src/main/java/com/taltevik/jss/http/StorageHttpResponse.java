/*
 * Wraps an Apache HttpResponse and exposes its status, body stream and headers. close releases the
 * connection by consuming the entity.
 */
package com.taltevik.jss.http;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class StorageHttpResponse implements Closeable{
	private HttpResponse response;
	public StorageHttpResponse(HttpResponse resp){
		response = Preconditions.checkNotNull(resp);
	}
	public HttpEntity getEntity(){
		return response.getEntity();
	}
	public InputStream getInput() {
		try {
			return response.getEntity().getContent();
		} catch (Exception e) {
			close();
			throw Throwables.propagate(e);
		}
	}
	public int getStatus() {
		 return response.getStatusLine().getStatusCode();
	}
	public Map<String, String> getHeades() {
		return adaptHeaders(response.getAllHeaders());
	}
	private Map<String, String> adaptHeaders(Header[] headers) {
		// Repeated header names collapse to the last value received, and the returned map cannot
		// be modified.
		Map<String,String> map = Maps.newHashMap();
		for(Header h : headers){
			map.put(h.getName(), h.getValue());
		}
		return ImmutableMap.copyOf(map);
	}

	@Override
	public void close() {
		// consumeQuietly ignores a null entity and swallows I/O errors, so close never throws from
		// here.
		EntityUtils.consumeQuietly(response.getEntity());
	}
}

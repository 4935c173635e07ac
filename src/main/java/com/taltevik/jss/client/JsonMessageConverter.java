/*
 * Static JSON helpers sharing one Jackson ObjectMapper that ignores unknown properties, so extra
 * fields in server replies do not fail parsing; every failure is rethrown unchecked through
 * Throwables.propagate.
 */
package com.taltevik.jss.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonMessageConverter {
	private JsonMessageConverter() {
	}

	private static ObjectMapper objectMapper;

	static {
		objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static <T> T read(Class<T> type, HttpResponse response) {
		Preconditions.checkNotNull(response, "HttpResponse is null");
		try {
			if (response.getEntity() == null) {
				// A response without an entity yields a new instance from the no-arg constructor
				// instead of null.
				return type.newInstance();
			} else {
				return (T) objectMapper.readValue(response.getEntity().getContent(), objectMapper.constructType(type));
			}
		} catch (final Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public static <T> T read(Class<T> type, HttpEntity entity) {
		try {
			// Unlike the response overload, this returns null when the entity is missing or its
			// length is zero or unknown (negative).
			if (entity == null || entity.getContentLength() <= 0) {
				return null;
			} else {
				return (T) objectMapper.readValue(entity.getContent(), objectMapper.constructType(type));
			}
		} catch (final Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public static <T> T read(Class<T> type, String json) {
		try {
			// getBytes() encodes with the platform default charset.
			return objectMapper.readValue(json.getBytes(), type);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public static String write(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
}

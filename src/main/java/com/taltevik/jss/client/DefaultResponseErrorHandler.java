/*
 * Decides whether an HTTP response from the storage service is a failure and converts failures
 * into exceptions. hasError judges by status code and, for copy requests and multipart-completion
 * POSTs, also by scanning a buffered body. handleError buffers and logs the body, then maps the
 * status to a client, server or generic runtime exception. Buffering with BufferedHttpEntity lets
 * the body be read again after these checks consume it.
 */
package com.taltevik.jss.client;

import com.google.common.base.Throwables;
import com.taltevik.jss.domain.StorageError;
import com.taltevik.jss.exception.StorageClientException;
import com.taltevik.jss.exception.StorageServerException;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.ResponseErrorHandler;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class DefaultResponseErrorHandler implements ResponseErrorHandler {

	private static Log log = LogFactory.getLog(DefaultResponseErrorHandler.class);

	/**
	 * Any code other than 2xx and 567 is an error. For copy requests and
	 * multipart-complete POSTs, a body containing "code" is also an error.
	 */
	@Override
	public boolean hasError(Request request, HttpResponse response) {
		int code = getHttpCode(response);
		int internalTimeoutError = 567;
		if (code / 100 != 2 && code != internalTimeoutError) {
			return true;
		}
		if (request.getHeaders().containsKey("x-jss-copy-source")
				|| ((request.getMethod() == HttpMethod.POST) && request.getParameters().containsKey("uploadId"))) {
			// Buffer before reading, so the body scanned here is still readable by whoever parses
			// the successful response.
			buffer(response);
			return hasError(response);
		}
		return false;
	}

	/**
	 * Matches "code" case-insensitively anywhere in the body; an unreadable body counts as no
	 * error.
	 */
	private boolean hasError(HttpResponse response) {
		try {
			String responseMessage = EntityUtils.toString(response.getEntity());
			if (responseMessage.toLowerCase().contains("code")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static void buffer(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				response.setEntity(new BufferedHttpEntity(entity));
			} catch (IOException e) {
				Throwables.propagate(e);
			}
		}
	}

	private int getHttpCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	@Override
	public void handleError(HttpResponse response) {
		int code = getHttpCode(response);
		buffer(response);
		try {
			log.warn("Jss response:" + EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
		}
		// Below 500 the body is parsed as a StorageError, which is empty if there is no body; code
		// InternalError becomes a server exception with its request id, and every other code a
		// client exception.
		if (code < 500) {
			StorageError error = JsonMessageConverter.read(StorageError.class, response);
			error.setHttpStatusCode(code);
			if ("InternalError".equals(error.getCode())) {
				throw new StorageServerException(error.getRequestId());
			}
			throw new StorageClientException(error);
		} else if (code == 500) {
			// For 500 the request id comes from the first x-jss-request-id header, or stays null
			// if none is sent.
			Header[] headers = response.getHeaders("x-jss-request-id");
			String requestId = null;
			if (headers != null && headers.length > 0) {
				requestId = headers[0].getValue();
			}
			throw new StorageServerException(requestId);
		}
		else if (code == 504) {
			throw new RuntimeException(new IOException("Unable to connect to JSS server,Bad Gateway or network busy"));
		}
		// Any other status, e.g. 502, ends here.
		throw new RuntimeException(new IOException("Unknown IO Exception,Http Code = " + code));

	}

}

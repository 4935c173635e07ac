/*
 * Validates access key, secret key and endpoint, builds a new JingdongStorageService with that
 * endpoint, stores it and its credential in static fields and returns it. Each call replaces the
 * stored instance, and the synchronized methods keep concurrent calls from interleaving those
 * writes.
 */
package com.taltevik.jss.client;

import com.taltevik.jss.Credential;
import com.taltevik.jss.JingdongStorageService;
import com.taltevik.jss.exception.InvalidCredentialsException;

public class ServiceProvider {
	private static Credential credential;
	private static JingdongStorageService jss;

	public static synchronized JingdongStorageService getService(Credential cred, String endpoint) {
		checkCredentials(cred.getAccessKeyId(), cred.getSecretAccessKeyId(), endpoint);
		credential = cred;
		jss = new JingdongStorageService(cred);
		jss.setEndpoint(endpoint);
		return jss;
	}

	public static synchronized JingdongStorageService getService(Credential cred, ClientConfig clientCnf, String endpoint) {
		checkCredentials(cred.getAccessKeyId(), cred.getSecretAccessKeyId(), endpoint);
		credential = cred;
		jss = new JingdongStorageService(cred, clientCnf);
		jss.setEndpoint(endpoint);
		return jss;
	}

	/**
	 * Argument order here is endpoint first, then access key and secret key.
	 */
	public static synchronized JingdongStorageService getService(String endPoint, String ak, String sk) {

		checkCredentials(ak, sk, endPoint);

		credential = new Credential(ak, sk);
		jss = new JingdongStorageService(credential);
		jss.setEndpoint(endPoint);
		return jss;
	}

	/**
	 * Checks run in the order access key, secret key, endpoint, and the first null or empty value
	 * throws InvalidCredentialsException.
	 */
	private static void checkCredentials(String ak, String sk, String endPoint) {
		if (null == ak || ak.equals("")) {
			throw new InvalidCredentialsException("Access key id should not be null or empty.");
		}
		if (null == sk || sk.equals("")) {
			throw new InvalidCredentialsException("Secret access key should not be null or empty.");
		}
		if (null == endPoint || endPoint.equals("")) {
			throw new InvalidCredentialsException("Endpoint should not be null or empty.");
		}
	}
}

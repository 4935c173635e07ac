/*
 * Shared client constants: SDK identifier, encoding, signing algorithm name, default endpoint, and
 * defaults for socket timeout, connections, retries and object name length.
 */
package com.taltevik.jss.constant;

public class CommonConstants {
    public static final String JSS_SDK_VERSION = "JFS-TALTEVIK-SDK-JAVA/1.0.8";
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    public static final String ENDPOINT = "s.taltevik.com";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * Format pattern for String.format: a file name a.txt gives attachment; filename="a.txt".
     */
    public static final String CONTENT_DISPOSITION_VALUE = "attachment; filename=\"%s\"";
    public static final int DEFAULT_SOCKET_TIMEOUT = 50 * 1000;
    public static final int DEFAULT_MAX_CONNECTIONS = 128;
    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final int OBJECT_NAME_MAX_LENGTH = 1022;
    public static final String RESOURCE_NAME_LOCALE = "locale";
}

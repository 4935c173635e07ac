package com.taltevik.jss;

/**
 * An access key pair; requests are signed with the secret key.
 */
public class Credential {

    private final String accessKeyId;
    private final String secretAccessKeyId;

    public Credential(String accessKeyId, String secretAccessKeyId) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKeyId = secretAccessKeyId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKeyId() {
        return secretAccessKeyId;
    }
}

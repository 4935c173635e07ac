/*
 * Facade that builds a StorageHttpClient from a credential and a config, then on the first service
 * call wraps that client in a StorageService and forwards every Service method to it. Each
 * forwarding method creates the StorageService only while the field is null, so it captures
 * whichever client exists at that moment. A later build() or setClient() replaces client but not
 * the StorageService already created. The client must exist before the first call, set by a
 * credential-taking constructor, init()/build() or setClient(); otherwise initService throws. The
 * bucket and object shortcuts at the end go through bucket(), so they also trigger that lazy
 * creation.
 */
package com.taltevik.jss;

import com.taltevik.jss.client.ClientConfig;
import com.taltevik.jss.client.StorageHttpClient;
import com.taltevik.jss.domain.Bucket;
import com.taltevik.jss.domain.BucketLog;
import com.taltevik.jss.domain.UserSpaceDetail;
import com.taltevik.jss.domain.video.VideoListResult;
import com.taltevik.jss.domain.video.VideoTaskInfo;
import com.taltevik.jss.domain.video.VideoTaskQuery;
import com.taltevik.jss.exception.StorageClientException;
import com.taltevik.jss.exception.StorageServerException;
import com.taltevik.jss.service.BucketService;
import com.taltevik.jss.service.StorageService;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * SDK Java版本入口类
 *
 */
public class JingdongStorageService implements Client, Service {

    private Credential credential;
    private ClientConfig config;
    /**
     * Replaced by every build() and by setClient(); destroy() acts on whichever one is current.
     */
    private StorageClient client;
    /**
     * Null until the first service call; created once from client by initService.
     */
    private Service storageService;
   
    /**
     * Leaves credential, config and client null, so setCredential, setClientConfig and init() or
     * setClient() must run before any service call.
     */
    public JingdongStorageService() {
    }
    
    public JingdongStorageService(String accessKey, String secretKey) {
        this(new Credential(accessKey, secretKey), null);
    }

    public JingdongStorageService(Credential credential) {
        this(credential, null);
    }

    /**
     * A null config falls back to a default ClientConfig; build() then runs at once, so the client
     * is ready without calling init().
     */
    public JingdongStorageService(Credential credential, ClientConfig config) {
        this.credential = credential;
        if (config != null) {
            this.config = config;
        } else {
            this.config = new ClientConfig();
        }
        build();
    }

    public List<Bucket> listBucket() throws StorageClientException, StorageServerException {
        if (storageService == null) {
            initService();
        }
        return storageService.listBucket();
    }

    public BucketService bucket(String bucketName) throws StorageClientException, StorageServerException {
        if (storageService == null) {
            initService();
        }
        return storageService.bucket(bucketName);
    }

    public boolean hasBucket(String bucketName) {
        if (storageService == null) {
            initService();
        }
        return storageService.hasBucket(bucketName);
    }

    public List<BucketLog> listBucketLog() {
        if (storageService == null) {
            initService();
        }
        return storageService.listBucketLog();
    }
    
    
    public boolean deleteVideoTask(String requestId) throws StorageClientException, StorageServerException {
        if (storageService == null) {
            initService();
        }
        return storageService.deleteVideoTask(requestId);
    }

    public VideoListResult searchVideoList(VideoTaskQuery parameters) {
        if (storageService == null) {
            initService();
        }
        return storageService.searchVideoList(parameters);
    }

    public VideoTaskInfo getVideoTask(String requestId) {
        if (storageService == null) {
            initService();
        }
        return storageService.getVideoTask(requestId);
    }

    public long getUserSpace() {
        if (storageService == null) {
            initService();
        }
        return storageService.getUserSpace();
    }

    public List<UserSpaceDetail> getUserSpaceDetail() {
        if (storageService == null) {
            initService();
        }
        return storageService.getUserSpaceDetail();
    }

    /**
     * Only takes effect at the next build() or init(); the current client keeps the credential it
     * was built with.
     */
    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public void setClientConfig(ClientConfig config) {
        this.config = config;
    }

    public synchronized void build() {
        this.client = new StorageHttpClient(config, credential);
    }

    public void init() {
        build();
    }

    public void setClient(StorageClient client) {
        this.client = client;
    }
    
    
    /**
     * Changes the current config object in place instead of replacing it.
     */
    public void setEndpoint(String endpoint){
    	config.setEndpoint(endpoint);
    }
    
    public void destroy() {
        client.destroy();
    }
    
    /**
     * Reached only when storageService is null; a missing client is reported as
     * IllegalArgumentException rather than producing a StorageService around null.
     */
    private synchronized void initService() {
        if (client == null) {
            throw new IllegalArgumentException("Call init method to finish initialization.");
        }
        storageService = new StorageService(client);
    }
    
    
	public void createBucket(String bucketName){
		bucket(bucketName).create();
		
	}
	
	public void deleteBucket(String bucketName){
		bucket(bucketName).delete();
	}
	
	public void deleteObject(String bucketname, String key){
		bucket(bucketname).object(key).delete();
	}
	
	public void putObject(String bucketName, String key, File file){
		bucket(bucketName).object(key).entity(file).put();
	}
	
	public void putObject(String bucketName, String key, long length, InputStream content){
	    bucket(bucketName).object(key).entity(length, content).put();
	}

}

/*
 * Checks that objects at a destination S3-compatible bucket match their sources by comparing MD5
 * digests. The source is either a local file named in a text file or an object listed from a
 * source bucket. Both public methods build clients and rate limiters from inherited settings and
 * feed work to a fixed checker pool gated by a semaphore. Each checker submits two digest tasks to
 * a second pool and joins them with a two-count latch before comparing. The disk mode records
 * results in an audit log object; the bucket mode appends them to a "<srcBucket>.diff" file.
 */
package com.quanorio.jss.transfer.service.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.util.concurrent.RateLimiter;
import com.quanorio.jss.transfer.service.AuditMD5checkLog;
import com.quanorio.jss.transfer.service.ListCheckMd5Service;
import com.quanorio.jss.transfer.utils.Constants;
import com.quanorio.jss.transfer.utils.FormatParameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

/**
 * Spring component whose limits, credentials, endpoints, buckets, prefixes and input path all come
 * from fields inherited from FormatParameter; the class itself keeps only static fields.
 */
@Component
public class ListCheckMd5ServiceImpl extends FormatParameter implements ListCheckMd5Service {

	    private static final Logger log = LoggerFactory.getLogger(ListCheckMd5ServiceImpl.class);

	    /**
	     * Each digest, source or destination, is attempted at most this many times. A success
	     * breaks out early; after three failures the slot holds the last error text instead of a
	     * digest.
	     */
	    private static final int RETRY_TIMES = 3;

	    @Override
	    public void checkMd5ForDisk() throws Exception {
	        // Turns off the AWS SDK's own MD5 validation of getObject downloads, so the digests
	        // computed here decide the result. The property is JVM-wide and stays set after the
	        // method returns.
	        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
	        int qps = taskLimitQps;
	        int thread = taskLimitThreadCount;
	        // Separate limiters allow qps permits per second each; in this mode only the
	        // destination one is used, because the source is read from local disk.
	        RateLimiter srcRateLimiter = RateLimiter.create(qps);
	        RateLimiter desRateLimiter = RateLimiter.create(qps);

	        ClientConfiguration clientConfiguration = new ClientConfiguration();
	        // Up to 500 pooled connections and a 300-second socket timeout, to allow long
	        // downloads of large objects.
	        clientConfiguration.setMaxConnections(500);
	        clientConfiguration.setSocketTimeout(300 * 1000);
	        
	        BasicAWSCredentials desbasicAWSCredentials = new BasicAWSCredentials(desAccessId, desSecretKey);

	        // Destination client with path-style addressing and an endpoint configuration that has
	        // no signing region.
	        AmazonS3 s3Dst = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(desbasicAWSCredentials))
	                .withEndpointConfiguration(
	                        new AwsClientBuilder.EndpointConfiguration(desEndpoint, null))
	                .withPathStyleAccessEnabled(true)
	                .withClientConfiguration(clientConfiguration)
	                .disableChunkedEncoding()
	                .build();

	        // Checkers block on a latch while their digest tasks run, so digest tasks get their
	        // own pool sized for two per checker; sharing one pool could leave every thread
	        // waiting on tasks queued behind it.
	        ExecutorService checkExecutor = Executors.newFixedThreadPool(thread);
	        ExecutorService md5Executor = Executors.newFixedThreadPool(thread * 2);


	        try {
	        	
	            final Semaphore semaphore = new Semaphore(thread);
	            // Each line of the input file names one local file followed by a final
	            // comma-separated field, which is dropped.
	            try(BufferedReader br = new BufferedReader(new FileReader(filePath))){
	        		String line;
	        		while((line=br.readLine())!=null) {
	        			AuditMD5checkLog auditMD5checkLog = new AuditMD5checkLog();
	        			line=line.trim();
	        			if(line.length() == 0) {
	        				continue;
	        			}
	        			String [] lineStrs = line.split(",");
	        			// Removes the last field and its comma. For "/data/a/b.bin,1024" the last
	        			// element is "1024" (4 chars), so the substring ends 5 chars before the
	        			// end, giving "/data/a/b.bin"; earlier commas stay in the path.
	        			String presignedUrl = line.substring(0,line.length()-lineStrs[lineStrs.length-1].length()-1);
	                    // Takes a permit before submitting. The key below is the path with its
	                    // first urlFilePrefix characters cut off: a value of 6 turns
	                    // "/data/a/b.bin" into "a/b.bin".
	                    semaphore.acquire();

	                    //由url获取key
	                    String srcKey = presignedUrl.substring(Integer.valueOf(urlFilePrefix));
	                    
	                    // A fresh one-count latch per line, counted down by the completion
	                    // callback. Awaiting it below makes the loop handle one line at a time.
	                    CountDownLatch countDownLatchfor1 = new CountDownLatch(1);

	                    checkExecutor.execute(new Md5ForDisk(md5Executor,
	                            srcRateLimiter,
	                            desRateLimiter,
	                            presignedUrl,
	                            auditMD5checkLog,
	                            srcKey,
	                            s3Dst,
	                            countDownLatchfor1,
	                            (task) -> {
	                                // Runs from Md5ForDisk's finally block, so the permit and the
	                                // latch are returned even if the check throws; otherwise the
	                                // reading loop would block forever.
	                                semaphore.release();
	                                countDownLatchfor1.countDown();
	                            }));
	                    countDownLatchfor1.await();
	        		}
	            }
	        } catch (InterruptedException e) {
	            // Any of these ends the loop, so the remaining lines go unchecked; other runtime
	            // exceptions propagate after the finally block runs.
	            log.error("InterruptedException", e);
	        } catch (IOException e) {
	            log.error("IOException", e);
	        } catch (SdkClientException e) {
	            log.error("SdkClientException", e);
	        } finally {
	            // shutdown does not wait for tasks, but here every submitted check has already
	            // finished, because each line's latch was awaited.
	            checkExecutor.shutdown();
	            md5Executor.shutdown();
	            s3Dst.shutdown();
	        }

	    }

	    /**
	     * One comparison of a local file against the destination object, run on the checker pool.
	     * It fans out two digest tasks, records the outcome in the audit log and then hands itself
	     * to the callback.
	     */
	    private class Md5ForDisk implements Runnable {

	        private ExecutorService md5Executor;
	        private RateLimiter srcRateLimiter;
	        /**
	         * Completion callback, invoked from run's finally block whether or not the check
	         * succeeded.
	         */
	        private Consumer<Md5ForDisk> consumer;
	        private AuditMD5checkLog auditMD5checkLog;
	        private String presignedUrl;
	        private RateLimiter desRateLimiter;
	        private String srcKey;
	        private AmazonS3 s3Dst;
	        /**
	         * Never read by run; the callback supplied by checkMd5ForDisk counts it down.
	         */
	        private CountDownLatch countDownLatchfor1;

	        Md5ForDisk(ExecutorService md5Executor, RateLimiter srcRateLimiter, RateLimiter desRateLimiter, String presignedUrl, AuditMD5checkLog auditMD5checkLog, String srcKey, AmazonS3 s3Dst, CountDownLatch countDownLatchfor1, Consumer<Md5ForDisk> consumer) {
	            this.consumer = consumer;
	            this.srcKey = srcKey;
	            this.s3Dst = s3Dst;
	            this.srcRateLimiter = srcRateLimiter;
	            this.desRateLimiter = desRateLimiter;
	            this.presignedUrl = presignedUrl;
	            this.auditMD5checkLog = auditMD5checkLog;
	            this.md5Executor = md5Executor;
	            this.countDownLatchfor1 = countDownLatchfor1;
	        }

	        @Override
	        public void run() {
	            try {
	                // Slots written by the two digest tasks, index 0 for the source and 1 for the
	                // destination. The latch await below makes their writes visible to this thread
	                // before the comparison.
	                String[] md5CheckArr = new String[]{"src-md5", "dst-md5"};
	                CountDownLatch countDownLatch = new CountDownLatch(2);
	                md5Executor.execute(() -> {
	                    for (int i = 0; i < RETRY_TIMES; ++i) {
	                        try {
	                            log.info("presignedUrl: {}", presignedUrl);
	                            // The input path is opened as a local file. Its length is recorded
	                            // before reading; File.length gives 0 for a missing file.
	                            File file = new File(presignedUrl);
	                            auditMD5checkLog.withOjectSize(file.length());
	                            try (FileInputStream fileInputStream = new FileInputStream(file)) {
	                                md5CheckArr[0] = DigestUtils.md5DigestAsHex(fileInputStream);
	                            }
	                            log.info("presignedUrlmd5: {}", presignedUrl +"|"+ md5CheckArr[0]);
	                            break;
	                        } catch (Exception e) {
	                            log.error("Exception [{}:{}]", srcBucket, srcKey, e);
	                            // Failure text replaces the digest. Source failures start with
	                            // "src:" and destination failures with "dst:", so a failed side
	                            // never equals the other side and is reported as an error.
	                            md5CheckArr[0] = "src:" + e.getMessage();
	                        }
	                    }
	                    countDownLatch.countDown();
	                });
	                md5Executor.execute(() -> {
	                    // Destination key is the source key under desPrefix, adding a slash only
	                    // when it is missing: "backup" or "backup/" with "a/b.bin" both give
	                    // "backup/a/b.bin". An empty prefix leaves the key unchanged.
	                    String deskey = srcKey;
	                    if (!desPrefix.isEmpty()) {
	                        if (desPrefix.trim().endsWith("/"))
	                            deskey = desPrefix.trim() + srcKey;
	                        else
	                            deskey = desPrefix.trim() + "/" + srcKey;
	                    }
	                    for (int i = 0; i < RETRY_TIMES; ++i) {
	                        try {
	                            // Each attempt, including each retry, takes a new permit from the
	                            // destination limiter.
	                            desRateLimiter.acquire();
	                            log.info("deskey: {}", deskey);
	                            // The whole object body is streamed through the digest rather than
	                            // loaded into memory.
	                            try (InputStream content = s3Dst.getObject(desBucket, deskey).getObjectContent()) {
	                                md5CheckArr[1] = DigestUtils.md5DigestAsHex(content);
	                            }
	                            log.info("deskeymd5: {}", deskey +"|"+ md5CheckArr[1]);
	                            break;
	                        } catch (Exception e) {
	                            log.info("deskeyException: {}", deskey);
	                            log.error("Exception [{}:{}：{}]", desBucket, deskey, e.getMessage());
	                            md5CheckArr[1] = "dst:" + e.getMessage();
	                        }
	                    }
	                    countDownLatch.countDown();
	                });
	                // Waits for both tasks. Each one counts down after its retry loop, whether it
	                // succeeded or not.
	                countDownLatch.await();
	                
	                log.info("checkmd5 :{}", srcKey +"|"+ md5CheckArr[0] + "|" + md5CheckArr[1]);
	                auditMD5checkLog.withType("checkMd5ForDisk");
	                // Equal hex digests mean SUCCESS. Error text on either side means FAILURE, and
	                // both values are kept tab-separated in the message.
	                if (md5CheckArr[0].equals(md5CheckArr[1])) {
	                    auditMD5checkLog.withMessage(srcKey+"\tSUCCESS\t"+md5CheckArr[0]+"\t"+md5CheckArr[1]);
	                    auditMD5checkLog.withResult(AuditMD5checkLog.SUCCESS);
	                } else {
	                	auditMD5checkLog.withMessage(srcKey+"\tERROR\t"+md5CheckArr[0]+"\t"+md5CheckArr[1]);
	                	auditMD5checkLog.withResult(AuditMD5checkLog.FAILURE);
	                }
	                auditMD5checkLog.withResponseTime(System.currentTimeMillis());
	                // Written once per line, after type, message, result and completion time are
	                // set.
	                auditMD5checkLog.write();
	                log.info("checkmd52 :{}", auditMD5checkLog.toString());
	            } catch (Exception e) {
	                // Only logged; the finally block still releases the reading loop.
	                log.error("Exception", e.getMessage());
	            } finally {
	                consumer.accept(this);
	            }
	        }
	    }

	    @Override
	    public void checkMd5bySDK() throws Exception {
	        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
	        int qps = taskLimitQps;
	        int thread = taskLimitThreadCount;
	        RateLimiter srcRateLimiter = RateLimiter.create(qps);
	        RateLimiter desRateLimiter = RateLimiter.create(qps);

	        // A non-empty md5Marker resumes the listing after that key instead of from the start
	        // of the prefix.
	        String marker = null;
	        if (!md5Marker.isEmpty())
	            marker = md5Marker;

	        ClientConfiguration clientConfiguration = new ClientConfiguration();
	        clientConfiguration.setMaxConnections(500);
	        clientConfiguration.setSocketTimeout(300 * 1000);
	        
	        BasicAWSCredentials srcbasicAWSCredentials = new BasicAWSCredentials(srcAccessId, srcSecretKey);
	        BasicAWSCredentials desbasicAWSCredentials = new BasicAWSCredentials(desAccessId, desSecretKey);

	        // Source client uses virtual-host addressing (path style off), while the destination
	        // keeps path style; both share one client configuration.
	        AmazonS3 s3Src = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(srcbasicAWSCredentials))
	                .withEndpointConfiguration(
	                        new AwsClientBuilder.EndpointConfiguration(srcEndpoint, null))
	                .withPathStyleAccessEnabled(false)
	                .withClientConfiguration(clientConfiguration)
	                .disableChunkedEncoding()
	                .build();

	        AmazonS3 s3Dst = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(desbasicAWSCredentials))
	                .withEndpointConfiguration(
	                        new AwsClientBuilder.EndpointConfiguration(desEndpoint, null))
	                .withPathStyleAccessEnabled(true)
	                .withClientConfiguration(clientConfiguration)
	                .disableChunkedEncoding()
	                .build();

	        ExecutorService checkExecutor = Executors.newFixedThreadPool(thread);
	        ExecutorService md5Executor = Executors.newFixedThreadPool(thread * 2);


	        // Opened in append mode, so reruns add lines to "<srcBucket>.diff" instead of
	        // replacing it. The three writers close in reverse order once the listing loop exits.
	        try (FileWriter fileWriter = new FileWriter(srcBucket + ".diff", true)) {

	            try (BufferedWriter bw = new BufferedWriter(fileWriter)) {
	                try (PrintWriter out = new PrintWriter(bw)) {

	                    ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
	                    listObjectsRequest.setBucketName(srcBucket);
	                    // For endpoints ending in either configured suffix, each listing request
	                    // carries an extra custom query parameter.
	                    if (srcEndpoint.endsWith(Constants.JCLOUDCS_ENDPOINT) || srcEndpoint.endsWith(Constants.QUANORIO_ENDPOINT))
	                        listObjectsRequest.putCustomQueryParameter(Constants.X_OSS_PROCESS, Constants.DOWNLOAD);
	                    listObjectsRequest.setPrefix(srcPrefix);
	                    if (marker != null)
	                        listObjectsRequest.setMarker(marker);

	                    // Limits in-flight checks to thread; each task releases its permit when it
	                    // is done.
	                    final Semaphore semaphore = new Semaphore(thread);
	                    ObjectListing srcObjectListing = s3Src.listObjects(listObjectsRequest);
	                    while (true) {
	                        // Each summary in the page becomes a check task; acquire stalls the
	                        // listing while thread checks are running.
	                        for (S3ObjectSummary s3ObjectSummary : srcObjectListing.getObjectSummaries()) {
	                            semaphore.acquire();
	                            final String srcKey = s3ObjectSummary.getKey();
	                            // The size written to the diff line comes from the listing, not
	                            // from the download.
	                            final long objectSize = s3ObjectSummary.getSize();
	                            checkExecutor.execute(()->{
	                                try {
	                                    String[] md5CheckArr = new String[]{"src-md5", "dst-md5"};
	                                    CountDownLatch countDownLatch = new CountDownLatch(2);
	                                    md5Executor.execute(() -> {
	                                        for (int i = 0; i < RETRY_TIMES; ++i) {
	                                            try {
	                                                // Source fetches use their own limiter, so each side
	                                                // separately gets at most qps requests per second.
	                                                srcRateLimiter.acquire();
	                                                try (InputStream content = s3Src.getObject(srcBucket, srcKey).getObjectContent()) {
	                                                    md5CheckArr[0] = DigestUtils.md5DigestAsHex(content);
	                                                }
	                                                break;
	                                            } catch (Exception e) {
	                                                log.error("Exception [{}:{}]", srcBucket, srcKey, e);
	                                                md5CheckArr[0] = "src:" + e.getMessage();
	                                            }
	                                        }
	                                        countDownLatch.countDown();
	                                    });
	                                    md5Executor.execute(() -> {
	                                        String deskey = srcKey;
	                                        if (!desPrefix.isEmpty()) {
	                                            if (desPrefix.trim().endsWith("/"))
	                                                deskey = desPrefix.trim() + srcKey;
	                                            else
	                                                deskey = desPrefix.trim() + "/" + srcKey;
	                                        }
	                                        for (int i = 0; i < RETRY_TIMES; ++i) {
	                                            try {
	                                                desRateLimiter.acquire();
	                                                try (InputStream content = s3Dst.getObject(desBucket, deskey).getObjectContent()) {
	                                                    md5CheckArr[1] = DigestUtils.md5DigestAsHex(content);
	                                                }
	                                                break;
	                                            } catch (Exception e) {
	                                                log.info("Exception [{}:{}：{}]", desBucket, deskey, e.getMessage());
	                                                md5CheckArr[1] = "dst:" + e.getMessage();
	                                            }
	                                        }
	                                        countDownLatch.countDown();
	                                    });
	                                    countDownLatch.await();
	                                    // Diff line format, tab-separated: key, size, SUCCESS or
	                                    // ERROR, source value, destination value. Example:
	                                    // "a/b.bin", 1024, SUCCESS and the two equal hex digests.
	                                    if (md5CheckArr[0].equals(md5CheckArr[1]))
	                                        out.println(srcKey +"\t"+objectSize+"\tSUCCESS\t"+ md5CheckArr[0] + "\t" + md5CheckArr[1]);
	                                    else
	                                        out.println(srcKey +"\t"+objectSize+"\tERROR\t"+ md5CheckArr[0] +"\t" + md5CheckArr[1]);
	                                    // The PrintWriter is shared by all checker threads. Its
	                                    // println locks internally, so lines do not interleave,
	                                    // and flushing after each line puts results on disk as
	                                    // they arrive.
	                                    out.flush();
	                                } catch (Exception e) {
	                                    log.error("Exception", e.getMessage());
	                                }
	                                // Released after the catch, so a failed comparison still
	                                // returns its permit.
	                                semaphore.release();
	                            });
	                        }
	                        // On the last page, taking all thread permits waits until every
	                        // outstanding check has released its own. This keeps the writers from
	                        // closing while tasks still run.
	                        if (!srcObjectListing.isTruncated()) {
	                            semaphore.acquire(thread);
	                            break;
	                        }
	                        // The next request continues the listing after the key given by the
	                        // page's next marker.
	                        listObjectsRequest.setMarker(srcObjectListing.getNextMarker());
	                        log.info("marker: {}", srcObjectListing.getNextMarker());
	                        srcObjectListing = s3Src.listObjects(listObjectsRequest);
	                    }
	                }
	            }
	        } catch (InterruptedException e) {
	            log.error("InterruptedException", e);
	        } catch (IOException e) {
	            log.error("IOException", e);
	        } catch (SdkClientException e) {
	            log.error("SdkClientException", e);
	        } finally {
	            // After a normal finish both pools are idle, since every check released its permit
	            // only after its digest tasks completed; the clients are shut down last.
	            checkExecutor.shutdown();
	            md5Executor.shutdown();
	            s3Src.shutdown();
	            s3Dst.shutdown();
	        }

	    }

}

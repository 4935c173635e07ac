/*
 * Copies one object into a destination S3-compatible bucket as a multipart upload, reading each
 * part either from a source S3 bucket by ranged GetObject or from an HTTP URL by ranged GET. It
 * inherits the injected configuration fields of FormatParameter and builds source and destination
 * clients from credential providers set up after injection. multipart starts the upload, sizes the
 * parts, submits one task per part to a pool owned by the calling thread, waits for all of them,
 * then completes or aborts. The part tasks share a synchronized list of part ETags, and the number
 * of ETags collected decides between complete and abort. A rate limiter paces requests and a
 * bandwidth limiter paces bytes read.
 */
package com.quanorio.jss.transfer.utils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.util.concurrent.RateLimiter;
import com.quanorio.jss.JssRuntimeException;
import com.quanorio.jss.transfer.service.AuditLog;
import com.quanorio.jss.transfer.utils.enums.ErrorEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
public class S3Client extends FormatParameter {

  /**
   * Destination-side credentials, built in initCredentialProvider and used by getAmazonS3Client.
   */
  private AWSCredentialsProvider provider;

  private static final Logger logger = LoggerFactory.getLogger(S3Client.class);
  /**
   * Source-side credentials, used by getAmazonSrcS3Client.
   */
  private AWSCredentialsProvider srcprovider;



  /**
   * Runs after field injection. Each provider reads the id and key fields on every getCredentials
   * call rather than storing them, and refresh does nothing.
   */
  @PostConstruct
  private void initCredentialProvider() {
    provider = new AWSCredentialsProvider() {
      @Override
      public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(desAccessId, desSecretKey);
      }

      @Override
      public void refresh() {
      }
    };
    srcprovider = new AWSCredentialsProvider() {
      @Override
      public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(srcAccessId, srcSecretKey);
      }

      @Override
      public void refresh() {
      }
    };
  }

  public String getJssEndpoint(){
    return desEndpoint;
  }

  public String getJssBucket(){
    return desBucket;
  }

  /**
   * Builds a new source client on every call, with a null signing region and chunked encoding and
   * payload signing turned off. The caller owns the client and must shut it down; multipart does
   * this in its finally block, and each PartUploaderS3Api shuts down its own client after its
   * retry loop.
   */
  public AmazonS3 getAmazonSrcS3Client(String serviceEndpoint) {
    AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, null);
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
    builder.setCredentials(srcprovider);
    builder.setEndpointConfiguration(endpointConfiguration);
    builder.disableChunkedEncoding();
    builder.setPayloadSigningEnabled(false);
    return builder.build();
  }


  public AmazonS3 getAmazonS3Client(String serviceEndpoint) {

    // This is a JVM-wide system property, so turning off the SDK's MD5 check on getObject applies
    // to every S3 client in the process, not only the one built here.
    System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
    ClientConfiguration clientConfig = new ClientConfiguration();
    // Destination requests use plain HTTP and path-style addressing, which puts the bucket in the
    // URL path instead of the host name.
    clientConfig.setProtocol(Protocol.HTTP);
    AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, "");
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
    builder.setCredentials(provider);
    builder.setEndpointConfiguration(endpointConfiguration);
    builder.disableChunkedEncoding();
    builder.setPayloadSigningEnabled(false);
    builder.setPathStyleAccessEnabled(true);
    builder.setClientConfiguration(clientConfig);

    return builder.build();
  }

  /**
   * Starts a multipart upload with the given metadata attached. The returned upload id must be
   * sent with every part request and with the final complete or abort request.
   */
  public String initUpload(AmazonS3 amazonS3, String bucket, String key,
      ObjectMetadata srcObjectMetadata) {
    InitiateMultipartUploadRequest initiateMultipartUploadRequest =
        new InitiateMultipartUploadRequest(bucket, key);
    initiateMultipartUploadRequest.setObjectMetadata(srcObjectMetadata);
    InitiateMultipartUploadResult initiateMultipartUploadResult = amazonS3.initiateMultipartUpload(
        initiateMultipartUploadRequest);
    return initiateMultipartUploadResult.getUploadId();
  }


  //客户端生成uploadId
  public static String claimUploadId(AmazonS3 client, String bucketName, String key) {
    // Same as initUpload but sends no metadata.
    InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, key);
    InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
    return result.getUploadId();
  }


  /**
   * Each calling thread gets one fixed pool, created on its first multipart call and reused by its
   * later calls. The pool size is whatever transferMultipartThreads held when the pool was
   * created.
   */
  private static final ThreadLocal<ExecutorService> threadLocalExecutorService = new ThreadLocal<>();

  //分块上传
  public CompleteMultipartUploadResult multipart(String bucketName, String presignedUrl,
      String objectKey, long objectSize, AuditLog auditLog, ObjectMetadata srcObjectMetadata,
      RateLimiter rateLimiter, RateLimiter bandwidthlimiter, boolean readUrl)
      throws Exception {


    if (threadLocalExecutorService.get() == null) {
      logger.info("thread count :" + transferMultipartThreads);
      threadLocalExecutorService.set(Executors.newFixedThreadPool(transferMultipartThreads));
    }

    ExecutorService executorService = threadLocalExecutorService.get();

    // Part tasks add ETags from pool threads, so the list is synchronized.
    List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());

    // The destination client is shared by all part tasks of this upload and is shut down near the
    // end of this method.
    AmazonS3 desS3 = getAmazonS3Client(desEndpoint);

    // If the caller supplies no metadata, it is read from the source bucket under the same key and
    // its storage class is set to STANDARD. A failure marks the audit log as failed and throws
    // before any upload is started.
    if(srcObjectMetadata == null) {
      AmazonS3 amazonSrcS3Client = getAmazonSrcS3Client(srcEndpoint);
      try{
        srcObjectMetadata = amazonSrcS3Client
            .getObjectMetadata(srcBucket, objectKey);
        srcObjectMetadata.setHeader("x-amz-storage-class", Constants.STANDARD);
      }catch (Exception e){
        auditLog.withResult(AuditLog.FAILURE);
        auditLog.withMessage("get source object meta failed");
        throw new JssRuntimeException(ErrorEnum.InternalError,"get source object meta failed",e);
      }finally {
        amazonSrcS3Client.shutdown();
      }
    }

    // Step 1: Init the multi-part upload operation flag.
    String uploadId = initUpload(desS3, bucketName, objectKey, srcObjectMetadata);
    logger.debug("Init a multipart uploads {}", uploadId);

    // Step 2: calculate the part count
    int partCount = (int) (objectSize / transferMultipartPartsize);
    // Ceiling division. For example, a 10 MiB object with 4 MiB parts gives 2 full parts plus a
    // remainder, so 3 parts. A zero-size object gives 0 parts.
    if (objectSize % transferMultipartPartsize != 0) {
      partCount += 1;
    }

    // With the 4 MiB default part size, this cap of 10000 parts rejects objects larger than about
    // 39 GiB. The check runs after initUpload has already returned an upload id.
    if (partCount > 10000) {
      throw new RuntimeException("Total parts count should not exceed 10000");
    }
    // The result is set to FAILURE before any part runs. Nothing later in this method sets it to
    // success.
    auditLog.withResult(AuditLog.FAILURE);
    logger.debug(objectKey + " Total parts count " + partCount);

    // Step: upload the part by sub thread with blocking queue threshold number.
    logger.info(" Begin to upload multiparts to OSS from a file :{}", objectKey);

    List<Boolean> booleanList = new ArrayList<>();
    List<Future> futureList = new ArrayList<>();
    HashMap<Integer,String> uploadPartNumberMap = new HashMap<>();
    // There are as many permits as pool threads, so the loop runs at most transferMultipartThreads
    // parts ahead of finished tasks. This limits how many part buffers are held at once, and each
    // task's callback returns one permit.
    Semaphore semaphore = new Semaphore(transferMultipartThreads);
    // The latch starts at one count per part, and each task's callback counts it down once.
    CountDownLatch countDownLatch = new CountDownLatch(partCount);
    for (int i = 0; i < partCount; i++) {
      semaphore.acquire();
      // Multiplication by the long part size keeps the offset in long arithmetic.
      long startPos = i * transferMultipartPartsize;
      // The last part takes the remainder. For a 10 MiB object with 4 MiB parts, part 3 starts at
      // 8 MiB and is 2 MiB long.
      long curPartSize = (i + 1 == partCount) ? (objectSize - startPos) : transferMultipartPartsize;
      Future future;
      // When readUrl is false, the part is copied from the source bucket using a new source client
      // per part. When it is true, the part is fetched from presignedUrl over HTTP.
      if(!readUrl) {
        AmazonS3 amazonSrcS3Client = getAmazonSrcS3Client(srcEndpoint);
        future = executorService
            .submit(new PartUploaderS3Api(startPos, curPartSize, i + 1, uploadId, desS3,
                amazonSrcS3Client,srcBucket, bucketName, objectKey, partETags,uploadPartNumberMap, rateLimiter,bandwidthlimiter, t -> {
                  // The callback runs on the pool thread after the part's retry loop ends, whether
                  // or not the part succeeded. It takes one more rate permit, then frees a
                  // submission slot and counts the latch down.
                  rateLimiter.acquire();//限流，一次语句执行消耗的额度数
                  semaphore.release();//释放一个信号
                  countDownLatch.countDown();
                }));
      }else {
        future = executorService.submit(new PartUploader(startPos, curPartSize, i + 1, uploadId, desS3,sourceType,
            bucketName, objectKey, presignedUrl,partETags,uploadPartNumberMap,rateLimiter,bandwidthlimiter, t -> {
              rateLimiter.acquire();//限流，一次语句执行消耗的额度数
              semaphore.release();//释放一个信号
              countDownLatch.countDown();
            }));
      }
      futureList.add(future);
      // Each flag records whether that part's future has been settled by the wait loop below.
      booleanList.add(false);
    }

    //等待所有子任务回调计数完成
    countDownLatch.await();

    //countDownLatch计数完成后，还需要确定每个Future的get都返回了
    while (booleanList.contains(false)){//如果有未完成的任务
      // Each unsettled future is waited on for up to getPartSeconds. A timeout cancels the task
      // and marks it settled.
      for(int i=0;i<partCount;i++){
        if(!booleanList.get(i)){//如果当前任务未完成
          try {
            //最多等上一段时间，看futureList.get(i)返回了没
            futureList.get(i).get(getPartSeconds(), TimeUnit.SECONDS);
          } catch (TimeoutException te) {
            //超时则取消任务
            futureList.get(i).cancel(true);
            logger.info(objectKey + ":" + i + " timeout");
            booleanList.set(i, true);
          }
          // A future that is still not done causes a 100 ms sleep and a restart of the scan from
          // the first unsettled part. Otherwise the part is marked settled.
          if (!futureList.get(i).isDone()) {
            //中止for循环，留给这个i对应的任务一段时间执行
            Thread.sleep(100);
            break;
          }
          booleanList.set(i, true);
        }
      }
    }


    // check the transfer parts count equal or not with object count.
    CompleteMultipartUploadResult completeMultipartUploadResult = null;
    // Only the count is checked. Each part adds exactly one ETag on success, so fewer ETags than
    // parts means some part ran out of retries; the upload is then aborted and the method returns
    // null.
    if (partETags.size() != partCount) {
      // Abort this multi-part operation if failed transfer.
      auditLog.withAbortMultipartUpload(1);
      auditLog.withResult(AuditLog.FAILURE);
      AbortMultipartUploadRequest abortRequest = new AbortMultipartUploadRequest(bucketName,
          objectKey, uploadId);
      logger.info("headobject  failed: uploadId:{},key:{},partCount:{},partETagsSize:{}",uploadId,objectKey,partCount,partETags.size());
      desS3.abortMultipartUpload(abortRequest);

    } else {
      logger.info("Succeed to complete multiparts into an object named " + objectKey);
      // Complete the multi-part upload operation if succeed.
      completeMultipartUploadResult = completeMultipartUpload(uploadId, desS3, bucketName, objectKey,
          partETags);

    }

    // Shuts down the destination client once the upload has been completed or aborted.
    if (desS3 != null) {
      desS3.shutdown();
    }

    // Null when the upload was aborted.
    return completeMultipartUploadResult;
  }

  public int getPartSeconds(){
    // Allows five minutes per whole MiB of part size, plus five minutes. For 4194304-byte parts:
    // 4194304/1024/1024 = 4, plus 1 = 5, and 300 × 5 = 1500 seconds.
    return (int) (5 * 60L * (transferMultipartPartsize / 1024 / 1024 + 1));
  }

  //完成分块上传
  private static CompleteMultipartUploadResult completeMultipartUpload(String uploadId,
      AmazonS3 client, String bucketName, String key, List<PartETag> partETags) {
    // Completing an upload needs the parts in ascending part-number order, but tasks finish in any
    // order. Part numbers run from 1 to at most 10000, so the subtraction cannot overflow.
    Collections.sort(partETags, new Comparator<PartETag>() {
      @Override
      public int compare(PartETag p1, PartETag p2) {
        return p1.getPartNumber() - p2.getPartNumber();
      }
    });

    CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
        bucketName, key, uploadId, partETags);
    // Complete the multi-part upload operation.
    CompleteMultipartUploadResult completeMultipartUploadResult = client
        .completeMultipartUpload(completeMultipartUploadRequest);

    // Clears the shared list after completion, so the caller's list is empty when this returns.
    partETags.clear();
    return completeMultipartUploadResult;
  }


  /**
   * A standalone sequential multipart upload of a local file, using profile credentials and a
   * region. It does not use the Spring fields or the part tasks.
   */
  public static void main(String[] args) throws IOException {

    String clientRegion = "*** Client region ***";
    String bucketName = "*** Bucket name ***";
    String keyName = "*** Key name ***";
    String filePath = "*** Path to file to upload ***";

    File file = new File(filePath);
    long contentLength = file.length();
    // The product 5242880 fits in an int before it is widened to long.
    long partSize = 5 * 1024 * 1024; // Set part size to 5 MB.

    try {
      AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
          .withRegion(clientRegion)
          .withCredentials(new ProfileCredentialsProvider())
          .build();

      // Create a list of ETag objects. You retrieve ETags for each object part uploaded,
      // then, after each individual part has been uploaded, pass the list of ETags to
      // the request to complete the upload.
      List<PartETag> partETags = new ArrayList<PartETag>();

      // Initiate the multipart upload.
      InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName,
          keyName);
      InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);

      // Upload the file parts.
      long filePosition = 0;
      // Part numbers start at 1, and Math.min shrinks only the last part. For example, a 12 MiB
      // file uploads as parts of 5, 5 and 2 MiB.
      for (int i = 1; filePosition < contentLength; i++) {
        // Because the last part could be less than 5 MB, adjust the part size as needed.
        partSize = Math.min(partSize, (contentLength - filePosition));

        // Create the request to upload a part.
        UploadPartRequest uploadRequest = new UploadPartRequest()
            .withBucketName(bucketName)
            .withKey(keyName)
            .withUploadId(initResponse.getUploadId())
            .withPartNumber(i)
            .withFileOffset(filePosition)
            .withFile(file)
            .withPartSize(partSize);

        // Upload the part and add the response's ETag to our list.
        UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
        partETags.add(uploadResult.getPartETag());

        filePosition += partSize;
      }

      // Complete the multipart upload.
      CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName,
          keyName, initResponse.getUploadId(), partETags);
      s3Client.completeMultipartUpload(compRequest);
    } catch (AmazonServiceException e) {
      // The call was transmitted successfully, but Amazon S3 couldn't process
      // it, so it returned an error response.
      e.printStackTrace();
    } catch (SdkClientException e) {
      // Amazon S3 couldn't be contacted for a response, or the client
      // couldn't parse the response from Amazon S3.
      e.printStackTrace();
    }
  }

  //分块上传第二种方法，非内置接口实现
  private static class PartUploader implements Runnable {

    private long startPos;
    private long partSize;
    private int partNumber;
    private String uploadId;
    private String bucketName;
    private String key;
    private String presignedUrl;
    /**
     * This list is shared by every task of one upload and is read by multipart after the wait.
     */
    private List<PartETag> partETags;//空的，最后需要partETags.add
    /**
     * Checked at the start of run; any part number already present is skipped.
     */
    private HashMap<Integer,String> uploadPartNumberMap;
    private AmazonS3 client;
    /**
     * Called once, after the retry loop, whether or not an attempt succeeded.
     */
    private Consumer<PartUploader> consumer;
    private String sourceType;
    private RateLimiter rateLimiter;
    private RateLimiter bandwidthlimiter;

    //对CountDownLatch.await()外定义--计数
    public PartUploader(long startPos, long partSize, int partNumber, String uploadId,
        AmazonS3 client,String sourceType, String bucketName, String key,String presignedUrl,
        List<PartETag> partETags,HashMap<Integer,String> uploadPartNumberMap,RateLimiter rateLimiter,
        RateLimiter bandwidthlimiter, Consumer<PartUploader> consumer) {
      this.startPos = startPos;
      this.partSize = partSize;
      this.partNumber = partNumber;
      this.uploadId = uploadId;
      this.client = client;
      this.bucketName = bucketName;
      this.key = key;
      this.presignedUrl=presignedUrl;
      this.partETags=partETags;
      this.uploadPartNumberMap=uploadPartNumberMap;
      this.consumer = consumer;
      this.sourceType = sourceType;
      this.rateLimiter = rateLimiter;
      this.bandwidthlimiter = bandwidthlimiter;
    }

    /**
     * Each attempt fetches the byte range over HTTP, buffers it fully in memory, computes
     * Content-MD5 and uploads the bytes as part partNumber. Attempts repeat up to
     * Constants.MAX_RETRY_COUNT times and stop at the first success.
     */
    @Override
    public void run() {
      // A part number found in the map returns at once, with no request and no consumer call.
      if (uploadPartNumberMap.containsKey(partNumber)){
        logger.info("key [{}] partNumber [{}] has upload",key,partNumber);
        return;
      }
      CloseableHttpResponse response = null;
      InputStream inputstream = null;
      CloseableHttpClient httpClient;
      for (int i=0;i<Constants.MAX_RETRY_COUNT;i++){
        try {
          // Range ends are inclusive. Start 0 with size 4194304 gives bytes=0-4194303.
          String rangeHeader = "bytes=" + startPos + "-" + (startPos + partSize - 1);
          // Each attempt uses a new HTTP client, which the inner finally closes.
          httpClient = HttpClients.createDefault();
          UploadPartRequest uploadPartRequest = new UploadPartRequest();

          try {
            // Each attempt takes one permit, so retries are rate limited too.
            rateLimiter.acquire();//限流，一次语句执行消耗的额度数
            HttpGet httpGet = new HttpGet(presignedUrl);
            httpGet.addHeader("Range", rangeHeader);

            //如果直接把响应对象返回 需要手动关闭连接，否则连接池会爆满，连接超时
            response = httpClient.execute(httpGet);

            inputstream = response.getEntity().getContent();

            // The bandwidth limiter is charged one permit per byte read.
            InputStreamFlow inputStreamFlow = new InputStreamFlow(inputstream,bandwidthlimiter);

            //遍历inputstream流写到baos中
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads until end of stream, so the whole part, up to partSize bytes, is held in
            // memory.
            while ((len = inputStreamFlow.read(buffer)) > -1) {
              baos.write(buffer, 0, len);
            }
            baos.flush();
            //再从baos中复制出来两个流对象
            InputStream is1 = new ByteArrayInputStream(baos.toByteArray());
            InputStream is2 = new ByteArrayInputStream(baos.toByteArray());
            //MD5校验流1中的内容，再用流2构造最终流
            String md5 = Base64.getEncoder().encodeToString(DigestUtils.md5Digest(is1));

            uploadPartRequest.putCustomRequestHeader("Content-MD5", md5);
            uploadPartRequest.setBucketName(bucketName);
            uploadPartRequest.setKey(key);
            uploadPartRequest.setUploadId(uploadId);
            uploadPartRequest.setInputStream(is2);
            uploadPartRequest.setPartSize(partSize);
            uploadPartRequest.setPartNumber(partNumber);
            // The read limit lets the SDK mark and reset the body across the whole part when it
            // retries internally.
            uploadPartRequest.getRequestClientOptions().setReadLimit(Integer.MAX_VALUE);
            UploadPartResult uploadPartResult = client.uploadPart(uploadPartRequest);

            logger.info("key :{},Part: {} done", key, partNumber);
            synchronized(partETags) {
              partETags.add(uploadPartResult.getPartETag());
            }
          } finally {
              httpClient.close();
           }
          // Reached only on success. Any exception skips it, goes to the catch, and the loop tries
          // again.
          break;
        }catch (Exception e){
          // Failures are logged and swallowed. If every attempt fails, no ETag is added, and
          // multipart sees the missing ETag when it counts them.
          logger.info("PartUploader fail :key :{},Part: {},exception {}",key, partNumber,e.getMessage(),e);
        }finally {
          // Closes the response body after each attempt, whether it succeeded or failed.
          if(inputstream != null){
            try {
              inputstream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      if(consumer!=null){
        consumer.accept(this);
      }

    }

  }

  /**
   * Works like PartUploader, except that the range is read by a ranged GetObject on the source
   * bucket under the same key, and the response metadata is attached to the part.
   */
  private static class PartUploaderS3Api implements Runnable  {

    private long startPos;
    private long partSize;
    private int partNumber;
    private String uploadId;
    private String bucketName;
    private String key;
    private List<PartETag> partETags;//空的，最后需要partETags.add
    private HashMap<Integer,String> uploadPartNumberMap;
    private AmazonS3 client;
    private AmazonS3 amazonSrcS3Client;
    private RateLimiter rateLimiter;
    private RateLimiter bandwidthlimiter;
    private String srcBucket;
    private Consumer<PartUploaderS3Api> consumer;

    //对CountDownLatch.await()外定义--计数
    public PartUploaderS3Api(long startPos, long partSize, int partNumber, String uploadId,
        AmazonS3 client,AmazonS3 amazonSrcS3Client,String srcBucket, String bucketName, String key,
        List<PartETag> partETags,HashMap<Integer,String> uploadPartNumberMap,RateLimiter rateLimiter,
        RateLimiter bandwidthlimiter, Consumer<PartUploaderS3Api> consumer) {
      this.startPos = startPos;
      this.partSize = partSize;
      this.partNumber = partNumber;
      this.uploadId = uploadId;
      this.client = client;
      this.bucketName = bucketName;
      this.key = key;
      this.partETags=partETags;
      this.uploadPartNumberMap=uploadPartNumberMap;
      this.consumer = consumer;
      this.amazonSrcS3Client = amazonSrcS3Client;
      this.srcBucket = srcBucket;
      this.rateLimiter = rateLimiter;
      this.bandwidthlimiter = bandwidthlimiter;
    }

    @Override
    public void run() {
      if (uploadPartNumberMap.containsKey(partNumber)){
        logger.info("key [{}] partNumber [{}] has upload",key,partNumber);
        return;
      }
      InputStream instream = null;
      for (int i=0; i<Constants.MAX_RETRY_COUNT; i++){
        try {
          rateLimiter.acquire();//限流，一次语句执行消耗的额度数
          final GetObjectRequest getObjectRequest = new GetObjectRequest(srcBucket,
              key);
          // Both ends are inclusive, matching the HTTP Range header built in PartUploader.
          getObjectRequest.setRange(startPos, startPos + partSize - 1);

          S3Object s3Object = amazonSrcS3Client.getObject(getObjectRequest);
          UploadPartRequest uploadPartRequest = new UploadPartRequest();

          instream = s3Object.getObjectContent();

          InputStreamFlow inputStreamFlow = new InputStreamFlow(instream,bandwidthlimiter);

          //遍历inputstream流写到baos中
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int len;
          while ((len = inputStreamFlow.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
          }
          baos.flush();
          //再从baos中复制出来两个流对象
          InputStream is1 = new ByteArrayInputStream(baos.toByteArray());
          InputStream is2 = new ByteArrayInputStream(baos.toByteArray());
          //MD5校验流1中的内容，再用流2构造最终流
          String md5 = Base64.getEncoder().encodeToString(DigestUtils.md5Digest(is1));

          uploadPartRequest.putCustomRequestHeader("Content-MD5", md5);
          uploadPartRequest.setBucketName(bucketName);
          uploadPartRequest.setKey(key);
          uploadPartRequest.setUploadId(uploadId);
          uploadPartRequest.setInputStream(is2);
          uploadPartRequest.setPartSize(partSize);
          uploadPartRequest.setPartNumber(partNumber);
          uploadPartRequest.getRequestClientOptions().setReadLimit(Integer.MAX_VALUE);
          // Copies the metadata returned for the ranged read onto the part request.
          uploadPartRequest.setObjectMetadata(s3Object.getObjectMetadata());
          UploadPartResult uploadPartResult = client.uploadPart(uploadPartRequest);

          logger.info("key :{},Part: {} done", key, partNumber);
          synchronized(partETags) {
            partETags.add(uploadPartResult.getPartETag());
          }

          break;
        }catch (Exception e){
          logger.info("PartUploader fail :key :{},Part: {},exception {}",key, partNumber,e.getMessage());
          e.printStackTrace();
        }finally {
          if(instream != null){
            try {
              instream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      // The source client was built for this part alone in multipart, so it is shut down here
      // after the retry loop and before the callback.
      amazonSrcS3Client.shutdown();
      if(consumer!=null){
        consumer.accept(this);
      }

    }

  }
}

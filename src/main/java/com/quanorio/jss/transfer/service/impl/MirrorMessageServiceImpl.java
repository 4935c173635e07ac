/*
 * Copies one object per message into the destination bucket reached through s3Client, choosing the
 * path from the inherited sourceType setting. Local files and directories go through the SDK
 * TransferManager, objects read from a source S3-style API go through a PUT or a multipart upload,
 * and HTTP URLs are probed with HEAD and then fetched with GET. onMessage first checks, unless
 * overwriting is enabled, whether the key already exists, then dispatches, and runs the supplied
 * Closuer in a finally block. Single PUTs run on a PutUploadThread that the caller joins; they
 * carry or compute an MD5, upload, HEAD the result, compare length and MD5, and retry up to
 * Constants.MAX_RETRY_COUNT attempts. The AuditLog passed along is filled in by each step and
 * written by the step that ends the flow.
 */
package com.quanorio.jss.transfer.service.impl;

import com.alibaba.fastjson.JSON;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.model.UploadResult;
import com.google.common.util.concurrent.RateLimiter;
import com.quanorio.jss.JssRuntimeException;
import com.quanorio.jss.transfer.service.AuditLog;
import com.quanorio.jss.transfer.service.Closuer;
import com.quanorio.jss.transfer.service.MessageService;
import com.quanorio.jss.transfer.utils.Constants;
import com.quanorio.jss.transfer.utils.FormatParameter;
import com.quanorio.jss.transfer.utils.InputStreamFlow;
import com.quanorio.jss.transfer.utils.S3Client;
import com.quanorio.jss.transfer.utils.enums.ErrorEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Base64;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose only instance fields are the logger and s3Client, so per-message state travels
 * in method arguments and PutUploadThread fields; settings such as sourceType, transferCoverFile,
 * transferPutMaxSize, desBucket and srcBucket are inherited from FormatParameter.
 */
@Component
public class MirrorMessageServiceImpl extends FormatParameter implements MessageService {
    private static final Logger logger = LoggerFactory.getLogger(MirrorMessageServiceImpl.class);

    /**
     * Supplies SDK clients and the destination bucket name; every client obtained from it in this
     * class is shut down in a finally block after use.
     */
    @Autowired
    S3Client s3Client;

    @PostConstruct
    public void init() {
        logger.info("Initializing message service implementation.");
    }

    /**
     * presignedUrl means a local path for disk sources, a source key locator for API sources and a
     * URL for URL sources; keySize is the size reported by the caller and decides between PUT and
     * multipart on the API path.
     */
    @Override
    public void onMessage(AuditLog auditLog, String presignedUrl, String objectKey, long keySize, RateLimiter rateLimiter, RateLimiter rateLimiterHead, RateLimiter bandwidthLimiter, Closuer closuer) {
        logger.info("Start handling message {}", objectKey);
        // Failure is preset so that every early return or swallowed error leaves FAILURE recorded;
        // only the success branches of the upload paths switch it to SUCCESS.
        auditLog.withKey(objectKey).withResult(AuditLog.FAILURE);
        try {
            //同名文件是否上传
            if (!continueUploadObject(objectKey, auditLog, rateLimiterHead)) {
                return;
            }
            // An unrecognized sourceType falls to default, which uploads nothing and writes no
            // audit entry.
            switch (sourceType) {
                case "diskfile":
                case "disklistfile":
                    uploadDiskfile(presignedUrl, objectKey, keySize, auditLog);
                    break;
                case "s3api":
                case "s3file":
                case "aliyunapi":
                case "aliyunfile":
                    uploadS3(presignedUrl, objectKey, keySize, auditLog, rateLimiter, bandwidthLimiter);
                    break;
                case "ossfile":
                case "urlfile":
                    uploadUrl(presignedUrl, objectKey, auditLog, rateLimiter, bandwidthLimiter);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions thrown by any upload path, including the JssRuntimeException check
            // failures from syncPutObject, end here and are written to the audit log once.
            logger.error("Message handling error: {}", e.getMessage(), e);
            auditLog.withResult(AuditLog.FAILURE);
            auditLog.withMessage(String.format("Message handling error: {%s}", e.getMessage()));
            auditLog.write();
        } finally {
            // Runs on every exit, including the early return above, so callers can rely on it for
            // cleanup of per-message resources.
            closuer.run();
        }
    }

    /**
     * check 目标文件是否存在，是否是覆盖状态
     */
    private boolean continueUploadObject(String objectKey, AuditLog auditLog, RateLimiter rateLimiterHead) {

        // When overwriting is enabled no HEAD request is made, so existing objects are replaced.
        if (transferCoverFile)
            return true;
        AmazonS3 amazonS3 = s3Client.getAmazonS3Client(s3Client.getJssEndpoint());
        try {
            // Takes one permit per existence check, separately from the limiter used for uploads.
            rateLimiterHead.acquire();
            if (headObject(amazonS3, objectKey)) {
                logger.info("{} has in oss", objectKey);
                auditLog.withMessage("has in oss");
                auditLog.write();
                return false;

            }
        } catch (Exception e) {
            // Any error other than a 404 (for example a 403 or a network error) is treated as "do
            // not upload": the message is logged as a failure rather than retried.
            logger.error("headObject  failed: {},{}", objectKey, e.getMessage(), e);
            auditLog.withMessage(String.format(" headObject  failed %s", e.getMessage()));
            auditLog.withResponseTime(System.nanoTime()).withResult(AuditLog.FAILURE);
            auditLog.write();
            return false;
        } finally {
            amazonS3.shutdown();
        }
        return true;
    }

    /**
     * 读取本地文件
     */
    private void uploadDiskfile(String presignedUrl, String objectKey, long keySize, AuditLog auditLog) throws Exception {
        // The path may name a single file or a directory; uploadDiskFileByTransferManager
        // distinguishes the two.
        File dir = new File(presignedUrl);
        if (dir.exists()) {
            uploadDiskFileByTransferManager(presignedUrl, objectKey, keySize, auditLog, dir);
            // Written after the transfer returns; a result of FAILURE here means the
            // TransferManager call raised an error that was caught inside it.
            auditLog.write();
        } else {
            logger.error("{}，文件不存在!", presignedUrl);
            auditLog.withMessage("文件不存在");
            auditLog.write();
        }
    }

    /**
     * No metadata is passed, so the PUT thread reads it from the source object; the response time
     * is recorded after syncPutObject returns, or is skipped if it throws.
     */
    private void uploadS3(String presignedUrl, String objectKey, long objectSize, AuditLog auditLog, RateLimiter rateLimiter, RateLimiter bandwidthLimiter) throws Exception {
        syncPutObject(null, presignedUrl, objectKey, objectSize, auditLog, rateLimiter, bandwidthLimiter, false);
        auditLog.withResponseTime(System.nanoTime());
        auditLog.write();
    }

    /**
     * 抓取远程http文件上传，上传过程中此线程会一直阻塞。
     */
    private void uploadUrl(String presignedUrl, String objectKey, AuditLog auditLog, RateLimiter rateLimiter, RateLimiter bandwidthLimiter) throws Exception {
        // This client is used only for the HEAD probe; the GET in PutUploadThread opens its own
        // client.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpHead httpHead = new HttpHead(presignedUrl);
        // Compression is disabled so that HttpClient neither asks for nor decodes compressed
        // content, keeping Content-Length and Content-MD5 consistent with the bytes the later GET
        // returns.
        httpHead.setConfig(RequestConfig.custom().setContentCompressionEnabled(false).build());
        try {
            CloseableHttpResponse response = httpClient.execute(httpHead);
            auditLog.withHeadhttpCode(response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                ObjectMetadata srcObjectMetadata = new ObjectMetadata();
                if (response.containsHeader("Content-Type")) {
                    srcObjectMetadata.setContentType(response.getFirstHeader("Content-Type").getValue());
                }
                if (response.containsHeader("Content-Disposition")) {
                    String contentDisposition = response.getFirstHeader("Content-Disposition").getValue();
                    // On false the audit entry is already written by putContentDisposition, and
                    // the finally block still closes the client.
                    if (!putContentDisposition(contentDisposition, auditLog, srcObjectMetadata, presignedUrl)) {
                        return;
                    }
                }
                if (response.containsHeader("Content-MD5")) {
                    srcObjectMetadata.setContentMD5(response.getFirstHeader("Content-MD5").getValue());
                }
                if (response.containsHeader("Content-Language")) {
                    srcObjectMetadata.setContentLanguage(response.getFirstHeader("Content-Language").getValue());
                }
                if (response.containsHeader("Content-Encoding")) {
                    srcObjectMetadata.setContentEncoding(response.getFirstHeader("Content-Encoding").getValue());
                }

                // A missing or negative Content-Length leaves the result at FAILURE and skips the
                // upload, since the PUT/multipart choice needs a size; a non-numeric value throws
                // NumberFormatException, which reaches onMessage.
                Header[] headers = response.getHeaders("Content-Length");
                if (headers.length == 0 || headers[0] == null || Long.valueOf(headers[0].getValue()) < 0) {
                    logger.info(" Content-Length is {}", JSON.toJSON(headers));
                } else {
                    long contentLength = Long.valueOf(headers[0].getValue());
                    srcObjectMetadata.setContentLength(contentLength);
                    // Released before the upload, which may block for hours; the finally block
                    // closes it again on every path.
                    httpClient.close();
                    syncPutObject(srcObjectMetadata, presignedUrl, objectKey, contentLength, auditLog, rateLimiter, bandwidthLimiter, true);
                }
            } else {
                // Any status other than 200 (including redirects, which HEAD may return) is
                // recorded as a failure without a GET.
                logger.info(objectKey + " httpCode is " + response.getStatusLine().getStatusCode());
                auditLog.withResult(AuditLog.FAILURE);
            }
            auditLog.withResponseTime(System.nanoTime());
            auditLog.write();
        } finally {
            httpClient.close();

        }
    }

    /**
     * 处理文件名过长的问题，和七牛异常
     */
    public boolean putContentDisposition(String contentDisposition, AuditLog auditLog, ObjectMetadata srcObjectMetadata, String url) throws Exception {
        // The special-case branch applies only when the source endpoint ends with
        // Constants.QINIU_ENDPOINT and a bucket domain is configured; other sources use the raw
        // header below.
        if (srcEndpoint.endsWith(Constants.QINIU_ENDPOINT) && !srcDomainOfBucket.isEmpty()) {
            // Keeps the text before the RFC 5987 extended parameter, e.g. attachment;
            // filename="a.txt"; filename*=UTF-8''a.txt becomes attachment; filename="a.txt";
            // without that parameter the whole value is kept.
            String qiniucontentDisposition = contentDisposition.split("; filename\\*=")[0];
            logger.info("qiniucontentDisposition [{}]", qiniucontentDisposition);
            // Length is measured after URL encoding, so non-ASCII filenames count several
            // characters per byte, e.g. one three-byte UTF-8 character counts as nine.
            if (URLEncoder.encode(qiniucontentDisposition, "UTF-8").length() > 100) {
                // With continuing allowed, the header is dropped from the metadata and the upload
                // proceeds without a Content-Disposition.
                if (!contentDispositionTooLongContinue) {
                    logger.info("{} : qiniuyun Content-Disposition encode length >100 and not continue,return", url);
                    auditLog.withMessage("qiniuyun Content-Disposition length >100 and not continue");
                    auditLog.write();
                    return false;
                } else {
                    logger.info("{} : qiniuyun Content-Disposition encode length >100 and  continue", url);
                }
            } else {
                srcObjectMetadata.setContentDisposition(qiniucontentDisposition);
            }
        } else {
            // Raw character count here, e.g. a 150-character header returns false when continuing
            // is disabled, or uploads without the header when it is enabled.
            if (contentDisposition.length() > 100) {
                if (!contentDispositionTooLongContinue) {
                    logger.info("{} : Content-Disposition length >100 and not continue", url);
                    auditLog.withMessage("Content-Disposition length >100 and not continue ,return ");
                    auditLog.write();
                    return false;
                } else {
                    logger.info("{} : Content-Disposition length >100 and  continue", url);
                }
            } else {
                srcObjectMetadata.setContentDisposition(contentDisposition);
            }
        }
        return true;
    }

    /**
     * Returns true when the destination key exists and false only on HTTP 404; other service
     * errors are rethrown, and client-side SDK errors are not caught because they are not
     * AmazonServiceException.
     */
    private boolean headObject(AmazonS3 amazonS3, String key) {
        try {
            GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(s3Client.getJssBucket(), key);
            getObjectMetadataRequest.putCustomQueryParameter(Constants.X_OSS_PROCESS, Constants.DOWNLOAD);
            getObjectMetadataRequest.putCustomRequestHeader(Constants.X_OSS_TYPE, Constants.MIRROR);
            amazonS3.getObjectMetadata(getObjectMetadataRequest);
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                return false;
            } else {
                throw e;
            }
        }
        return true;
    }

    /**
     * Uploads with the destination client; the audit size is the caller's keySize, not a size
     * measured from disk.
     */
    private void uploadDiskFileByTransferManager(String presignedUrl, String objectKey, long objectSize, AuditLog auditLog, File dir) throws Exception {
        auditLog.withOjectSize(objectSize);
        AmazonS3 amazonS3 = s3Client.getAmazonS3Client(s3Client.getJssEndpoint());
        try {
            // Files at or above the multipart threshold are split into parts of at least 32 MiB
            // (33,554,432 bytes).
            TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(amazonS3).withMinimumUploadPartSize(32 * 1024 * 1024L)
                    .build();
            if (dir.isDirectory()) {
                try {
                    logger.info("Begion uploadDirectory with key :{}", objectKey);
                    // Files are stored under objectKey as a key prefix in the destination bucket;
                    // the false argument excludes subdirectories, so only files directly inside
                    // the directory are uploaded.
                    MultipleFileUpload xfer = transferManager.uploadDirectory(s3Client.getJssBucket(), objectKey,
                            new File(presignedUrl), false);
                    xfer.waitForCompletion();
                    // isDone is true after waitForCompletion returns normally; a failed transfer
                    // throws from waitForCompletion instead, so it never reaches the success
                    // marks.
                    if (xfer.isDone()) {
                        auditLog.withCheckStatus(0);
                        auditLog.withResult(AuditLog.SUCCESS);
                        logger.info("Succeed to upload discfile with key  :{}", objectKey);
                    }
                } catch (AmazonServiceException e) {
                    logger.error(e.getErrorMessage());
                    auditLog.withMessage("uploadDirectory :" + e.getErrorMessage());
                } finally {
                    // false keeps the underlying AmazonS3 client open, since the outer finally
                    // block shuts it down.
                    transferManager.shutdownNow(false);
                }

            } else {
                logger.info("Begion upload discfile with key :{}", objectKey);
                try {
                    // Single files go to desBucket, while directories above and all other paths
                    // use s3Client.getJssBucket().
                    Upload upload = transferManager.upload(desBucket, objectKey, new File(presignedUrl));
                    // block and wait for the upload to finish
                    UploadResult uploadResult = upload.waitForUploadResult();
                    logger.info(JSON.toJSONString(uploadResult));
                    logger.info("Succeed to upload discfile   :{}", JSON.toJSONString(uploadResult));
                    auditLog.withCheckStatus(0);
                    auditLog.withResult(AuditLog.SUCCESS);
                } catch (SdkBaseException  e) {
                    logger.error("SdkBaseException {}",e.getMessage(),e);
                } finally {
                    transferManager.shutdownNow(false);
                }

            }
        } finally {
            amazonS3.shutdown();
        }
    }

    /**
     * readUrl selects the source: true fetches presignedUrl over HTTP with the HEAD-derived
     * metadata, false reads the object from the source API and passes null metadata.
     */
    private void syncPutObject(ObjectMetadata srcObjectMetadata, String presignedUrl, String objectKey, long objectSize, AuditLog auditLog, RateLimiter rateLimiter, RateLimiter bandwidthLimiter, boolean readUrl) throws Exception {
        auditLog.withOjectSize(objectSize);
        // e.g. if transferPutMaxSize were 100 MiB, a 50 MiB object goes through a single PUT and a
        // 200 MiB object through multipart; a size equal to the limit still uses PUT.
        if (objectSize <= transferPutMaxSize) {
            auditLog.withJssMethod(Constants.PUT);
            logger.debug("Use put to transfer. key {}", objectKey);
            PutUploadThread uploadThread = new PutUploadThread(presignedUrl, objectKey, auditLog, srcObjectMetadata,
                    rateLimiter, bandwidthLimiter, readUrl);
            // The thread writes its outcome only into the shared auditLog; join returns after the
            // wait whether or not the thread has finished, and no exception from the thread
            // reaches this method.
            uploadThread.start();
            // wait at most two hours for the upload thread
            uploadThread.join(7200000L);
        } else {
            auditLog.withJssMethod(Constants.MULTIPART);
            logger.debug("Use multipart to transfer.key : {}", objectKey);
            // A null result means the multipart helper did not complete; the failure is marked and
            // the exception is written to the audit log by onMessage.
            CompleteMultipartUploadResult result = s3Client.multipart(s3Client.getJssBucket(),
                    presignedUrl, objectKey, objectSize, auditLog, srcObjectMetadata, rateLimiter, bandwidthLimiter, readUrl);
            if (result == null) {
                auditLog.withResult(AuditLog.FAILURE);
                auditLog.withMessage("The multipart transfer does not complete within time");
                throw new JssRuntimeException(ErrorEnum.InternalError,
                        "The multipart transfer does not complete within time");
            }
            // The completed object is verified by a HEAD that compares only its length with
            // objectSize, not its checksum.
            AmazonS3 amazonS3 = s3Client.getAmazonS3Client(s3Client.getJssEndpoint());
            try {
                GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(s3Client.getJssBucket(), objectKey);
                getObjectMetadataRequest.putCustomQueryParameter(Constants.X_OSS_PROCESS, Constants.DOWNLOAD);
                getObjectMetadataRequest.putCustomRequestHeader(Constants.X_OSS_TYPE, Constants.MIRROR);
                ObjectMetadata objectMetadata = amazonS3.getObjectMetadata(getObjectMetadataRequest);
                // e.g. objectSize 209,715,200 with a stored length of 209,715,199 marks the
                // multipart check as failed.
                if (objectMetadata.getContentLength() != objectSize) {
                    auditLog.withCheckMultipartUpload(1);
                    auditLog.withMessage("check multipartUpload key fail");
                    throw new JssRuntimeException(ErrorEnum.CheckFail, "check multipartUpload key fail : " + objectKey);
                }
                logger.info("check OK multipartUpload key {}", objectKey);
                auditLog.withResult(AuditLog.SUCCESS);
            } catch (JssRuntimeException e) {
                throw new JssRuntimeException(ErrorEnum.CheckFail, "check multipartUpload key fail : " + objectKey);
            } finally {
                amazonS3.shutdown();
            }
        }
    }


    /**
     * Non-static inner class so it can use the outer s3Client, source settings and putObject; it
     * reports its result only through auditLog, never by throwing.
     */
    public class PutUploadThread extends Thread {
        String presignedUrl, objectKey;
        AuditLog auditLog;
        ObjectMetadata srcObjectMetadata;
        RateLimiter rateLimiter;
        RateLimiter bandwidthLimiter;
        boolean readUrl;

        /**
         * Stores the per-message arguments for use in run; srcObjectMetadata is null when readUrl
         * is false.
         */
        PutUploadThread(String presignedUrl, String objectKey, AuditLog auditLog, ObjectMetadata srcObjectMetadata, RateLimiter rateLimiter, RateLimiter bandwidthLimiter, boolean readUrl) {
            this.presignedUrl = presignedUrl;
            this.objectKey = objectKey;
            this.auditLog = auditLog;
            this.srcObjectMetadata = srcObjectMetadata;
            this.rateLimiter = rateLimiter;
            this.bandwidthLimiter = bandwidthLimiter;
            this.readUrl = readUrl;
        }

        /**
         * Creates its own destination client for the whole retry loop and shuts it down when the
         * loop ends.
         */
        @Override
        public void run() {
            AmazonS3 amazonS3 = s3Client.getAmazonS3Client(s3Client.getJssEndpoint());
            try {
                if (readUrl) {
                    uploadWithUrl(amazonS3, rateLimiter, bandwidthLimiter);
                } else {
                    uploadWithApi(amazonS3);
                }
            } finally {
                amazonS3.shutdown();
            }

        }

        /**
         * Lengths must match first; the MD5 comparison form depends on where the MD5 came from, as
         * recorded by buildPutObjectRequest.
         */
        private boolean checkUpload(ObjectMetadata srcObjectMetadata, ObjectMetadata desObjectMetadata) {
            logger.info("check length [{},{}],check md5 [{},{}]", srcObjectMetadata.getContentLength(),
                    desObjectMetadata.getContentLength(), srcObjectMetadata.getContentMD5(), desObjectMetadata.getContentMD5());
            if(srcObjectMetadata.getContentLength() != desObjectMetadata.getContentLength())
            {
                return false;
            }
            else if(auditLog.isContainMd5()) {
                // Both values are Base64 Content-MD5 strings when the source supplied one.
                return srcObjectMetadata.getContentMD5().equals(desObjectMetadata.getContentMD5());
            }
            else {
                // A computed MD5 is stored in auditLog as 32 hex characters, while the destination
                // reports 24-character Base64, so the Base64 is decoded to its 16 bytes and
                // re-encoded as hex before comparing.
                String md5DecodeHex = Hex.encodeHexString(org.apache.commons.codec.binary.Base64.decodeBase64(desObjectMetadata.getContentMD5()));
                return auditLog.getMd5().equals(md5DecodeHex);
            }
        }

        /**
         * Attempts a GET, PUT and verification up to Constants.MAX_RETRY_COUNT times; the do-while
         * makes at least one attempt.
         */
        private void uploadWithUrl(AmazonS3 amazonS3, RateLimiter rateLimiter, RateLimiter bandwidthLimiter)  {
            int retryCount = 0;
            do {
                // A new HTTP client per attempt, closed by try-with-resources so a retry starts a
                // fresh connection.
                try (CloseableHttpClient httpClient = HttpClients.createDefault()){
                    HttpGet httpGet = new HttpGet(presignedUrl);
                    httpGet.setConfig(RequestConfig.custom().setContentCompressionEnabled(false).build());
                    CloseableHttpResponse response = httpClient.execute(httpGet);
                    int statusCode = response.getStatusLine().getStatusCode();
                    auditLog.withGetHttpCode(statusCode);
                    // A non-200 status or an empty entity ends the loop without retrying.
                    if (statusCode != 200){
                        auditLog.withResult(AuditLog.FAILURE);
                        return;
                    }
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        auditLog.withResponseEntity(1);
                        auditLog.withResult(AuditLog.FAILURE);
                        return;
                    }
                    // The same metadata object is reused across attempts; once
                    // buildPutObjectRequest has stored a computed MD5 in it, a retry takes the
                    // streaming branch and records the MD5 as source-supplied.
                    putObject(amazonS3, s3Client.getJssBucket(), objectKey, entity.getContent(), srcObjectMetadata, auditLog, rateLimiter, bandwidthLimiter);
                    // check results
                    GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(s3Client.getJssBucket(), objectKey);
                    getObjectMetadataRequest.putCustomQueryParameter(Constants.X_OSS_PROCESS, Constants.DOWNLOAD);
                    getObjectMetadataRequest.putCustomRequestHeader(Constants.X_OSS_TYPE, Constants.MIRROR);
                    ObjectMetadata objectMetadata = amazonS3.getObjectMetadata(getObjectMetadataRequest);
                    // A check failure is thrown into the catch below, so it counts as a failed
                    // attempt and the upload is repeated.
                    if (!checkUpload(srcObjectMetadata, objectMetadata)) {
                        auditLog.withCheckStatus(1);
                        logger.error("check  error for {}", objectKey);
                        throw new JssRuntimeException(ErrorEnum.CheckFail, "check put key fail : {}" + objectKey);
                    } else {
                        logger.info("put method  check is ok ! key :{} ", objectKey);
                        auditLog.withCheckStatus(0);
                        auditLog.withResult(AuditLog.SUCCESS);
                        return;
                    }
                } catch (Exception e) {
                    // Each failed attempt is counted in the audit log; after the last one the
                    // result is whatever the earlier steps left, FAILURE by default.
                    retryCount = retryCount + 1;
                    auditLog.withRetryCount(retryCount);
                    auditLog.withUploadStatus(1);
                    logger.error("upload  error for {}", objectKey, e);
                }
            } while (retryCount < Constants.MAX_RETRY_COUNT);
        }

        /**
         * Same retry scheme as uploadWithUrl, but each attempt reads the object from the source
         * API; every error, including a failed check, is retried.
         */
        private void uploadWithApi( AmazonS3 amazonS3) {
            int retryCount = 0;
            do {
                try{
                    // A new source client per attempt, shut down in the inner finally even when
                    // the GET or PUT fails.
                    AmazonS3 amazonSrcS3 = s3Client.getAmazonSrcS3Client(srcEndpoint);
                    try
                    {
                        // The source key equals the destination key; only the bucket and endpoint
                        // differ.
                        S3Object s3Object = amazonSrcS3.getObject(srcBucket, objectKey);
                        // The storage-class header is overwritten on the copied metadata, so the
                        // destination object gets Constants.STANDARD whatever class the source
                        // had.
                        s3Object.getObjectMetadata().setHeader("x-amz-storage-class", Constants.STANDARD);
                        putObject(amazonS3, s3Client.getJssBucket(), objectKey, s3Object.getObjectContent(), s3Object.getObjectMetadata(), auditLog, rateLimiter, bandwidthLimiter);
                        // check results
                        GetObjectMetadataRequest getObjectMetadataRequest = new GetObjectMetadataRequest(s3Client.getJssBucket(), objectKey);
                        getObjectMetadataRequest.putCustomQueryParameter(Constants.X_OSS_PROCESS, Constants.DOWNLOAD);
                        getObjectMetadataRequest.putCustomRequestHeader(Constants.X_OSS_TYPE, Constants.MIRROR);
                        ObjectMetadata objectMetadata  = amazonS3.getObjectMetadata(getObjectMetadataRequest);
                        // Compared against the source metadata, which now holds the computed MD5
                        // if the source had none.
                        if (!checkUpload(s3Object.getObjectMetadata(), objectMetadata)) {
                            auditLog.withCheckStatus(1);
                            logger.error("check  error for {}", objectKey);
                            throw new JssRuntimeException(ErrorEnum.CheckFail, "check put key fail : {}" + objectKey);
                        } else {
                            logger.info("put method  check is ok ! key :{} ", objectKey);
                            auditLog.withCheckStatus(0);
                            auditLog.withResult(AuditLog.SUCCESS);
                            return;
                        }
                    }
                    finally {
                        amazonSrcS3.shutdown();
                    }
                } catch (Exception e) {
                    retryCount = retryCount + 1;
                    auditLog.withRetryCount(retryCount);
                    auditLog.withUploadStatus(1);
                    logger.error("upload  error for {}", objectKey, e);
                    // Only the last error message is kept in the audit log, after all attempts
                    // have failed.
                    if (retryCount >= Constants.MAX_RETRY_COUNT) {
                        auditLog.withMessage(e.getMessage());
                    }
                }
            }while (retryCount < Constants.MAX_RETRY_COUNT);
        }
    }

    /**
     * Takes one permit per PUT and routes every read through InputStreamFlow with the bandwidth
     * limiter; the request streams directly when an MD5 is known and buffers the body otherwise.
     */
    private PutObjectRequest buildPutObjectRequest(String bucket, String key, InputStream inputStream, ObjectMetadata srcObjectMetadata, AuditLog auditLog, RateLimiter rateLimiter, RateLimiter bandwidthLimiter) throws IOException, DecoderException {
        rateLimiter.acquire();
        InputStreamFlow inputStreamFlow = new InputStreamFlow(inputStream, bandwidthLimiter);
        // A source-supplied MD5 is assumed to be Base64 and is passed to the SDK unchanged in the
        // metadata.
        if (!StringUtils.isEmpty(srcObjectMetadata.getContentMD5())) {
            auditLog.withContainMd5(true).withMd5(srcObjectMetadata.getContentMD5());
            return new PutObjectRequest(bucket, key, inputStreamFlow, srcObjectMetadata);
        } else {
            // Without an MD5 the whole body is read into memory so it can be hashed before
            // sending; the PUT path is taken only for declared sizes up to transferPutMaxSize,
            // which bounds this buffer for matching sources.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStreamFlow.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            // Two streams over the buffered bytes: the first is consumed by the digest, the second
            // becomes the request body.
            InputStream is1 = new ByteArrayInputStream(baos.toByteArray());
            InputStream is2 = new ByteArrayInputStream(baos.toByteArray());
            String md5 = DigestUtils.md5DigestAsHex(is1);
            // Content-MD5 must be Base64 of the 16 raw digest bytes, so the 32-character hex
            // digest is decoded to bytes and Base64-encoded into 24 characters.
            String base64Md5 = new String(Base64.getEncoder().encode(Hex.decodeHex(md5)));
            srcObjectMetadata.setContentMD5(base64Md5);
            auditLog.withContainMd5(false).withMd5(md5);
            return new PutObjectRequest(bucket, key, is2, srcObjectMetadata);
        }
    }

    /**
     * Builds the request, uploads it synchronously and returns the SDK result; errors propagate to
     * the retry loop of the calling thread.
     */
    private PutObjectResult putObject(AmazonS3 amazonS3, String bucket, String key, InputStream inputStream, ObjectMetadata srcObjectMetadata, AuditLog auditLog, RateLimiter rateLimiter, RateLimiter bandwidthLimiter) throws IOException, DecoderException {
        PutObjectRequest putObjectRequest = buildPutObjectRequest(bucket, key, inputStream, srcObjectMetadata, auditLog, rateLimiter, bandwidthLimiter);
        // Sets the mark/reset read limit to the largest int so the SDK can rewind a non-buffered
        // stream for request retries instead of failing on a reset.
        putObjectRequest.getRequestClientOptions().setReadLimit(Integer.MAX_VALUE);
        logger.info(key + " start upload ");
        PutObjectResult putObjectResult = amazonS3.putObject(putObjectRequest);
        logger.info(key + " is upload ok");
        return putObjectResult;
    }
}

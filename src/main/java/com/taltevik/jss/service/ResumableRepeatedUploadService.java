/*
 * Uploads an HTTP entity to one bucket key as a multipart upload whose parts are sent in parallel
 * on the client's thread pool, resuming an open upload for the same key when one exists. The
 * constructor looks up that upload id. multipartUpload then either starts a new upload and sends
 * every part, or lists the stored parts and resends only those whose ETag does not match the local
 * bytes. Each part task adds its result or its exception to shared copy-on-write lists and counts
 * down a latch that the calling thread waits on. After the wait, any recorded exception is
 * rethrown; otherwise the results are sorted by part number and sent in the complete request,
 * whose ETag is returned.
 */
package com.taltevik.jss.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.JsonMessageConverter;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.domain.multipartupload.CompleteMultipartUploadParts;
import com.taltevik.jss.domain.multipartupload.CompleteMultipartUploadResult;
import com.taltevik.jss.domain.multipartupload.InitMultipartUploadResult;
import com.taltevik.jss.domain.multipartupload.ListPartsResult;
import com.taltevik.jss.domain.multipartupload.MultipartUploadListing;
import com.taltevik.jss.domain.multipartupload.Part;
import com.taltevik.jss.domain.multipartupload.Upload;
import com.taltevik.jss.domain.multipartupload.UploadPartResult;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.JssInputStreamEntity;
import com.taltevik.jss.http.JssKeyUtil;
import com.taltevik.jss.http.Scheme;
import com.taltevik.jss.http.StorageHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class ResumableRepeatedUploadService {

    private static Log log = LogFactory.getLog(ResumableRepeatedUploadService.class);

    private StorageClient client;
    private String bucket;
    private String key;
    /**
     * Source of the bytes. Every part task and every integrity check calls getContent and skips
     * from the start, so each call must yield a fresh stream positioned at byte 0.
     */
    private HttpEntity entity;
    /**
     * Null until the constructor finds an open upload for this key or multipartUpload starts one;
     * every part, list and complete request carries it.
     */
    private String uploadId;
    /**
     * Bytes per part, read from the client config; part n starts at offset (n - 1) * partSize. A
     * zero value would make the divisions in the upload methods throw ArithmeticException.
     */
    private long partSize;
    private String contentMd5;
    private String contentDisposition;
    private boolean encrypt;
    private String storageClass;
    /**
     * Created anew by each new or resumed upload, with one count per part. Each task counts down
     * in its finally block, so the waiting thread wakes even when parts fail.
     */
    private CountDownLatch countDownLatch;

    /**
     * Filled concurrently by part tasks and by reused stored parts in no fixed order, which is why
     * multipartUpload sorts a copy before completing.
     */
    private CopyOnWriteArrayList<UploadPartResult> resultList = new CopyOnWriteArrayList<UploadPartResult>();
    /**
     * Exceptions caught by part tasks; the calling thread reads them only after the latch opens.
     */
    private CopyOnWriteArrayList<Exception> execeptionList = new CopyOnWriteArrayList<Exception>();

    public ResumableRepeatedUploadService(StorageClient client, String bucket, String key, HttpEntity entity) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.entity = entity;
        this.partSize = client.getConfig().getPartSize();
        // Constructing the service already sends a listing request to the server.
        this.uploadId = getExistingUploadId(bucket, key);
    }

    public ResumableRepeatedUploadService(StorageClient client, String bucket, String key, HttpEntity entity, boolean encrypt) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.entity = entity;
        this.partSize = client.getConfig().getPartSize();
        this.encrypt = encrypt;
        this.uploadId = getExistingUploadId(bucket, key);
    }


    /**
     * 开始分块上传 并发处理
     */
    public String multipartUpload() throws IOException {
        // No open upload was found for the key, so a new one is initiated before any part is sent.
        // The id must be stored first because every part task reads the uploadId field.
        if (uploadId == null) {
            uploadId = initMultipartUploadResult();
            newMultipartUpload();
        } else {
            resumeMultipartUpload();
        }
        // Any failed part stops the upload before completion. The upload stays open on the server,
        // so a later run finds it and skips the stored parts that match the entity.
        // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in
        // RuntimeException.
        for (Exception exception : execeptionList) {        //获得线程池中线程出现的异常，有异常则抛出，不再完成上传
            Throwables.propagate(exception);
        }


        // Copying the copy-on-write list gives a plain list to sort. The subtracting comparator
        // stays in range because part numbers here start at 1 and stay small.
        ArrayList<UploadPartResult> uploadPartResults = new ArrayList<UploadPartResult>(resultList);
        //completeMultipartUpload需要按照顺序发送，需要做排序
        Collections.sort(uploadPartResults, new Comparator<UploadPartResult>() {
            public int compare(UploadPartResult o1, UploadPartResult o2) {
                return o1.getPartNumber() - o2.getPartNumber();
            }
        });
        return completeMultipartUpload(uploadPartResults);
    }

    private List<UploadPartResult> newMultipartUpload() throws IOException {
        List<UploadPartResult> parts = Lists.newArrayList();

        long length = entity.getContentLength();
        InputStream source = entity.getContent();
        source.close();

        // Example: length 25 MB with partSize 10 MB gives fullParts 2 and remainder 5 MB, so the
        // latch counts 3 and parts 1, 2 and 3 are submitted, the last with 5 MB.
        int fullParts = (int) (length / partSize);
        long remainder = length % partSize;
        countDownLatch = new CountDownLatch(remainder != 0L ? fullParts + 1 : fullParts);
        int partNumber;
        for (partNumber = 1; partNumber <= fullParts; partNumber++) {
            //放入线程池执行分块上传
            client.getThreadPool().submit(new UploadPartThread(partNumber, partSize, entity));
        }
        // After the loop partNumber is fullParts + 1, the number the shorter last part takes.
        if (remainder != 0L) {
            client.getThreadPool().submit(new UploadPartThread(partNumber, remainder, entity));
        }

        try{
            // Blocks until every submitted task has finished, successfully or not. An interrupt is
            // logged and rethrown wrapped in a RuntimeException.
            countDownLatch.await();
        } catch (InterruptedException e){
            log.info("Upload Main await exception" + e.getMessage(), e);
            Throwables.propagate(e);
        }

        return parts;
    }

    private List<UploadPartResult> resumeMultipartUpload() throws IOException {
        // Asks the server which parts of the open upload are already stored.
        ListPartsResult listPartsResult = listParts(uploadId);

        List<UploadPartResult> parts = Lists.newArrayList();
        List<Part> existPart = listPartsResult.getParts();

        long length = entity.getContentLength();

        int fullParts = (int) (length / partSize);
        long remainder = length % partSize;
        // The count covers every part, and a stored part that is reused counts down at once.
        // Example: three parts in total with part 1 already stored leaves 2 for the tasks.
        countDownLatch = new CountDownLatch(remainder != 0L ? fullParts + 1 : fullParts);
        int partNumber;
        for (partNumber = 1; partNumber <= fullParts; partNumber++) {
            // A stored part is reused with its server ETag and number when that ETag is the MD5 of
            // the entity's bytes at its place; otherwise the part is sent again.
            Part part = exist(existPart, partNumber);
            if(part == null || !intact(part, partSize)){
                //放入线程池执行分块上传
                client.getThreadPool().submit(new UploadPartThread(partNumber, partSize, entity));
            }else{
                UploadPartResult result = new UploadPartResult();
                result.seteTag(part.geteTag());
                result.setPartNumber(part.getPartNumber());
                resultList.add(result);
                countDownLatch.countDown();
            }
        }
        if (remainder != 0L) {
            // Same reuse check as for the full parts, but the hash covers only the remainder
            // bytes.
            Part part = exist(existPart, partNumber);
            if(part == null || !intact(part, remainder)){
                client.getThreadPool().submit(new UploadPartThread(partNumber, remainder, entity));
            }else{
                UploadPartResult result = new UploadPartResult();
                result.seteTag(part.geteTag());
                result.setPartNumber(part.getPartNumber());
                resultList.add(result);
                countDownLatch.countDown();
            }
        }

        try{
            countDownLatch.await();
        } catch (InterruptedException e){
            log.info("resumable Upload Main await exception" + e.getMessage(), e);
            Throwables.propagate(e);
        }

        return parts;

    }

    /**
     * Linear search of the server's part list for the given number, skipping null entries; returns
     * null when that part was never stored.
     */
    private Part exist(List<Part> existPart, int partNumber) {
        for(Part part : existPart){
            if(part != null && part.getPartNumber() == partNumber){
                return part;
            }
        }
        return null;
    }

    /**
     * Whether a stored part's ETag is the MD5 of the entity's length bytes at that part's place.
     */
    private boolean intact(Part part, long length) throws IOException {
        // Example: for part 3 with partSize 10 MB this skips 20 MB and hashes the next length
        // bytes. skipFully throws EOFException if the entity is now shorter than that offset, and
        // the exception leaves multipartUpload.
        try (InputStream stored = entity.getContent()) {
            ByteStreams.skipFully(stored, (part.getPartNumber() - 1) * partSize);
            // The hex digest is compared case-insensitively to the stored ETag, and
            // try-with-resources closes the stream either way.
            return DigestUtils.md5Hex(ByteStreams.limit(stored, length)).equalsIgnoreCase(part.geteTag());
        }
    }

    /**
     * Sends a POST to the key with the uploads sub-resource and returns the new upload id. The
     * token is added only when the client has one, and the storage class header only when it is
     * non-empty.
     */
    private String initMultipartUploadResult() {
        Request.Builder requestBuilder = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());
        if (client.getToken() != null) {
            requestBuilder.parameter("uploadToken", client.getToken());
        }
        // Always sent, as the string true or false.
        requestBuilder.getHeaders().put("x-jss-server-side-encryption", String.valueOf(encrypt));
        if (StringUtils.isNotEmpty(getStorageClass())) {
            requestBuilder.getHeaders().put("x-jss-storage-class", getStorageClass());
        }

        Request request = requestBuilder.bucket(bucket).key(key).subResource("uploads").method(HttpMethod.POST).build();
        InitMultipartUploadResult result = client.excute(request, InitMultipartUploadResult.class);
        return result.getUploadId();
    }

    private String completeMultipartUpload(List<UploadPartResult> parts) {
        CompleteMultipartUploadParts completeMultipartUploadParts = new CompleteMultipartUploadParts(parts);
        // The sorted part list is serialised to JSON and becomes the body of a POST carrying
        // uploadId.
        String postBody = JsonMessageConverter.write(completeMultipartUploadParts);
        ByteArrayInputStream source = new ByteArrayInputStream(postBody.getBytes());
        // available() on a ByteArrayInputStream is its full byte count, so it serves as the
        // content length.
        InputStreamEntity entity = new InputStreamEntity(source, source.available());

        Request.Builder builder = Request.builder()
                .scheme(Scheme.DEFAULT)
                .endpoint(client.getConfig().getEndpoint());
        if (client.getToken() != null) {
            builder.parameter("uploadToken", client.getToken());
        }
        builder.getHeaders().put("x-jss-server-side-encryption", String.valueOf(encrypt));
        builder.getHeaders().put("Content-Disposition",contentDisposition);

        Request request = builder.bucket(bucket).key(key).entity(entity).method(HttpMethod.POST).parameter("uploadId", uploadId).build();
        log.info("Try Complete Multipart Upload with uploadId [" + uploadId + "] uploadPartSize:[" + parts.size() + "]");
        CompleteMultipartUploadResult result = client.excute(request, CompleteMultipartUploadResult.class);
        log.info("Complete Multipart Upload finished, the file md5 is " + result.geteTag());
        return result.geteTag();
    }

    private String getMd5String(long partSize) {

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] data = String.valueOf(partSize).getBytes();
            messageDigest.update(data, 0, data.length);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        return Hex.encodeHexString(messageDigest.digest());
    }

    private ListPartsResult listParts(String uploadId) {
        // Fails with NullPointerException when no upload id is known.
        Preconditions.checkNotNull(uploadId, "uploadId is null");
        Request.Builder requestBuilder = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());

        requestBuilder.bucket(bucket).key(key);

        if (client.getToken() != null) {
            requestBuilder.parameter("uploadToken", client.getToken());
        }

        Request request = requestBuilder.method(HttpMethod.GET).parameter("uploadId", uploadId).build();
        ListPartsResult result = client.excute(request, ListPartsResult.class);
        return result;
    }

    /**
     * Runs on a pool thread. It sends source as one part via PUT with the encrypt, uploadId and
     * partNumber parameters, and declares length as the entity length.
     */
    private UploadPartResult uploadPart(int partNumber, long length, InputStream source) {
        log.info("Upload part number [" + partNumber + "],length [" + length + "]");
        Request.Builder requestBuilder = Request.builder()
                                            .scheme(Scheme.DEFAULT)
                                            .endpoint(client.getConfig().getEndpoint());

        if (client.getToken() != null) {
            requestBuilder.parameter("uploadToken", client.getToken());
        }
        InputStreamEntity entity = new JssInputStreamEntity(source, length);
        Request request = requestBuilder.bucket(bucket)
                .key(key)
                .entity(entity)
                .parameter("encrypt", String.valueOf(encrypt))
                .parameter("uploadId", uploadId)
                .parameter("partNumber", String.valueOf(partNumber))
                .method(HttpMethod.PUT)
                .build();
        StorageHttpResponse response = client.excute(request, StorageHttpResponse.class);
        String etag = (String) response.getHeades().get("ETag");
        // A missing ETag header fails the part with NullPointerException, which the calling task
        // records.
        Preconditions.checkNotNull(etag, "upload object part return etag is NULL.");
        response.close();
        UploadPartResult result = new UploadPartResult();
        result.setPartNumber(partNumber);
        // Characters 1 to 32 of the header: a quoted 32-hex-digit ETag becomes the bare digest
        // that run compares with its own MD5.
        result.seteTag(etag.substring(1, 33));
        return result;
    }

    /**
     * 分块上传线程类
     */
    class UploadPartThread implements Runnable {

        int partNumber;
        long length;
        HttpEntity entity;

        public UploadPartThread(int partNumber, long length, HttpEntity entity) {
            this.partNumber = partNumber;
            this.length = length;
            this.entity = entity;
        }


        /**
         * Sends one part and verifies it. One stream from the entity feeds the request; a second
         * stream, skipped to the same offset, is hashed locally and compared with the returned
         * ETag. On success the result goes to resultList and on failure the exception goes to
         * execeptionList. The finally block runs even after the return in the catch, so the
         * streams are closed and the latch counted down for every task.
         */
        public void run() {
            System.out.println(String.format("Upload bucket:%s key:%s thread:%s start", bucket, JssKeyUtil.urlDecode(key, "UTF-8"), Thread.currentThread().getName()));
            InputStream source = null;
            InputStream entityStream = null;
            CountingInputStream countingInputStream = null;
            try {
                source = entity.getContent();
                entityStream = entity.getContent();
                entity.getContent().close();

                long offset = 0;
                if (partNumber > 1) {
                    // Example: part 3 with partSize 10 MB starts at offset 20 MB; part 1 needs no
                    // skip.
                    offset = (partNumber - 1) * partSize;
                    ByteStreams.skipFully(source, offset);
                    ByteStreams.skipFully(entityStream, offset);
                }

                UploadPartResult uploadPartResult = uploadPart(partNumber, length, ByteStreams.limit(source, partSize));

                //校验数据md5
                countingInputStream = new CountingInputStream(ByteStreams.limit(entityStream,length));
                // Hashes exactly length bytes of the second stream in 4096-byte reads; the loop
                // ends when read returns -1 at the limit.
                byte[] buf = new byte[4096];
                MessageDigest messageDigest = null;
                try {
                    messageDigest = MessageDigest.getInstance("MD5");
                    int tempLength;
                    while ((tempLength = countingInputStream.read(buf)) > 0) {
                        messageDigest.update(buf, 0, tempLength);
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e.getMessage());
                } finally {
                    try {
                        countingInputStream.close();

                    } catch (IOException ignore) {

                    }
                }
                String expectedMd5String =  Hex.encodeHexString(messageDigest.digest());
                // A mismatch between the local MD5 and the server ETag is thrown, caught below and
                // recorded, so the whole upload stops before completion.
                if(!expectedMd5String.equalsIgnoreCase(uploadPartResult.geteTag())){
                    throw new RuntimeException("BadDigest md5 expect["+ expectedMd5String + "], but actual["+ uploadPartResult.geteTag()  +"]" );
                }
                System.out.println("Upload Part Result " + uploadPartResult);
                resultList.add(uploadPartResult);
            } catch (Exception e) {
                //记录异常，由主线程抛出；重新上传时会判断分块是否已经上传
                execeptionList.add(e);
                return;
            }
            finally {
                if(source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(entityStream != null) {
                    try {
                        entityStream.close();
                    } catch (IOException ignore) {
                    }
                }
                log.debug(String.format("Upload bucket:%s key:%s thread:%s end", bucket, JssKeyUtil.urlDecode(key, "UTF-8"), Thread.currentThread().getName()));
                // Counting down last, after the result or exception is recorded, means the waiting
                // thread sees every outcome once await returns, because actions before countDown
                // happen-before await returns.
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Lists uploads in the bucket with the key as prefix and maxKeys 1. It returns a listed
     * upload's id only when that key equals the given key exactly; null makes multipartUpload
     * start a new upload.
     */
    private String getExistingUploadId(String bucketName, String key) {
        Request.Builder requestBuilder = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());
        if (client.getToken() != null) {
            requestBuilder.parameter("uploadToken", client.getToken());
        }
        Request request = requestBuilder.subResource("uploads").bucket(bucketName).parameter("prefix", key).parameter("maxKeys", "1").method(HttpMethod.GET).build();
        List<Upload> uploads = client.excute(request, MultipartUploadListing.class).getUploads();
        for (Upload upload : uploads) {
            if (upload.getKey().equals(key)) {
                return upload.getUploadId();
            }
        }
        return null;
    }

    public void setContentMd5(String contentMd5) {
        this.contentMd5 = contentMd5;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
}

/*
 * Uploads an HTTP entity to a bucket key as a multipart upload, sending parts one after another
 * from a single stream on the calling thread. The constructor looks for an open upload for the
 * key. multipartUpload either initiates a new upload and sends every part, or lists the stored
 * parts, keeps them, skips their total size in the entity and sends the rest. Both paths build the
 * part results in number order, and these go straight into the complete request whose ETag is
 * returned.
 */
package com.taltevik.jss.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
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
import com.taltevik.jss.http.Scheme;
import com.taltevik.jss.http.StorageHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class ResumableUploadService {

    private static Log log = LogFactory.getLog(ResumableUploadService.class);

    private StorageClient client;
    private String bucket;
    private String key;
    private HttpEntity entity;
    /**
     * Found by the constructor or set by initMultipartUploadResult; part, list and complete
     * requests all carry it.
     */
    private String uploadId;
    private long partSize;
    private String contentMd5;
    private String contentDisposition;
    private boolean encrypt;


    public ResumableUploadService(StorageClient client, String bucket, String key, HttpEntity entity) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.entity = entity;
        this.partSize = client.getConfig().getPartSize();
        // Constructing the service already sends a listing request to the server.
        this.uploadId = getExistingUploadId(bucket, key);
    }

    public ResumableUploadService(StorageClient client, String bucket, String key, HttpEntity entity, boolean encrypt) {
        this.client = client;
        this.bucket = bucket;
        this.key = key;
        this.entity = entity;
        this.partSize = client.getConfig().getPartSize();
        this.encrypt = encrypt;
        this.uploadId = getExistingUploadId(bucket, key);
    }


    public String multipartUpload() throws IOException {
        List<UploadPartResult> parts;
        if (uploadId == null) {
            // The id is stored before sending parts because uploadPart reads it from the field.
            uploadId = initMultipartUploadResult();
            parts = newMultipartUpload();
        } else {
            parts = resumeMultipartUpload();
        }
        return completeMultipartUpload(parts);
    }

    private List<UploadPartResult> newMultipartUpload() throws IOException {
        List<UploadPartResult> parts = Lists.newArrayList();

        long length = entity.getContentLength();
        // One stream is shared by all parts, and each limited view consumes the next partSize
        // bytes, so parts must be sent strictly in order.
        InputStream source = entity.getContent();

        // Example: length 25 MB with partSize 10 MB sends parts 1 and 2 of 10 MB each, then part 3
        // of 5 MB below.
        for (int i = 1; i <= length / partSize; ++i) {
            UploadPartResult result = uploadPart(i, partSize, ByteStreams.limit(source, partSize));
            parts.add(result);
            log.info("Upload Part Result " + result);
        }

        long last = length % partSize;
        if (last != 0) {
            // parts.size() + 1 equals length / partSize + 1 here, the number after the last full
            // part.
            int partNumber = parts.size() + 1;
            parts.add(uploadPart(partNumber, last, source));
        }
        return parts;
    }

    private List<UploadPartResult> resumeMultipartUpload() throws IOException {
        ListPartsResult listPartsResult = listParts(uploadId);

        List<UploadPartResult> parts = Lists.newArrayList();
        long startPosition = 0;
        int partNumber = 1;
        for (Part part : listPartsResult.getParts()) {
            // Stored parts must be listed as 1, 2, 3 and so on with no gap; otherwise
            // IllegalArgumentException stops the upload.
            Preconditions.checkArgument(partNumber == part.getPartNumber(), "The part number miss order, please abort the mutiupload.");
            // Each stored part's size moves the offset where sending resumes.
            startPosition += part.getSize();
            UploadPartResult uploadPartResult = new UploadPartResult();
            uploadPartResult.seteTag(part.geteTag());
            uploadPartResult.setPartNumber(part.getPartNumber());
            parts.add(uploadPartResult);
            partNumber++;
        }
        log.info("resumable upload start at partNumber [" + partNumber + "] and skip [" + startPosition + "] bytes");

        long length = entity.getContentLength();
        // Throws IllegalArgumentException when the stored parts already cover more bytes than the
        // entity holds.
        Preconditions.checkArgument(startPosition <= length, "File has changed. please abort this multipart upload");

        // When startPosition equals length nothing is sent, and only the stored parts are
        // completed.
        if (startPosition < length) {
            InputStream source = entity.getContent();
            ByteStreams.skipFully(source, startPosition);
            // Example: partSize 5, length 12 and one stored part of 5 bytes give startPosition 5
            // and partNumber 2. Part 2 sends bytes 5 to 9, and part 3 sends the last 2 bytes.
            for (; partNumber <= length / partSize; ++partNumber) {
                UploadPartResult result = uploadPart(partNumber, partSize, ByteStreams.limit(source, partSize));
                parts.add(result);
                log.info("Upload Part Result " + result);

            }

            long last = length % partSize;
            if (last != 0) {
                parts.add(uploadPart(partNumber, last, source));
            }

        }
        return parts;
    }

    /**
     * A POST with the uploads sub-resource and only bucket and key; the response supplies the new
     * id.
     */
    private String initMultipartUploadResult() {
        Request request = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint()).bucket(bucket).key(key).subResource("uploads").method(HttpMethod.POST).build();
        InitMultipartUploadResult result = client.excute(request, InitMultipartUploadResult.class);
        return result.getUploadId();
    }

    private String completeMultipartUpload(List<UploadPartResult> parts) {
        CompleteMultipartUploadParts completeMultipartUploadParts = new CompleteMultipartUploadParts(parts);
        String postBody = JsonMessageConverter.write(completeMultipartUploadParts);
        ByteArrayInputStream source = new ByteArrayInputStream(postBody.getBytes());
        // available() on a ByteArrayInputStream is its full byte count, so it serves as the
        // content length.
        InputStreamEntity entity = new InputStreamEntity(source, source.available());

        Request.Builder builder = Request.builder()
                .scheme(Scheme.DEFAULT)
                .endpoint(client.getConfig().getEndpoint());
        builder.getHeaders().put("x-jss-server-side-encryption", String.valueOf(encrypt));
        builder.getHeaders().put("Content-Disposition",contentDisposition);

        // The parts are sent in the order built, which is ascending part number on both paths.
        Request request = builder.bucket(bucket).key(key).entity(entity).method(HttpMethod.POST).parameter("uploadId", uploadId).build();
        log.info("Try Complete Multipart Upload with uploadId [" + uploadId + "] uploadPartSize:[" + parts.size() + "]");
        CompleteMultipartUploadResult result = client.excute(request, CompleteMultipartUploadResult.class);
        log.info("Complete Multipart Upload finished, the file md5 is " + result.geteTag());
        return result.geteTag();
    }

    private ListPartsResult listParts(String uploadId) {
        // Fails with NullPointerException when no upload id is known.
        Preconditions.checkNotNull(uploadId, "uploadId is null");
        Request.Builder requestBuilder = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());

        requestBuilder.bucket(bucket).key(key);

        Request request = requestBuilder.method(HttpMethod.GET).parameter("uploadId", uploadId).build();
        ListPartsResult result = client.excute(request, ListPartsResult.class);
        return result;
    }

    /**
     * Sends one part via PUT with uploadId and partNumber. It returns the number with characters 1
     * to 32 of the ETag header, which turns a quoted 32-hex-digit value into the bare digest. A
     * missing header fails with NullPointerException.
     */
    private UploadPartResult uploadPart(int partNumber, long length, InputStream source) {
        log.info("Upload part number [" + partNumber + "],length [" + length + "]");
        Request.Builder requestBuilder = Request.builder()
                                            .scheme(Scheme.DEFAULT)
                                            .endpoint(client.getConfig().getEndpoint());

        InputStreamEntity entity = new JssInputStreamEntity(source, length);
        Request request = requestBuilder.bucket(bucket)
                .key(key)
                .entity(entity)
                .parameter("uploadId", uploadId)
                .parameter("partNumber", String.valueOf(partNumber))
                .method(HttpMethod.PUT)
                .build();
        StorageHttpResponse response = client.excute(request, StorageHttpResponse.class);
        String etag = (String) response.getHeades().get("ETag");
        Preconditions.checkNotNull(etag, "upload object part return etag is NULL.");
        response.close();
        UploadPartResult result = new UploadPartResult();
        result.setPartNumber(partNumber);
        result.seteTag(etag.substring(1, 33));
        return result;
    }

    /**
     * Lists uploads with the key as prefix and maxKeys 1, and returns an id only for an exact key
     * match; null makes multipartUpload start a new upload.
     */
    private String getExistingUploadId(String bucketName, String key) {
        Request.Builder requestBuilder = Request.builder().scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());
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


    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
}

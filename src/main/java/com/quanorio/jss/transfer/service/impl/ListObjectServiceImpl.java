/*
 * Builds inventory files that list every object under a prefix in a source bucket, or every file
 * under a local directory, one comma-separated line per entry. The S3-compatible, Aliyun OSS and
 * JSS listings share one loop shape: list a page, write a line per object, stop when the page says
 * no more follow, otherwise list again from the returned marker. Each object line starts with the
 * object's URL, cut from a presigned URL by dropping its signature query. Connection settings and
 * paths come from fields inherited from FormatParameter. Errors are logged rather than thrown, so
 * a failed run can leave a partly written file.
 */
package com.quanorio.jss.transfer.service.impl;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObjectSummary;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.taltevik.jss.Credential;
import com.taltevik.jss.JingdongStorageService;
import com.taltevik.jss.client.ClientConfig;
import com.taltevik.jss.domain.ObjectSummary;
import com.quanorio.jss.transfer.service.ListObjectService;
import com.quanorio.jss.transfer.utils.Constants;
import com.quanorio.jss.transfer.utils.FormatParameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 实现类
 * 1.列出存量
 */
@Component
public class ListObjectServiceImpl extends FormatParameter implements ListObjectService {

    private static final Logger log = LoggerFactory.getLogger(ListObjectServiceImpl.class);

    /**
     * Page size asked of OSS per listing call; the S3 and JSS listings leave page size to the
     * server.
     */
    private static final int maxKey = 1000;

    /**
     * Writes "url,key,size,lastModified" lines to "<srcBucket>.list.txt", replacing any earlier
     * file of that name.
     */
    @Override
    public void listS3() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Pins the lastModified column to Asia/Shanghai time, so the file reads the same whatever
        // the host's zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // 创建credential
        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(
                srcAccessId,
                srcSecretKey);
        // 创建clientBuilder
        AmazonS3 s3 = AmazonS3ClientBuilder
                .standard()
                .withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(srcEndpoint, null))
                .disableChunkedEncoding()
                .build();

        // The false flag truncates the file; try-with-resources flushes and closes the three
        // writers in reverse order, even when listing fails midway.
        try (FileWriter fw = new FileWriter(srcBucket + ".list.txt", false);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)){
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(srcBucket);
            // Only endpoints ending in the JCLOUDCS or QUANORIO constants get the extra X_OSS_TYPE
            // query parameter on every listing call, since the same request object is reused for
            // all pages.
            if (srcEndpoint.endsWith(Constants.JCLOUDCS_ENDPOINT) || srcEndpoint.endsWith(Constants.QUANORIO_ENDPOINT)) {
                listObjectsRequest.putCustomQueryParameter(Constants.X_OSS_TYPE, Constants.DOWNLOAD);
            }
            listObjectsRequest.setPrefix(srcPrefix);
            ObjectListing ol = s3.listObjects(listObjectsRequest);
            do {
                log.info("list size: {}", ol.getObjectSummaries().size());
                for (S3ObjectSummary s3ObjectSummary : ol.getObjectSummaries()) {
                    String key;
                    try {
                        key = s3ObjectSummary.getKey();
                    } catch (IllegalArgumentException ex) {
                        log.info("key {}, message {}", s3ObjectSummary.getKey(), ex.getMessage());
                        key = s3ObjectSummary.getKey();
                    }
                    // The link expires one hour ahead (3600 * 1000 ms); only the URL's path part
                    // is kept, so expiry affects nothing written.
                    Date expiration = new Date(new Date().getTime() + 3600 * 1000);
                    GeneratePresignedUrlRequest presignRequest = new GeneratePresignedUrlRequest(srcBucket, key);
                    presignRequest.setExpiration(expiration);
                    URL url = s3.generatePresignedUrl(presignRequest);
                    if (srcEndpoint.endsWith(Constants.QINIU_ENDPOINT)) {
                        if (!srcDomainOfBucket.isEmpty()) {
                            String outUrl = url.toString().split("\\?X-Amz-Algorithm")[0];
                            String replaceStr = srcEndpoint + "/" + srcBucket;
                            out.println("http://" + srcDomainOfBucket + outUrl.split(replaceStr)[1] + "," + key +
                                    "," + s3ObjectSummary.getSize() + "," + dateFormat.format(s3ObjectSummary.getLastModified()));
                        }

                    } else {
                        out.println(url.toString().split("\\?X-Amz-Algorithm")[0] + "," + key +
                                "," + s3ObjectSummary.getSize() + "," + dateFormat.format(s3ObjectSummary.getLastModified()));
                    }

                }
                if (!ol.isTruncated()) {
                    break;
                }
                // Resumes the next page after the marker; prefix and bucket stay set from the
                // first request.
                listObjectsRequest.setMarker(ol.getNextMarker());
                ol = s3.listObjects(listObjectsRequest);
            } while (true);
        } catch (IOException e) {
            log.error("IOException", e);
        } catch (SdkClientException e) {
            log.error("SdkClientException", e);
        } finally {
            // Runs on success and on both caught errors, so the S3 client is always shut down.
            s3.shutdown();
        }

    }

    /**
     * Same output shape as listS3, but through the OSS client with pages of up to 1000 keys.
     */
    @Override
    public void listAliyun() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        OSSClient ossClient = new OSSClient(srcEndpoint, srcAccessId, srcSecretKey);
        try (FileWriter fw = new FileWriter(srcBucket + ".list.txt", false);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)){
            com.aliyun.oss.model.ListObjectsRequest ossRequest = new com.aliyun.oss.model.ListObjectsRequest();
            ossRequest.setBucketName(srcBucket);
            ossRequest.setMaxKeys(maxKey);
            ossRequest.setPrefix(srcPrefix);
            // With "url" encoding the service returns keys and markers percent-encoded, so both
            // are decoded below before being presigned or sent back as a marker.
            ossRequest.setEncodingType("url");
            com.aliyun.oss.model.ObjectListing objectListing = ossClient.listObjects(ossRequest);
            do {
                log.info("list size: {}", objectListing.getObjectSummaries().size());
                for (OSSObjectSummary ossObjectSummary : objectListing.getObjectSummaries()) {
                        String key;
                        try {
                            // E.g. "dir%2Fa%20b.txt" decodes to "dir/a b.txt"; the raw key is kept
                            // only if UTF-8 were unsupported.
                            key = URLDecoder.decode(ossObjectSummary.getKey(), "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            log.info("key {}, message {}", ossObjectSummary.getKey(), ex.getMessage());
                            key = ossObjectSummary.getKey();
                        }
                        Date expiration = new Date(new Date().getTime() + 3600 * 1000);
                        URL url = ossClient.generatePresignedUrl(srcBucket, key, expiration);
                        // Keeps everything before "?Expires=", so only the object's base URL
                        // reaches the file.
                        out.println(url.toString().split("\\?Expires=")[0] + "," + key +
                                "," + ossObjectSummary.getSize() + "," + dateFormat.format(ossObjectSummary.getLastModified()));
                }
                if (!objectListing.isTruncated()) {
                    break;
                }
                // A fresh request needs bucket, page size, prefix and encoding set again; leaving
                // any out would change what the next page returns.
                com.aliyun.oss.model.ListObjectsRequest listObjectsRequest = new com.aliyun.oss.model.ListObjectsRequest();
                String nextMarker;
                try {
                    // The marker must be decoded too, or the service would treat the encoded form
                    // as a different starting key.
                    nextMarker = URLDecoder.decode(objectListing.getNextMarker(), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    log.info("nextMarker {}, message {}", objectListing.getNextMarker(), ex.getMessage());
                    nextMarker = objectListing.getNextMarker();
                }
                listObjectsRequest.setMarker(nextMarker);
                listObjectsRequest.setBucketName(srcBucket);
                listObjectsRequest.setMaxKeys(maxKey);
                listObjectsRequest.setPrefix(srcPrefix);
                listObjectsRequest.setEncodingType("url");
                objectListing = ossClient.listObjects(listObjectsRequest);
            } while (true);
        } catch (IOException e) {
            log.error("IOException", e);
        } catch (SdkClientException e) {
            log.error("SdkClientException", e);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * Writes three-column "url,key,size" lines through the JSS client; unlike the other two
     * listings, no last-modified column is written.
     */
    @Override
    public void listOss() {
        Credential credentials = new Credential(srcAccessId, srcSecretKey);
        ClientConfig config = new ClientConfig();
        config.setEndpoint(srcEndpoint);
        JingdongStorageService jdStorageService = new JingdongStorageService(credentials, config);

        try (FileWriter fw = new FileWriter(srcBucket + ".list.txt", false);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)){
            com.taltevik.jss.domain.ObjectListing ol = jdStorageService.bucket(srcBucket).prefix(srcPrefix).listObject();
            do {
                log.info("list size: {}", ol.getObjectSummaries().size());

                for (ObjectSummary objectSummary : ol.getObjectSummaries()) {
                    // The expiry is given in seconds here (3600, one hour), unlike the millisecond
                    // Date used for S3 and OSS.
                    URI uri = jdStorageService.bucket(srcBucket).object(objectSummary.getKey()).generatePresignedUrl(3600);
                    out.println(uri.toString().split("\\?Expires=")[0] + "," + objectSummary.getKey() +
                            "," + objectSummary.getSize());
                }
                if (!ol.isHasNext()) {
                    break;
                }
                // Each page is a new chained query from the marker with the same prefix.
                ol = jdStorageService.bucket(srcBucket).marker(ol.getNextMarker()).prefix(srcPrefix).listObject();
            } while (true);
        } catch (IOException e) {
            log.error("IOException", e);
        } catch (SdkClientException e) {
            log.error("SdkClientException", e);
        }
    }

    /**
     * Walks filePath recursively into a file whose name is returned to the caller even if writing
     * failed.
     */
    @Override
    public String listDisk() {
        // Slashes become underscores and colons are dropped, so "/data/in" at timestamp T gives
        // "discFileName" + T + "_data_in.list.txt", which is a plain file name in the working
        // directory.
        String discFileName = "discFileName" + new Date().getTime() + filePath.replace("/", "_").replace(":", "") + ".list.txt";
        try (FileWriter fw = new FileWriter(discFileName, false);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)){
            getFileList(filePath, out);
        } catch (IOException e) {
            log.error("IOException", e);
        } catch (SdkClientException e) {
            log.error("SdkClientException", e);
        }
        return discFileName;
    }

    // 递归遍历本地某个目录下的所有文件名
    private static void getFileList(String strPath, PrintWriter out) {
        // Depth-first: each subdirectory is fully written before the next sibling entry.
        File dir = new File(strPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles gives null when the path is not a directory, and an empty array for an
            // empty directory; both cases fall to the else branch.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        getFileList(file.getAbsolutePath(), out);
                    } else {
                        String strFileName = file.getAbsolutePath();
                        long len = file.length();
                        // Regular files are written as "absolutePath,lengthInBytes", with no URL
                        // column.
                        out.println(strFileName + "," + len);
                    }
                }
            } else {
                // Marks an empty directory, or a path that is not a directory, with a trailing "/"
                // and size 0, e.g. "/data/in/empty/,0".
                out.println(dir.getAbsolutePath() + "/" + "," + 0);
            }
        } else {
            // A missing path writes nothing and only logs, so the file can end up empty.
            log.error("{},文件不存在!", strPath);
        }
    }
}

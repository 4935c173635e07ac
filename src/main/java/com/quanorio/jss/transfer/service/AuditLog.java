/*
 * Builds one audit record for an object transfer and writes it as a single pipe-separated log
 * line. A new instance stamps the wall-clock time and a nanosecond start mark. Callers then chain
 * the with* setters as the transfer proceeds, call withResponseTime with a System.nanoTime reading
 * at the end, and finally call write. toString fixes the field order and runs free-text values
 * through encode, so that no value can split the line into extra fields or lines.
 */
package com.quanorio.jss.transfer.service;

import com.quanorio.jss.transfer.utils.DateUtils;
import com.mysql.cj.conf.ConnectionUrlParser.Pair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Lombok adds accessors, equals and hashCode; because toString is declared below, Lombok keeps
 * that one instead of generating its own.
 */
@Data
public class AuditLog {
  public static final int SUCCESS = 0;
  public static final int FAILURE = 1;

  private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);
  private static final DecimalFormat THOUSANDS_FORMAT = new DecimalFormat(",###,##0");
  private static final long SECONDS_IN_NS  = 1000_000_000L;
  private static final String FIELD_SPERATOR = "|";
  /**
   * Order matters: the backslash is escaped first, so the backslashes added by the later rules are
   * not doubled again.
   */
  private static final List<Pair<String, String>> escapeCharPairs = new ArrayList<Pair<String, String>>() {{
    add(new Pair<>("\\", "\\\\"));
    add(new Pair<>("\n", "\\n"));
    add(new Pair<>(FIELD_SPERATOR, "\\-"));
  }};

  private String version;
  private String message;
  private long time;
  private String url;
  private String key;

  private boolean containMd5;
  private String md5;
  private int messageFormat;
  private int headHttpCode;
  private long objectSize;
  private String jssMethod;
  private int getAmazonS3Client; // get amazon s3 client http code
  private int getHttpCode;  // get object http code
  private int responseEntity; // response conten has error '<Error>'
  private int uploadStatus; // sdk upload http code
  private int checkStatus;  // check md5 http code
  private int retryCount;
  private int aortMultipartUpload;  // abort multipart upload http code
  private int checkMultipartUpload;  // check multipart upload http code

  private int result;
  private String responseTime;
  private long startNanoTime;

  public AuditLog() {
    this.version = "1";
    // Starts as FAILURE, so a record written without withResult(SUCCESS) counts as failed.
    this.result = FAILURE;
    // Monotonic start mark used only to measure elapsed time; time below is the wall clock shown
    // in the line.
    this.startNanoTime = System.nanoTime();
    this.time = System.currentTimeMillis();
  }

  public AuditLog withMessage(String message) {
    this.message = message;
    return this;
  }

  /**
   * endTime must come from System.nanoTime; for example, 1_500_000_000 ns elapsed gives
   * "1.500000", in seconds with six decimals.
   */
  public AuditLog withResponseTime(long endTime) {
    this.responseTime = String.format("%.6f", (double)(endTime - startNanoTime)/SECONDS_IN_NS);
    return this;
  }

  public AuditLog withResult(int result) {
    this.result = result;
    return this;
  }

  public AuditLog withUrl(String url) {
    this.url = url;
    return this;
  }

  public AuditLog withMd5(String md5) {
    this.md5 = md5;
    return this;
  }

  public AuditLog withContainMd5(boolean containMd5) {
    this.containMd5 = containMd5;
    return this;
  }

  public AuditLog withKey(String key) {
    this.key = key;
    return this;
  }

  public AuditLog withResponseEntity(int responseEntity) {
    this.responseEntity = responseEntity;
    return this;
  }

  public AuditLog withMessageFormat(int messageFormat) {
    this.messageFormat = messageFormat;
    return this;
  }

  public AuditLog withHeadhttpCode(int headHttpCode) {
    this.headHttpCode = headHttpCode;
    return this;
  }

  public AuditLog withJssMethod(String jssMethod) {
    this.jssMethod = jssMethod;
    return this;
  }

  public AuditLog withGetAmazonS3Client(int getAmazonS3Client) {
    this.getAmazonS3Client = getAmazonS3Client;
    return this;
  }

  public AuditLog withGetHttpCode(int getHttpCode) {
    this.getHttpCode = getHttpCode;
    return this;
  }

  public AuditLog withUploadStatus(int uploadStatus) {
    this.uploadStatus = uploadStatus;
    return this;
  }

  public AuditLog withCheckStatus(int checkStatus) {
    this.checkStatus = checkStatus;
    return this;
  }

  public AuditLog withRetryCount(int retryCount) {
    this.retryCount = retryCount;
    return this;
  }

  public AuditLog withOjectSize(long objectSize) {
    this.objectSize = objectSize;
    return this;
  }

  public AuditLog withAbortMultipartUpload(int aortMultipartUpload) {
    this.aortMultipartUpload = aortMultipartUpload;
    return this;
  }

  public AuditLog withCheckMultipartUpload(int checkMultipartUpload) {
    this.checkMultipartUpload = checkMultipartUpload;
    return this;
  }

  /**
   * Null or empty input gives "-", which keeps the field position visible. Example: a|b\c becomes
   * a\-b\\c. Had the pipe been replaced first, its inserted backslash would then be doubled,
   * giving a\\-b\\c.
   */
  protected String encode(String value) {
    if (StringUtils.isEmpty(value)) {
      return "-";
    }

    String tmp = value;
    for (Pair<String, String> pair : escapeCharPairs) {
      if (tmp.contains(pair.left)) {
        tmp = tmp.replace(pair.left, pair.right);
      }
    }

    return tmp;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(version).append(FIELD_SPERATOR).append(encode(message)).append(FIELD_SPERATOR)
      .append(DateUtils.formatDateMilliSecs(this.time)).append(FIELD_SPERATOR)
      .append(encode(url)).append(FIELD_SPERATOR)
      .append(encode(key)).append(FIELD_SPERATOR)
      .append(containMd5).append(FIELD_SPERATOR).append(encode(md5)).append(FIELD_SPERATOR)
      .append(messageFormat).append(FIELD_SPERATOR)
      .append(headHttpCode).append(FIELD_SPERATOR).append(THOUSANDS_FORMAT.format(objectSize))
      .append(FIELD_SPERATOR).append(jssMethod).append(FIELD_SPERATOR)
      .append(getAmazonS3Client).append(FIELD_SPERATOR).append(getHttpCode).append(FIELD_SPERATOR)
      .append(responseEntity).append(FIELD_SPERATOR).append(uploadStatus)
      .append(FIELD_SPERATOR).append(checkStatus).append(FIELD_SPERATOR).append(retryCount) // upload
      .append(FIELD_SPERATOR).append(aortMultipartUpload).append(FIELD_SPERATOR).append(checkMultipartUpload) // multipart
      .append(FIELD_SPERATOR).append(responseTime).append(FIELD_SPERATOR).append(Integer.toString(result));
    return sb.toString();
  }

  /**
   * Always logs the full line; on SUCCESS it also logs just the key through AuditLog2's logger,
   * giving a separate stream of completed keys.
   */
  public void write() {
    logger.info(this.toString());

    if (result == SUCCESS) {
      AuditLog2.logger.info(key);
    }
  }
}

/*
 * Builds one record of an MD5 check and logs it as a pipe-separated line of version, type, size,
 * escaped message, time and result. Callers chain the with* setters and then call write. encode
 * escapes the message the same way as the transfer audit record.
 */
package com.quanorio.jss.transfer.service;

import com.quanorio.jss.transfer.utils.DateUtils;
import com.mysql.cj.conf.ConnectionUrlParser.Pair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AuditMD5checkLog {
  public static final int SUCCESS = 0;
  public static final int FAILURE = 1;

  private static final Logger logger = LoggerFactory.getLogger(AuditMD5checkLog.class);
  private static final long SECONDS_IN_NS  = 1000_000_000L;
  private static final String FIELD_SPERATOR = "|";
  private static final List<Pair<String, String>> escapeCharPairs = new ArrayList<Pair<String, String>>() {{
    add(new Pair<>("\\", "\\\\"));
    add(new Pair<>("\n", "\\n"));
    add(new Pair<>(FIELD_SPERATOR, "\\-"));
  }};

  private String version;
  private String message;
  private long time;
  private String type;
  private long objectSize;

  private int result;
  private String responseTime;
  private long startNanoTime;

  /**
   * No result is set here, so it stays 0, equal to SUCCESS, until withResult is called.
   */
  public AuditMD5checkLog() {
    this.version = "1";
    this.startNanoTime = System.nanoTime();
    this.time = System.currentTimeMillis();
  }

  public AuditMD5checkLog withMessage(String message) {
    this.message = message;
    return this;
  }

  public AuditMD5checkLog withOjectSize(long objectSize) {
    this.objectSize = objectSize;
    return this;
  }

  /**
   * Stores elapsed seconds with six decimals; for example, 2_000_000 ns gives "0.002000".
   */
  public AuditMD5checkLog withResponseTime(long endTime) {
    this.responseTime = String.format("%.6f", (double)(endTime - startNanoTime)/SECONDS_IN_NS);
    return this;
  }

  public AuditMD5checkLog withResult(int result) {
    this.result = result;
    return this;
  }

  public AuditMD5checkLog withType(String type) {
    this.type = type;
    return this;
  }

  /**
   * Null or empty input returns "-". Backslashes are escaped before newlines and pipes, so the
   * backslashes those rules insert stay single.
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
    // type is appended without encode, and objectSize prints as plain digits, unlike the grouped
    // size in the transfer record.
    StringBuffer sb = new StringBuffer();
    sb.append(version).append(FIELD_SPERATOR)
            .append(type).append(FIELD_SPERATOR)
            .append(objectSize).append(FIELD_SPERATOR)
            .append(encode(message)).append(FIELD_SPERATOR)
            .append(DateUtils.formatDateMilliSecs(this.time))
            .append(FIELD_SPERATOR).append(Integer.toString(result));
    return sb.toString();
  }

  public void write() {
    logger.info(this.toString());
  }

}

/*
 * Holds a shared public logger under its own class name.
 */
package com.quanorio.jss.transfer.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogNotWithMd5 {

  public static final Logger logger = LoggerFactory.getLogger(AuditLogNotWithMd5.class);
}

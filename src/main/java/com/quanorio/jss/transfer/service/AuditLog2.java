/*
 * Holds a separate logger that AuditLog.write uses for the keys of successful transfers.
 */
package com.quanorio.jss.transfer.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLog2 {

  public static final Logger logger = LoggerFactory.getLogger(AuditLog2.class);
}

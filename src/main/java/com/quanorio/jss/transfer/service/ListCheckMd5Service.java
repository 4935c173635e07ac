/*
 * Contract for MD5 verification, through an SDK or against disk.
 */
package com.quanorio.jss.transfer.service;

public interface ListCheckMd5Service {
  public  void checkMd5bySDK() throws Exception;
  public void checkMd5ForDisk() throws Exception;

}

/*
 * Contract for listing objects from several sources; only listDisk returns a value.
 */
package com.quanorio.jss.transfer.service;

public interface ListObjectService {
  public void listS3() ;

  public void listAliyun() ;

  public void listOss() ;

  public String  listDisk();


}

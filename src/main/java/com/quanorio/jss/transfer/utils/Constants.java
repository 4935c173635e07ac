/*
 * Shared constants: endpoint host suffixes, a retry limit of 3, header and parameter names, and
 * upload mode labels. Of these, the shown code reads only the qiniu.com suffix, which decides
 * whether a source endpoint needs a bucket domain.
 */
package com.quanorio.jss.transfer.utils;

public class Constants {


    public static final  String QINIU_ENDPOINT ="qiniu.com" ;
    public static final  String JCLOUDCS_ENDPOINT="jcloudcs.com";
    public static final  String QUANORIO_ENDPOINT="quanorio-oss.com";
    public static final  String TENCENT_ENDPOINT="myqcloud.com";

    public static final int MAX_RETRY_COUNT = 3;

    public static final String URL= "url";
    public static final String X_OSS_TYPE = "x-oss-type";
    public static final String MIRROR = "mirror";
    public static final String X_OSS_PROCESS = "x-oss-process";
    public static final String DOWNLOAD = "download";

    public static final String PUT = "PUT";
    public static final String MULTIPART = "MULTIPART";
    public static final String STANDARD = "STANDARD";

}

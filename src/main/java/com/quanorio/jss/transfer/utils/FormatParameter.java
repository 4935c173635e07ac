/*
 * Spring component holding the transfer job's settings, each bound from a property by @Value, with
 * defaults where the property may be absent. checkParameter validates them in a fixed order:
 * concurrency caps, non-empty jobType and sourceType, size limits, then rules chosen by the
 * jobType and sourceType pair, and finally a source endpoint rule. Any failed check raises
 * IllegalArgumentException, which is caught once, logged, and turned into closing the application
 * context and exiting the JVM.
 */
package com.quanorio.jss.transfer.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class FormatParameter {
    private static final Logger log = LoggerFactory.getLogger(FormatParameter.class);
    /**
     * The three jobType values checkParameter knows; any other non-empty jobType passes with only
     * the common checks.
     */
    public final String jobType_listObject="listObject";
    public final String jobType_transfer="transfer";
    public final String jobType_md5check="md5check";
    /**
     * sourceType values matched by the switches in checkParameter; a value outside this list is
     * refused for listObject and transfer jobs but not for md5check.
     */
    public static final String sourceType_urlfile="urlfile";
    public static final String sourceType_diskfile="diskfile";
    public static final String sourceType_s3file="s3file";
    public static final String sourceType_aliyunfile="aliyunfile";
    public static final String sourceType_ossfile="ossfile";
    public static final String sourceType_s3api="s3api";
    public static final String sourceType_aliyunApi="aliyunapi";
    public static final String sourceType_disklistfile="disklistfile";


    /**
     * When urlType equals this value, a transfer from urlfile also needs urlFilePrefix.
     */
    public static final String urlType_onlyUrl="onlyUrl";

    /**
     * Used only to close the context when validation fails.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Empty defaults let an absent jobType, sourceType or filePath still bind and then fail the
     * emptiness checks with a readable message.
     */
    @Value("${jobType:}")
    public String jobType;

    @Value("${sourceType:}")
    public String sourceType;

    @Value("${filePath:}")
    public String filePath;

    /**
     * The defaults sit within the caps checkParameter enforces unless cancelLimit is true: 100
     * threads against a cap of 200, and 50 QPS against a cap of 50.
     */
    @Value("${task.limit.threadCount:100}")
    public int taskLimitThreadCount;

    @Value("${task.limit.qps:50}")
    public int taskLimitQps;

    /**
     * Default 1073741824 bytes is 1024 * 1024 * 1024, one GiB.
     */
    @Value("${task.limit.Bandwidth:1073741824}")
    public long taskLimitBandwidthByte;

    @Value("${transfer.coverFile:true}")
    public boolean transferCoverFile;

    /**
     * Default 4194304 bytes is 4 * 1024 * 1024, 4 MiB; the multipart part size below uses the same
     * default.
     */
    @Value("${transfer.put.maxsize:4194304}")
    public int transferPutMaxSize;

    @Value("${transfer.multipart.partsize:4194304}")
    public long transferMultipartPartsize;

    /**
     * Capped at 20 by checkParameter unless cancelLimit is true.
     */
    @Value("${transfer.multipart.threads:5}")
    public int transferMultipartThreads;

    /**
     * 源端id
     */
    @Value("${src.access.id}")
    public String srcAccessId;
    /**
     * 源端key
     */
    @Value("${src.secret.key}")
    public String srcSecretKey;
    /**
     * 源端地址
     */
    @Value("${src.endpoint}")
    public String srcEndpoint;
    /**
     * 源端bucket
     */
    @Value("${src.bucket}")
    public String srcBucket;
    /**
     * 源端前缀
     */
    @Value("${src.prefix}")
    public String srcPrefix;
    /**
     * 源端的bucket 对应的域名
     */
    @Value("${src.domainOfBucket:}")
    public String srcDomainOfBucket;
    /**
     * 目标端id
     */
    @Value("${des.access.id}")
    public String desAccessId;
    /**
     * 目标端key
     */
    @Value("${des.secret.key}")
    public String desSecretKey;
    /**
     * 目标端地址
     */
    @Value("${des.endpoint}")
    public String desEndpoint;
    /**
     * 目标端bucket
     */
    @Value("${des.bucket}")
    public String desBucket;
    /**
     * 目标端前缀
     */
    @Value("${des.prefix}")
    public String desPrefix;
    /**
     * 从该标点开始进行校验
     */
    @Value("${md5.marker}")
    public String md5Marker;

    @Value("${urlType}")
    public String urlType;
    @Value("${urlFilePrefix}")
    public String urlFilePrefix;
    @Value("${ContentDispositionTooLongContinue:false}")
    public boolean contentDispositionTooLongContinue;
    /**
     * True skips only the thread, multipart thread and QPS caps; every other check still runs.
     */
    @Value("${cancelLimit:false}")
    public boolean  cancelLimit;

    /**
     * Checks run in order and stop at the first failure, because Assert.isTrue and the explicit
     * throws both raise IllegalArgumentException, all caught by the single handler at the end.
     */
    public void checkParameter() {
        try {
            if(!cancelLimit){
                Assert.isTrue(taskLimitThreadCount<=200,"taskLimitThreadCount max is 200");
                Assert.isTrue(transferMultipartThreads<=20,"transferMultipartThreads max is 20");
                Assert.isTrue(taskLimitQps<=50,"taskLimitQps max is 50");
            }
            Assert.isTrue(!StringUtils.isEmpty(jobType),"CheckParameter ERROR :jobType can not be empty");
            Assert.isTrue(!StringUtils.isEmpty(sourceType),"CheckParameter ERROR :sourceType can not be empty");

            Assert.isTrue(transferPutMaxSize<=Integer.MAX_VALUE,"transferPutMaxSize max is 2147483647");
            // The part size is a long but must fit in an int, e.g. 3221225472 (3 GiB) fails while
            // the 4194304 default passes.
            Assert.isTrue(transferMultipartPartsize<=Integer.MAX_VALUE,"transferMultipartPartsize max is 2147483647");
            if(jobType_listObject.equals(jobType)){
                // A null sourceType never reaches this switch because the emptiness check above
                // fails first; switching on a null String would throw NullPointerException, which
                // the handler does not catch.
                switch (sourceType){
                    // urlfile is refused outright for listObject.
                    case sourceType_urlfile :
                        throw new IllegalArgumentException(String.format("jobType is \"%s\" ,sourceType can not be \"%s\"",jobType,sourceType));
                    case sourceType_diskfile :
                        Assert.isTrue(!StringUtils.isEmpty(filePath),"CheckParameter ERROR :filePath can not be empty");
                        break;
                    // All five remote sources fall through to the same source credential checks.
                    case sourceType_s3file :
                    case sourceType_aliyunfile :
                    case sourceType_ossfile :
                    case sourceType_s3api :
                    case sourceType_aliyunApi:
                        Assert.isTrue(!StringUtils.isEmpty(srcAccessId),"CheckParameter ERROR :srcAccessId can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcSecretKey),"CheckParameter ERROR :srcSecretKey can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcEndpoint),"CheckParameter ERROR :srcEndpoint can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcBucket),"CheckParameter ERROR :srcBucket can not be empty");
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("jobType is \"%s\" ,sourceType not find \"%s\"",jobType,sourceType));
                }
            }
            if(jobType_transfer.equals(jobType)){
                switch (sourceType){
                    // An empty urlType skips the prefix rule; only onlyUrl demands urlFilePrefix,
                    // and filePath is required either way.
                    case sourceType_urlfile :
                        if(!urlType.isEmpty()){
                            if(urlType_onlyUrl.equals(urlType)){
                                Assert.isTrue(!StringUtils.isEmpty(urlFilePrefix),"CheckParameter ERROR :if urltype is  onlyUrl ,urlFilePrefix can not be empty");
                            }
                        }

                        Assert.isTrue(!StringUtils.isEmpty(filePath),"CheckParameter ERROR :filePath can not be empty");
                        break;
                    case sourceType_diskfile :
                        Assert.isTrue(!StringUtils.isEmpty(filePath),"CheckParameter ERROR :filePath can not be empty");
                        break;
                    // Remote sources need both source and destination credentials here, while the
                    // two file sources above need only filePath.
                    case sourceType_s3file :
                    case sourceType_aliyunfile :
                    case sourceType_ossfile :
                    case sourceType_s3api :
                    case sourceType_aliyunApi:
                        Assert.isTrue(!StringUtils.isEmpty(srcAccessId),"CheckParameter ERROR :srcAccessId can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcSecretKey),"CheckParameter ERROR :srcSecretKey can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcEndpoint),"CheckParameter ERROR :srcEndpoint can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(srcBucket),"CheckParameter ERROR :srcBucket can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(desAccessId),"CheckParameter ERROR :desAccessId can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(desSecretKey),"CheckParameter ERROR :desSecretKey can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(desEndpoint),"CheckParameter ERROR :desEndpoint can not be empty");
                        Assert.isTrue(!StringUtils.isEmpty(desBucket),"CheckParameter ERROR :desBucket can not be empty");
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("jobType is \"%s\" ,sourceType not find \"%s\"",jobType,sourceType));
                }
            }
            // md5check validates only the destination settings; its sourceType need only be
            // non-empty.
            if(jobType_md5check.equals(jobType)){
                Assert.isTrue(!StringUtils.isEmpty(desAccessId),"CheckParameter ERROR :desAccessId can not be empty");
                Assert.isTrue(!StringUtils.isEmpty(desSecretKey),"CheckParameter ERROR :desSecretKey can not be empty");
                Assert.isTrue(!StringUtils.isEmpty(desEndpoint),"CheckParameter ERROR :desEndpoint can not be empty");
                Assert.isTrue(!StringUtils.isEmpty(desBucket),"CheckParameter ERROR :desBucket can not be empty");
            }
            // Runs for every jobType: any source endpoint whose host ends in qiniu.com, such as a
            // regional host under that domain, must also supply srcDomainOfBucket.
            if(srcEndpoint.endsWith(Constants.QINIU_ENDPOINT)){
                Assert.isTrue(!StringUtils.isEmpty(srcDomainOfBucket),"CheckParameter ERROR :if srcEndpoint is  from qiniu ,domainOfBucket can not be empty");
            }
           }catch (IllegalArgumentException iae){
            // Only the message is logged, not the stack trace; SpringApplication.exit closes the
            // context before System.exit ends the JVM, so a failed check never returns to the
            // caller.
            log.error("checkParameter error : {}",iae.getMessage());
            // The generator passed makes the exit status 1, so a refused start is not taken for a
            // successful run.
            System.exit(SpringApplication.exit(applicationContext, new ExitCodeGenerator[]{() -> 1}));
        }
    }


}

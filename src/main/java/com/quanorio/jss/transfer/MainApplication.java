/*
 * Runs as a Spring Boot command-line job that first validates parameters and then runs one of
 * three jobs chosen by jobType: listing objects, transferring them, or checking MD5s. When it
 * finishes it exits the JVM. A transfer reads a listing file line by line and parses each line
 * into a URL, key and size. It skips keys already recorded in audit.success files and hands the
 * rest to a fixed thread pool as Task runs. A semaphore sized to the thread count limits how many
 * tasks are in flight at once. An AtomicLong counter keeps transfer from returning until every
 * submitted task's callback has run. Three Guava RateLimiters are shared by all tasks and passed
 * on to MessageService.
 */
package com.quanorio.jss.transfer;

import com.google.common.util.concurrent.RateLimiter;
import com.quanorio.jss.JssRuntimeException;
import com.quanorio.jss.transfer.service.AuditLog;
import com.quanorio.jss.transfer.service.AuditLog2;
import com.quanorio.jss.transfer.service.MessageService;
import com.quanorio.jss.transfer.service.impl.ListCheckMd5ServiceImpl;
import com.quanorio.jss.transfer.service.impl.ListObjectServiceImpl;
import com.quanorio.jss.transfer.utils.FormatParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

/**
 * MainApplication 程序运行主方法
 */


@SpringBootApplication
public class MainApplication extends FormatParameter implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(MainApplication.class);
    private static final Logger logger = LoggerFactory.getLogger(MainApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(MainApplication.class, args);
    }

    @Autowired
    private MessageService messageService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    ListObjectServiceImpl listObjectService;
    @Autowired
    ListCheckMd5ServiceImpl listCheckMd5Service;
    @Value("${logging.path}")
    private String loggingPath;

    /**
     * Set only by listObject in the diskfile case and read back by getTransferFileName right after
     * that call.
     */
    public static String discFileName;


    /**
     * checkParameter must run before the switch, which reads jobType. An unknown jobType is only
     * logged, and the process still reaches the exit below with the code SpringApplication.exit
     * returns.
     */
    @Override
    public void run(String... args) throws Exception {
        //检查所有参数
        checkParameter();

        switch (jobType) {
            case "listObject":
                listObject();
                break;
            case "transfer":
                transfer();
                break;
            case "md5check":
                md5Check();
                break;
            default:
                logger.error("jobType :{} cat not be find !!!", jobType);
        }

        logger.info("finish");
        System.exit(SpringApplication.exit(applicationContext));
    }

    /**
     * urlfile has no listing step here; getTransferFileName never calls this method for it, so it
     * falls into the logged default.
     */
    private void listObject() {
        switch (sourceType) {
            case "s3file":
            case "s3api":
                listObjectService.listS3();
                break;
            case "aliyunfile":
            case "aliyunapi":
                listObjectService.listAliyun();
                break;
            case "ossfile":
                listObjectService.listOss();
                break;
            case "diskfile":
                discFileName = listObjectService.listDisk();
                break;
            case "urlfile":
            default:
                log.error("{} can not be find", sourceType);
        }
    }

    /**
     * Listing must finish before the file is read. For example, sourceType s3api with srcBucket
     * "b" lists first and then reads "b.list.txt", while urlfile reads filePath as given without
     * listing.
     */
    private String getTransferFileName() {
        if ("urlfile".equals(sourceType)) {
            return filePath;
        }
        if ("diskfile".equals(sourceType)) {
            listObject();
            return discFileName;
        }
        listObject();
        return srcBucket + ".list.txt";
    }
    public void transfer() throws Exception {
        //已迁移成功的文件
        HashMap<String, Boolean> transferredKeys = new HashMap<>();

        String fileName = getTransferFileName();

        //读取已迁移成功的文件
        readTransferHistory(transferredKeys);

        // Counts tasks submitted but not yet finished; only the task callback decrements it.
        AtomicLong pendingTasks = new AtomicLong(0);
        ExecutorService executorService = Executors.newFixedThreadPool(taskLimitThreadCount);
        // Permits equal the thread count, so the reader blocks once every worker is busy instead
        // of queueing the whole file in the executor.
        Semaphore semaphore = new Semaphore(taskLimitThreadCount);
        // RateLimiter.create takes permits per second; one instance of each is shared by every
        // task.
        RateLimiter rateLimiterBandwidth = RateLimiter.create(taskLimitBandwidthByte);
        RateLimiter rateLimiterQps = RateLimiter.create(taskLimitQps);

        RateLimiter rateLimiterHead = RateLimiter.create(taskLimitQps);
        String key, presignedUrl;
        int count = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String line;
            long keySize = 0;
            while ((line = br.readLine()) != null) {
                // A fresh AuditLog per line lets a parse or submit failure for that line be
                // written in the catch below.
                AuditLog auditLog = new AuditLog();
                count++;
                try {
                    if ("urlfile".equals(sourceType) && "onlyUrl".equals(urlType)) {
                        presignedUrl = line;
                        key = line.substring(Integer.valueOf(urlFilePrefix));
                    } else if ("diskfile".equals(sourceType)) {
                        String[] lineStrs = line.split(",");
                        keySize = Long.valueOf(lineStrs[lineStrs.length - 1]);
                        presignedUrl = line.substring(0, line.length() - lineStrs[lineStrs.length - 1].length() - 1);
                        key = presignedUrl.substring(Integer.valueOf(urlFilePrefix));
                    } else {
                        String[] lineStrs = line.split(",");
                        presignedUrl = lineStrs[0];
                        // With more than four fields, the key spans from after the first field to
                        // before the last two, and the size is the second-to-last field. For
                        // example, "u,a,b,5,x" gives the key "a,b" and the size 5.
                        if (lineStrs.length > 4) {
                            //file or key name may contain comma
                            key = line.substring(lineStrs[0].length() + 1, line.length() - lineStrs[lineStrs.length - 1].length() - lineStrs[lineStrs.length - 2].length() - 2);
                            keySize = Long.valueOf(lineStrs[lineStrs.length - 2]);
                        } else if (lineStrs.length >= 3) {
                            key = lineStrs[1];
                            keySize = Long.valueOf(lineStrs[2]);
                        } else {
                            logger.debug("line is Exception: {}", line);
                            throw new JssRuntimeException("line split key is error");
                        }
                    }
                    //不进行迁移
                    if (transferredKeys.containsKey(key)) {
                        logger.info("file is success {}", key);
                        continue;
                    }
                    // The count is raised before acquire and execute, so the wait loop at the end
                    // cannot see zero while this line is still being submitted.
                    pendingTasks.incrementAndGet();
                    semaphore.acquire();
                    // 支持增加目录
                    if (!desPrefix.isEmpty()) {
                        if (desPrefix.trim().endsWith("/")) {
                            key = desPrefix.trim() + key;
                        } else {
                            key = desPrefix.trim() + "/" + key;
                        }
                    }
                    // The callback returns the permit and lowers the pending count; Task calls it
                    // in a finally block, so this happens even if the transfer throws.
                    executorService.execute(new Task(auditLog, presignedUrl, key, keySize, rateLimiterQps, rateLimiterHead, rateLimiterBandwidth, task -> {
                        semaphore.release();
                        pendingTasks.decrementAndGet();
                    }));

                    // count includes skipped and failed lines, but skipped lines jump past this
                    // log.
                    if (count % 1000 == 0) {
                        logger.info("count {}", count);
                    }
                } catch (Exception e) {
                    logger.error("line: {},exception {}", line, e.getMessage());
                    auditLog.withMessage(e.getMessage());
                    auditLog.write();
                }
            }
        }
        // Polls once per second until every submitted task's callback has run.
        while (pendingTasks.get() > 0) {
            Thread.sleep(1000);
        }
    }

    /**
     * Only disklistfile and s3file have an MD5 check; any other sourceType is logged and nothing
     * runs.
     */
    public void md5Check() throws Exception {

        if ("disklistfile".equals(sourceType)) {
            listCheckMd5Service.checkMd5ForDisk();
        } else if ("s3file".equals(sourceType)) {
            listCheckMd5Service.checkMd5bySDK();
        } else {
            logger.error("sourceType is not match");
        }
    }

    /**
     * Holds one line's values for a worker thread. run passes them to messageService.onMessage
     * with an empty completion callback, then always calls consumer so the reader's permit and
     * pending count are released.
     */
    private class Task implements Runnable {
        private String presignedUrl;
        private AuditLog auditLog;
        private String key;
        private long keySize;
        private RateLimiter rateLimiterHead;
        private RateLimiter rateLimiter;
        private RateLimiter rateLimiterBandwidth;
        private Consumer<Task> consumer;

        Task(AuditLog auditLog, String presignedUrl, String key, long keySize, RateLimiter rateLimiter, RateLimiter rateLimiterHead, RateLimiter rateLimiterBandwidth, Consumer<Task> consumer) {
            this.auditLog = auditLog;
            this.key = key;
            this.keySize = keySize;
            this.consumer = consumer;
            this.presignedUrl = presignedUrl;
            this.rateLimiter = rateLimiter;
            this.rateLimiterHead = rateLimiterHead;
            this.rateLimiterBandwidth = rateLimiterBandwidth;
        }

        @Override
        public void run() {
            try {
                messageService.onMessage(auditLog, presignedUrl, key, keySize, rateLimiter, rateLimiterHead, rateLimiterBandwidth,
                        () -> {
                        });
            } finally {
                consumer.accept(this);
            }
        }
    }

    /**
     * Missing or unreadable files are logged at info and skipped, so an empty history simply means
     * every key is transferred. Every file whose name starts with audit.success is read, including
     * audit.success itself; repeated keys only map to true again.
     */
    private void readTransferHistory(HashMap<String, Boolean> transferredKeys) {
        try (BufferedReader br = new BufferedReader(new FileReader(loggingPath + "/audit.success"))) {
            String line;
            while ((line = br.readLine()) != null) {
                transferredKeys.put(line, true);
            }
        } catch (Exception e) {
            log.info("audit.success not found");
        }
        AuditLog2.logger.info("abc");
        String[] urls;
        File file = new File(loggingPath);
        // listFiles returns null when loggingPath is not a readable directory, and then only the
        // first file's keys are kept.
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File file1 : files) {
            // getName returns just the last path element, so the last entry of urls is the file
            // name itself.
            urls = file1.getName().split("/");
            if (urls[urls.length - 1].startsWith("audit.success")) {
                //只读取以audit.success开头的文件
                String successFile = urls[urls.length - 1];
                log.info("success filename {}", successFile);
                try (BufferedReader br = new BufferedReader(new FileReader(loggingPath + "/" + successFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        transferredKeys.put(line, true);
                    }
                } catch (Exception e) {
                    log.info(successFile + "not found");
                }
            }
        }
    }
}

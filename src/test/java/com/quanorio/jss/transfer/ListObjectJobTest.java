/*
 * Each listing test runs the program in a child JVM with jobType=listObject and reads back the
 * list file it writes into its work folder. The sources are a local folder, S3, Aliyun and JSS,
 * the last three against the stub store. All of them share the four objects put once in start, and
 * photos/b c.jpg has a space in it to show how each source encodes keys in URLs. The last test
 * starts a transfer without a required setting and checks that it stops before listing anything.
 */
package com.quanorio.jss.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jobType=listObject for each source, and the refusal of a bad setting.
 */
class ListObjectJobTest {

    @TempDir
    static Path dir;
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Started once for all tests; its listings come in pages of two objects.
        standIn = StandIn.start(dir);
        standIn.put("src", "photos/a.jpg", "aaaa".getBytes(StandardCharsets.UTF_8));
        standIn.put("src", "photos/b c.jpg", "bbbbbbbb".getBytes(StandardCharsets.UTF_8));
        standIn.put("src", "photos/d.jpg", "d".getBytes(StandardCharsets.UTF_8));
        // This object is outside photos/, so it shows the prefix filter in the S3 and Aliyun runs,
        // and it appears in the JSS run, whose prefix is empty.
        standIn.put("src", "other/e.txt", "eee".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Each source type gets a work folder named after it, so runs don't read each other's lists;
     * the list file is read as src.list.txt, after the bucket.
     */
    private static List<String> listSource(String sourceType, String endpoint, String prefix) throws Exception {
        Path work = dir.resolve(sourceType);
        StandIn.run(work, "--jobType=listObject", "--sourceType=" + sourceType, "--src.access.id=ak", "--src.secret.key=sk",
                "--src.endpoint=" + endpoint, "--src.bucket=src", "--src.prefix=" + prefix, "--logging.path=" + work.resolve("logs"));
        return Files.readAllLines(work.resolve("src.list.txt"));
    }

    @Test
    void listsAFolderWithItsEmptySubfolder() throws Exception {
        Path folder = dir.resolve("folder");
        // An empty directory is expected as its path with a trailing slash and size 0.
        Files.createDirectories(folder.resolve("empty"));
        Files.write(folder.resolve("one.txt"), "12345".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(folder.resolve("sub"));
        Files.write(folder.resolve("sub/two.txt"), "12".getBytes(StandardCharsets.UTF_8));
        Path work = dir.resolve("disk");

        // The disk source needs only --filePath; no src.* settings are given.
        StandIn.run(work, "--jobType=listObject", "--sourceType=diskfile", "--filePath=" + folder, "--logging.path=" + work.resolve("logs"));

        List<Path> lists;
        try (Stream<Path> files = Files.list(work)) {
            // The list's full name is not fixed, only its discFileName prefix, so the work folder
            // is scanned and exactly one match is required.
            lists = files.filter(f -> f.getFileName().toString().startsWith("discFileName")).collect(Collectors.toList());
        }
        assertThat(lists).hasSize(1);
        // Each line is path,size; the order is not fixed, so any order is accepted.
        assertThat(Files.readAllLines(lists.get(0))).containsExactlyInAnyOrder(
                folder.resolve("one.txt") + ",5", folder.resolve("sub/two.txt") + ",2", folder.resolve("empty") + "/,0");
    }

    @Test
    void listsAnS3BucketUnderItsPrefix() throws Exception {
        List<String> lines = listSource("s3file", standIn.s3Endpoint(), "photos/");

        // Three lines need both pages, since the stub returns two objects a page; other/e.txt is
        // left out by the prefix.
        assertThat(lines).hasSize(3);
        // A line is URL,key,size,time in yyyy-MM-dd HH:mm:ss; the port changes from run to run, so
        // the line is matched by pattern.
        assertThat(lines.get(0)).matches("http://127\\.0\\.0\\.1:\\d+/src/photos/a\\.jpg,photos/a\\.jpg,4,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
        // Only key and size are compared; splitting on commas works because none of these keys
        // contains one.
        assertThat(lines).extracting(line -> line.split(",")[1] + "," + line.split(",")[2])
                .containsExactly("photos/a.jpg,4", "photos/b c.jpg,8", "photos/d.jpg,1");
    }

    @Test
    void listsAnAliyunBucketWithKeysDecoded() throws Exception {
        // The Aliyun source is pointed at the same S3-style stub endpoint.
        List<String> lines = listSource("aliyunfile", standIn.s3Endpoint(), "photos/");

        assertThat(lines).extracting(line -> line.split(",")[1] + "," + line.split(",")[2])
                .containsExactly("photos/a.jpg,4", "photos/b c.jpg,8", "photos/d.jpg,1");
        // The URL column keeps the space as %20, while the key column has it decoded.
        assertThat(lines.get(1)).matches("http://127\\.0\\.0\\.1:\\d+/src/photos/b%20c\\.jpg,photos/b c\\.jpg,8,[-0-9: ]+");
    }

    @Test
    void listsAJssBucketAcrossPages() throws Exception {
        // ossfile against the JSS endpoint; the empty prefix lists all four objects, over two
        // pages.
        List<String> lines = listSource("ossfile", standIn.jssEndpoint(), "");

        // Here the bucket is a subdomain of the JSS host, src.jss.local:port; the child JVM is run
        // with stubs/hosts as its hosts file to resolve such names.
        String host = "http://src." + standIn.jssEndpoint() + "/";
        // An exact order with keys sorted, other/ before photos/, and no time column for this
        // source.
        assertThat(lines).containsExactly(host + "other/e.txt,other/e.txt,3", host + "photos/a.jpg,photos/a.jpg,4",
                host + "photos/b%20c.jpg,photos/b c.jpg,8", host + "photos/d.jpg,photos/d.jpg,1");
    }

    @Test
    void refusesATransferWithoutItsFilePath() throws Exception {
        Path work = dir.resolve("refused");

        String output = StandIn.run(work, "--jobType=transfer", "--sourceType=diskfile", "--logging.path=" + work.resolve("logs"));

        // The refusal must be printed, no finish line may appear, and the child must exit with
        // status 1.
        assertThat(output).contains("checkParameter error : CheckParameter ERROR :filePath can not be empty");
        assertThat(output).doesNotContain("finish").endsWith("exit status 1");
        // No list file may have been written before the refusal.
        try (Stream<Path> files = Files.list(work)) {
            assertThat(files.map(f -> f.getFileName().toString())).noneMatch(name -> name.endsWith(".list.txt"));
        }
    }
}

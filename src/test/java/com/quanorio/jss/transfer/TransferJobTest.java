package com.quanorio.jss.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jobType=transfer from each source into the destination bucket, and the resume rules.
 */
class TransferJobTest {

    @TempDir
    static Path dir;
    static StandIn standIn;
    static final byte[] SMALL = "small object".getBytes(StandardCharsets.UTF_8);
    static final byte[] LARGE = new byte[200_000];

    @BeforeAll
    static void start() throws Exception {
        new Random(7).nextBytes(LARGE);
        standIn = StandIn.start(dir);
        standIn.put("src", "docs/small.txt", SMALL);
        standIn.put("src", "docs/large.bin", LARGE);
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /** Runs a transfer into des.bucket in its own folder; small enough a put size that LARGE goes multipart. */
    private static String transfer(String name, String desBucket, String... settings) throws Exception {
        standIn.bucket(desBucket);
        Path work = dir.resolve(name);
        List<String> all = new ArrayList<>(Arrays.asList("--jobType=transfer", "--des.access.id=ak", "--des.secret.key=sk",
                "--des.endpoint=" + standIn.s3Endpoint(), "--des.bucket=" + desBucket, "--logging.path=" + work.resolve("logs"),
                "--transfer.put.maxsize=100000", "--transfer.multipart.partsize=65536"));
        all.addAll(Arrays.asList(settings));
        return StandIn.run(work, all.toArray(new String[0]));
    }

    private static String[] fromSource(String sourceType, String endpoint) {
        return new String[]{"--sourceType=" + sourceType, "--src.access.id=ak", "--src.secret.key=sk", "--src.endpoint=" + endpoint,
                "--src.bucket=src", "--src.prefix=docs/"};
    }

    private static byte[] stored(String bucket, String key) throws Exception {
        return Files.readAllBytes(standIn.data.resolve(bucket).resolve(key));
    }

    private static void assertSourceCopiedInto(String bucket) throws Exception {
        assertThat(stored(bucket, "docs/small.txt")).isEqualTo(SMALL);
        assertThat(stored(bucket, "docs/large.bin")).isEqualTo(LARGE);
    }

    private static String log(String job, String file) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(job).resolve("logs").resolve(file)), StandardCharsets.UTF_8);
    }

    private Path urlList(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), Arrays.asList(lines));
    }

    @Test
    void copiesAUrlListAndAuditsALineThatCannotBeSplit() throws Exception {
        String url = standIn.s3Endpoint() + "/src/docs/";
        Path list = urlList("urls.txt", url + "small.txt,copy/small.txt,12,2024-01-01 00:00:00", "not-a-line,copy/x",
                url + "large.bin,copy/large.bin,200000,2024-01-01 00:00:00");

        transfer("urlfile", "dest-url", "--sourceType=urlfile", "--filePath=" + list);

        assertThat(stored("dest-url", "copy/small.txt")).isEqualTo(SMALL);
        assertThat(stored("dest-url", "copy/large.bin")).isEqualTo(LARGE);
        assertThat(log("urlfile", "audit.success")).contains("copy/small.txt\n", "copy/large.bin\n");
        assertThat(log("urlfile", "audit.log")).contains("|copy/large.bin|").contains("|MULTIPART|")
                .contains("line split key is error");
    }

    @Test
    void copiesBareUrlsUnderTheirPathLessThePrefix() throws Exception {
        String url = standIn.s3Endpoint() + "/src/docs/small.txt";
        Path list = urlList("only.txt", url);
        int prefix = (standIn.s3Endpoint() + "/src/").length();

        transfer("onlyUrl", "dest-only", "--sourceType=urlfile", "--urlType=onlyUrl", "--urlFilePrefix=" + prefix, "--filePath=" + list);

        assertThat(stored("dest-only", "docs/small.txt")).isEqualTo(SMALL);
    }

    @Test
    void copiesALocalFolder() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("local/tree/sub"));
        Files.write(folder.resolve("leaf.txt"), SMALL);
        byte[] big = new byte[16 * 1024 * 1024 + 1]; // the size from which the TransferManager uploads in parts
        new Random(9).nextBytes(big);
        Files.write(folder.resolveSibling("root.bin"), big);
        int prefix = (dir.resolve("local") + "/").length();

        transfer("diskfile", "dest-disk", "--sourceType=diskfile", "--filePath=" + dir.resolve("local"), "--urlFilePrefix=" + prefix);

        assertThat(stored("dest-disk", "tree/sub/leaf.txt")).isEqualTo(SMALL);
        assertThat(stored("dest-disk", "tree/root.bin")).isEqualTo(big);
    }

    @Test
    void copiesAnS3Bucket() throws Exception {
        transfer("s3file", "dest-s3", fromSource("s3file", standIn.s3Endpoint()));

        assertSourceCopiedInto("dest-s3");
        assertThat(log("s3file", "audit.log")).contains("|MULTIPART|");
    }

    @Test
    void copiesAKeyWithACommaAtItsListedSize() throws Exception {
        standIn.put("src", "comma/a,b.txt", SMALL);

        transfer("comma", "dest-comma", "--sourceType=s3file", "--src.access.id=ak", "--src.secret.key=sk",
                "--src.endpoint=" + standIn.s3Endpoint(), "--src.bucket=src", "--src.prefix=comma/");

        assertThat(stored("dest-comma", "comma/a,b.txt")).isEqualTo(SMALL);
    }

    @Test
    void copiesAnAliyunBucket() throws Exception {
        transfer("aliyunfile", "dest-aliyun", fromSource("aliyunfile", standIn.s3Endpoint()));

        assertSourceCopiedInto("dest-aliyun");
    }

    @Test
    void copiesAJssBucket() throws Exception {
        transfer("ossfile", "dest-oss", fromSource("ossfile", standIn.jssEndpoint()));

        assertSourceCopiedInto("dest-oss");
    }

    @Test
    void resumesWithoutCopyingAgain() throws Exception {
        String url = standIn.s3Endpoint() + "/src/docs/small.txt";
        Path list = urlList("resume.txt", url + ",again/small.txt,12,x");
        transfer("resume", "dest-resume", "--sourceType=urlfile", "--filePath=" + list);
        Files.delete(standIn.data.resolve("dest-resume/again/small.txt"));

        transfer("resume", "dest-resume", "--sourceType=urlfile", "--filePath=" + list);

        assertThat(standIn.data.resolve("dest-resume/again/small.txt")).doesNotExist();

        standIn.put("dest-kept", "again/small.txt", "already there".getBytes(StandardCharsets.UTF_8));

        transfer("keep", "dest-kept", "--sourceType=urlfile", "--filePath=" + list, "--transfer.coverFile=false");

        assertThat(new String(stored("dest-kept", "again/small.txt"), StandardCharsets.UTF_8)).isEqualTo("already there");
        assertThat(log("keep", "audit.log")).contains("has in oss|").contains("|again/small.txt|");
    }
}

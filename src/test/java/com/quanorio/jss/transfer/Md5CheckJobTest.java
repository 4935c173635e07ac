/*
 * Runs jobType=md5check in a child JVM and reads the results back. For an S3 source they are in
 * the per-bucket .diff file in the work folder; for a local listing they are in the md5check audit
 * log. Every run compares against bucket dest on the S3 stub, which the three tests fill in turn
 * and so share. Expected hashes come from Spring's DigestUtils over the same UTF-8 bytes the
 * objects hold.
 */
package com.quanorio.jss.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.DigestUtils;

/**
 * jobType=md5check of an S3 bucket and of a local listing against the destination bucket.
 */
class Md5CheckJobTest {

    @TempDir
    static Path dir;
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start(dir);
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        return DigestUtils.md5DigestAsHex(bytes(text));
    }

    /**
     * The source settings come first, then the fixed destination and job settings; the work folder
     * is returned so a test can find the .diff or logs in it.
     */
    private static String check(String name, String... settings) throws Exception {
        Path work = dir.resolve(name);
        List<String> all = new ArrayList<>(Arrays.asList(settings));
        all.addAll(Arrays.asList("--jobType=md5check", "--des.access.id=ak", "--des.secret.key=sk",
                "--des.endpoint=" + standIn.s3Endpoint(), "--des.bucket=dest", "--logging.path=" + work.resolve("logs")));
        StandIn.run(work, all.toArray(new String[0]));
        return work.toString();
    }

    @Test
    void comparesAnS3BucketWithItsCopy() throws Exception {
        // Each object's content is its own key, so its size is the key length: 6 for a-same, 9 for
        // b-changed.
        for (String key : new String[]{"a-same", "b-changed", "c-missing", "d-same"}) {
            standIn.put("md5src", key, bytes(key));
        }
        standIn.put("dest", "a-same", bytes("a-same"));
        // The same key with different bytes, so the hashes differ.
        standIn.put("dest", "b-changed", bytes("other bytes"));
        standIn.put("dest", "d-same", bytes("d-same"));
        // c-missing gets no copy in dest.
        String[] source = {"--sourceType=s3file", "--src.access.id=ak", "--src.secret.key=sk", "--src.endpoint=" + standIn.s3Endpoint(),
                "--src.bucket=md5src"};

        String work = check("s3", source);

        // A line is tab-separated: key, source size, SUCCESS or ERROR, source MD5, destination
        // MD5. hasSize(4) means one line per source object. For c-missing only the start of the
        // destination column, dst:, is checked instead of a hash.
        assertThat(Files.readAllLines(Path.of(work, "md5src.diff"))).hasSize(4).contains(
                "a-same\t6\tSUCCESS\t" + md5("a-same") + "\t" + md5("a-same"),
                "b-changed\t9\tERROR\t" + md5("b-changed") + "\t" + md5("other bytes"),
                "d-same\t6\tSUCCESS\t" + md5("d-same") + "\t" + md5("d-same"))
                .anyMatch(line -> line.startsWith("c-missing\t9\tERROR\t" + md5("c-missing") + "\tdst:"));
    }

    @Test
    void startsAfterTheMarker() throws Exception {
        standIn.put("marked", "a", bytes("a"));
        standIn.put("marked", "b", bytes("b"));
        standIn.put("marked", "c", bytes("c"));
        standIn.put("dest", "c", bytes("c"));

        String work = check("marker", "--sourceType=s3file", "--src.access.id=ak", "--src.secret.key=sk",
                "--src.endpoint=" + standIn.s3Endpoint(), "--src.bucket=marked", "--md5.marker=b");

        // Only c is left: with --md5.marker=b, the keys a and b are skipped and never reach the
        // diff.
        assertThat(Files.readAllLines(Path.of(work, "marked.diff"))).containsExactly("c\t1\tSUCCESS\t" + md5("c") + "\t" + md5("c"));
    }

    @Test
    void comparesALocalListingWithItsCopy() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("local"));
        Files.write(folder.resolve("same.txt"), bytes("same"));
        Files.write(folder.resolve("changed.txt"), bytes("mine"));
        standIn.put("dest", "local/same.txt", bytes("same"));
        standIn.put("dest", "local/changed.txt", bytes("theirs"));
        // Listing lines are path,size, the format the disk listObject run writes.
        Path list = Files.write(dir.resolve("listing.txt"), Arrays.asList(folder.resolve("same.txt") + ",4", folder.resolve("changed.txt") + ",4"));

        // urlFilePrefix is a character count, the length of dir plus one for the separator;
        // cutting that many characters off each path turns .../local/same.txt into the key
        // local/same.txt.
        String work = check("disk", "--sourceType=disklistfile", "--filePath=" + list, "--urlFilePrefix=" + (dir.toString().length() + 1));

        // For this source the results are read from the audit log, where one pipe-delimited field
        // holds the key, the result and both hashes, separated by tabs.
        String log = new String(Files.readAllBytes(Path.of(work, "logs", "audit.md5check.log")), StandardCharsets.UTF_8);
        assertThat(log).contains("|local/same.txt\tSUCCESS\t" + md5("same") + "\t" + md5("same") + "|")
                .contains("|local/changed.txt\tERROR\t" + md5("mine") + "\t" + md5("theirs") + "|");
    }
}

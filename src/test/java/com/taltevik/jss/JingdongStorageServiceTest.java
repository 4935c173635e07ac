package com.taltevik.jss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.quanorio.jss.transfer.StandIn;
import com.taltevik.jss.client.ClientConfig;
import com.taltevik.jss.client.ServiceProvider;
import com.taltevik.jss.domain.Bucket;
import com.taltevik.jss.domain.ObjectListing;
import com.taltevik.jss.domain.UserSpaceDetail;
import com.taltevik.jss.domain.video.VideoTaskQuery;
import com.taltevik.jss.exception.InvalidCredentialsException;
import com.taltevik.jss.exception.StorageClientException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SDK's public calls against the stand-in's JSS side; the test JVM resolves the bucket host
 * names through stubs/hosts (see the surefire argLine).
 */
class JingdongStorageServiceTest {

    @TempDir
    static Path dir;
    static StandIn standIn;
    static JingdongStorageService jss;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start(dir);
        jss = ServiceProvider.getService(new Credential("ak", "sk"), standIn.jssEndpoint());
    }

    @AfterAll
    static void stop() {
        jss.destroy();
        standIn.close();
    }

    @Test
    void createsListsAndDeletesABucket() {
        assertThat(jss.hasBucket("demo")).isFalse();

        jss.createBucket("demo");

        assertThat(jss.hasBucket("demo")).isTrue();
        assertThat(jss.listBucket()).extracting(Bucket::getName).contains("demo");

        jss.deleteBucket("demo");

        assertThat(jss.hasBucket("demo")).isFalse();
    }

    @Test
    void putsListsAndDeletesObjects() throws Exception {
        jss.createBucket("src");
        Path file = Files.write(dir.resolve("file.txt"), new byte[]{1, 2, 3});

        jss.putObject("src", "dir/file.txt", file.toFile());
        jss.putObject("src", "dir/stream.bin", 5, new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}));

        ObjectListing listing = jss.bucket("src").prefix("dir/").listObject();
        assertThat(listing.getObjectSummaries()).extracting(s -> s.getKey() + "=" + s.getSize())
                .containsExactly("dir/file.txt=3", "dir/stream.bin=5");
        assertThat(listing.isHasNext()).isFalse();

        jss.deleteObject("src", "dir/file.txt");

        assertThat(jss.bucket("src").prefix("dir/").listObject().getObjectSummaries()).extracting(s -> s.getKey())
                .containsExactly("dir/stream.bin");
        assertThatThrownBy(() -> jss.bucket("dest").listObject())
                .isInstanceOf(StorageClientException.class).hasMessageContaining("404 NoSuchBucket");
    }

    @Test
    void reportsTheSpaceUsed() throws Exception {
        jss.createBucket("sdk");
        jss.putObject("sdk", "seven", 7, new ByteArrayInputStream(new byte[7]));
        standIn.put("space", "four", new byte[4]);

        assertThat(jss.getUserSpaceDetail()).extracting(UserSpaceDetail::getBucketName, UserSpaceDetail::getSize)
                .contains(org.assertj.core.groups.Tuple.tuple("sdk", 7L), org.assertj.core.groups.Tuple.tuple("space", 4L));
        assertThat(jss.getUserSpace()).isEqualTo(jss.getUserSpaceDetail().stream().mapToLong(UserSpaceDetail::getSize).sum());
        assertThat(jss.listBucketLog()).isEmpty();
    }

    @Test
    void searchesAndGetsVideoTasks() {
        VideoTaskQuery query = new VideoTaskQuery();
        query.setBucket("sdk");

        assertThat(jss.searchVideoList(query).getTasks()).isEmpty();
        assertThatThrownBy(() -> jss.getVideoTask("no-such-task"))
                .isInstanceOf(StorageClientException.class).hasMessageContaining("NoSuchTask");
    }

    @Test
    void refusesAServiceWithoutKeyOrEndpoint() {
        assertThatThrownBy(() -> ServiceProvider.getService(new Credential("", "sk"), "jss.local"))
                .isInstanceOf(InvalidCredentialsException.class);
        assertThatThrownBy(() -> ServiceProvider.getService(new Credential("ak", "sk"), new ClientConfig(), ""))
                .isInstanceOf(InvalidCredentialsException.class);
    }
}

/*
 * One instance owns one stub process: the constructor starts it and waits for both ports, put and
 * bucket write straight into its data folder, and close kills it. run is static and needs no
 * instance; it starts the program with this JVM's classpath, waits up to 180 seconds, and returns
 * the merged output with the exit status appended. The endpoints differ in form: the S3 one is a
 * full http URL, the JSS one a bare host:port.
 */
package com.quanorio.jss.transfer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts stubs/ObjectStoreStub.java on free ports over a fresh data folder (listing pages of two
 * objects), and runs the program as its user does: the main class in a child JVM with --key=value
 * settings.
 */
public final class StandIn implements AutoCloseable {

    /**
     * Passed to child JVMs as jdk.net.hosts.file, so they resolve host names from this file; the
     * path is resolved against the working directory when the class loads.
     */
    public static final Path HOSTS = Paths.get("stubs/hosts").toAbsolutePath();

    public final Path data;
    public final int s3Port;
    public final int jssPort;
    private final Process process;

    private StandIn(Path data, int s3Port, int jssPort) throws Exception {
        this.data = data;
        this.s3Port = s3Port;
        this.jssPort = jssPort;
        this.process = new ProcessBuilder(java(), Paths.get("stubs/ObjectStoreStub.java").toAbsolutePath().toString(),
                data.toString(), String.valueOf(s3Port), String.valueOf(jssPort), "jss.local", "2")
                .redirectErrorStream(true).redirectOutput(data.resolveSibling("stand-in.log").toFile()).start();
        // Tries up to 300 times at 100 ms, about 30 seconds, until both ports accept a connection;
        // that is the only readiness check.
        for (int i = 0; i < 300; i++) {
            try (Socket s3 = new Socket("127.0.0.1", s3Port); Socket jss = new Socket("127.0.0.1", jssPort)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in did not start");
    }

    public static StandIn start(Path dir) throws Exception {
        // The store lives in dir/data, so work folders elsewhere under dir stay separate from it.
        return new StandIn(Files.createDirectories(dir.resolve("data")), freePort(), freePort());
    }

    public String s3Endpoint() {
        return "http://127.0.0.1:" + s3Port;
    }

    public String jssEndpoint() {
        // No scheme here; bucket hosts are built by putting the bucket in front of it, as in
        // src.jss.local:port.
        return "jss.local:" + jssPort;
    }

    /** Writes an object straight into the store, creating its bucket. */
    public Path put(String bucket, String key, byte[] content) throws IOException {
        // Keys with slashes become nested folders, so photos/a.jpg is stored as the file
        // photos/a.jpg under the bucket's folder.
        Path file = data.resolve(bucket).resolve(key);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /**
     * A bucket is a folder, so this makes an empty bucket.
     */
    public Path bucket(String bucket) throws IOException {
        return Files.createDirectories(data.resolve(bucket));
    }

    @Override
    public void close() {
        // A forcible kill; the stub gets no chance to clean up.
        process.destroyForcibly();
    }

    /** Runs MainApplication in workDir with the given settings and returns what it printed, then "exit status N". */
    public static String run(Path workDir, String... settings) throws Exception {
        // The same java binary and classpath as the test JVM, so the child sees both the program
        // and the test classes.
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-Djdk.net.hosts.file=" + HOSTS,
                "-cp", System.getProperty("java.class.path"), MainApplication.class.getName()));
        command.addAll(Arrays.asList(settings));
        Files.createDirectories(workDir);
        // The output file gets a random name starting with run and ending in .out, so it never
        // matches *.list.txt.
        Path output = Files.createTempFile(workDir, "run", ".out");
        Process program = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start();
        // After 180 seconds the child is killed and the test fails instead of hanging.
        if (!program.waitFor(180, TimeUnit.SECONDS)) {
            program.destroyForcibly();
            throw new IllegalStateException("the program did not end: " + command);
        }
        // The status is appended last, so tests can check it with endsWith.
        return new String(Files.readAllBytes(output), StandardCharsets.UTF_8) + "exit status " + program.exitValue();
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket is closed again before the stub binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

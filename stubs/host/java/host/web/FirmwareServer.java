/*
 * Stand-in for the firmware server that HTTPFirmwareService reads from the address in the
 * string resource address_firmware_server: first Firmware.txt (one image file name a line, the
 * line number chosen by firmware type), then the image named there. It serves the files of a folder
 * the run or test gives it (system property firmware.dir, FirmwareServer.start(File) or
 * setDirectory), so a test can have it up, down (stop()), without a file, or with an image no
 * newer than the device's. GET/HEAD /NAME -> the bytes of NAME in the folder, 404 if there is none.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirmwareServer extends LocalServer {

    public static final int PORT = 18081;
    public static final String DIRECTORY_PROPERTY = "firmware.dir";

    private File mDirectory;
    private final List<String> mRequests = new ArrayList<String>();

    public FirmwareServer(int port, File directory) {
        super(port);
        mDirectory = directory;
    }

    /** A firmware server on PORT serving the folder, started. */
    public static FirmwareServer start(File directory) {
        FirmwareServer server = new FirmwareServer(PORT, directory);
        server.start();
        return server;
    }

    /** The folder served from now on; null serves nothing (every file 404). */
    public synchronized void setDirectory(File directory) {
        mDirectory = directory;
    }

    public synchronized File getDirectory() {
        return mDirectory;
    }

    /** Paths of the requests received, in order ("/Firmware.txt", "/..._FW0105.bin"). */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File directory;
        synchronized (this) {
            mRequests.add(path);
            directory = mDirectory;
        }
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        File file = directory == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                ? null : new File(directory, name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        String type = name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()), Collections.<String, List<String>>emptyMap());
    }
}

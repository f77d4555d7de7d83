/*
 * Runs a loopback HTTP server with one accept thread and one thread per connection.
 * getCacheBaseUrl packs the whole origin URL, URL-encoded, into the request path. serve decodes
 * it, cachedFile downloads the origin into the cache dir once, and the whole file goes back as a
 * single 200 response. mStatus is read by CPCVideoCache, which replaces this instance once it is
 * no longer 1.
 */
package com.elvenor.advlib.__remote__.core.clicache.videocache;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A loopback HTTP proxy: the player opens getCacheBaseUrl(url), and the request is answered from
 * the cached file for that url, which is first downloaded from its origin when missing.
 */
public class VideoCache {

    private final File mCacheDir;

    private final ServerSocket mServer;

    /**
     * 1 while serving, -1 once the accept thread died, 0 after terminate.
     */
    private volatile int mStatus = 1;

    VideoCache(File cacheDir) throws IOException {
        mCacheDir = cacheDir;
        mServer = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (Throwable t) {
                    // Only an unexpected failure is reported. terminate sets the status to 0
                    // before closing the socket, so the exception that close causes in accept
                    // passes silently and the status stays 0.
                    if (mStatus == 1) {
                        mStatus = -1;
                        BugMan.AsyncReportException(VideoCache.this, t);
                    }
                }
            }
        }, "VideoCache");
        // A daemon thread, so the accept loop never keeps the process from exiting.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getCliCacheStatus() {
        return mStatus;
    }

    public String getCacheBaseUrl(String url) {
        try {
            // Encoding turns the URL's slashes, colons and query characters into escapes such as
            // %2F, so the whole URL forms one path segment after the leading slash.
            return "http://127.0.0.1:" + mServer.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void terminate() {
        mStatus = 0;
        try {
            mServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            // Reads and discards the request headers up to the blank line; only the request line
            // is used.
            for (String header = line; header != null && !header.isEmpty(); ) {
                header = reader.readLine();
            }
            OutputStream out = s.getOutputStream();
            if (line == null || !line.startsWith("GET /")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The second token of the request line, minus its leading slash, is the encoded origin
            // URL; decoding it reverses getCacheBaseUrl.
            String url = URLDecoder.decode(line.split(" ")[1].substring(1), "UTF-8");
            File file = cachedFile(url);
            // Every GET gets the whole file and its full length, whatever headers the request
            // carried.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e);
        }
    }

    /**
     * The cache file for url, downloaded from the origin first when it is not there yet.
     */
    private synchronized File cachedFile(String url) throws Exception {
        // The name is the MD5 of the URL in hex, so a URL always maps to the same file and repeat
        // plays need no download.
        String name = new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(url.getBytes(StandardCharsets.UTF_8))).toString(16);
        File file = new File(mCacheDir, name);
        if (!file.exists()) {
            LogMan.i("VideoCache", "fetching origin " + url);
            mCacheDir.mkdirs();
            // The download goes to a .tmp file that is renamed only when complete, so a failed
            // download never leaves a partial file under the final name and the next request tries
            // again.
            File tmp = new File(mCacheDir, name + ".tmp");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
                copy(in, out);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
    }
}

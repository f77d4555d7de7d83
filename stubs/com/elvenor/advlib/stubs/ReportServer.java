package com.elvenor.advlib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad server that receives reports and tracking hits: an HTTP server on a free
 * loopback port that records and prints the path and query of each request and answers 200.
 */
public class ReportServer {

    private final HttpServer mServer;

    private final List<String> mRequests = new ArrayList<>();

    public ReportServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String request = exchange.getRequestURI().toString();
                System.out.println("report server got " + request);
                synchronized (mRequests) {
                    mRequests.add(request);
                    mRequests.notifyAll();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    /**
     * The address of path on this server, e.g. url("/report").
     */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /**
     * How many requests contain part, once such a request came or 5 s passed.
     */
    public int await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (mRequests) {
            while (true) {
                int n = 0;
                for (String request : mRequests) {
                    n += request.contains(part) ? 1 : 0;
                }
                long left = end - System.currentTimeMillis();
                if (n > 0 || left <= 0) {
                    return n;
                }
                mRequests.wait(left);
            }
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}

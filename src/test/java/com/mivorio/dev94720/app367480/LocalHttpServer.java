package com.mivorio.dev94720.app367480;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A test's own HTTP server on 127.0.0.1: each request's path (and headers) go to the handler,
 * which writes the whole raw response (status line, headers, body) or throws to drop the line.
 */
final class LocalHttpServer
        implements AutoCloseable
{
    interface Handler
    {
        void handle(String path, Map<String, String> headers, OutputStream out) throws IOException;
    }

    private final ServerSocket socket;

    LocalHttpServer(Handler handler) throws IOException
    {
        socket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed())
            {
                try (Socket client = socket.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    Map<String, String> headers = new HashMap<String, String>();
                    String line;
                    while ((line = in.readLine()) != null && line.length() > 0)
                    {
                        int colon = line.indexOf(':');
                        if (colon > 0)
                            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                    if (request != null)
                        handler.handle(request.split(" ")[1], headers, client.getOutputStream());
                }
                catch (IOException | RuntimeException e)
                {
                    // The next client is served.
                }
            }
        }, "LocalHttpServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The url of a path on this server. */
    String url(String path)
    {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    /** A whole response with the given status, content type and body. */
    static void respond(OutputStream out, String status, String type, byte[] body) throws IOException
    {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }
}

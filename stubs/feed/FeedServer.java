/*
 * Stand-in for the podcast's feed server, which can't be reached from here: a small HTTP server
 * on 127.0.0.1 that serves the files beside it (feed.xml and the episodes' audio). The app reaches
 * it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so the
 * feed's own addresses stay as they are; a request names either a path or a whole http:// url.
 *
 * Run: java stubs/feed/FeedServer.java [port [folder]]   (port 0 or none: any free port; it prints
 * the port; folder: stubs/feed)
 */
package feedstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FeedServer implements Runnable
{
    private final ServerSocket socket;
    private final File root;

    public FeedServer(File root, int port) throws IOException
    {
        this.root = root;
        this.socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    /** Starts serving on a daemon thread. */
    public FeedServer start()
    {
        Thread thread = new Thread(this, "FeedServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException
    {
        socket.close();
    }

    @Override
    public void run()
    {
        while (!socket.isClosed())
        {
            try (Socket client = socket.accept())
            {
                serve(client);
            }
            catch (IOException e)
            {
                // A closed server socket ends the loop; a broken client is dropped.
            }
        }
    }

    private void serve(Socket client) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        if (request == null)
            return;
        String line;
        while ((line = in.readLine()) != null && line.length() > 0)
        {
            // Headers are not needed.
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? URI.create(parts[1]).getPath() : "/";
        File file = new File(root, path);
        boolean found = path.length() > 1 && !path.contains("..") && file.isFile() && !file.getName().endsWith(".java");
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.US_ASCII);
        String type = !found ? "text/plain" : path.endsWith(".xml") ? "application/rss+xml" : "audio/mpeg";
        String head = "HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!"HEAD".equals(parts[0]))
            out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception
    {
        // The files are served from the folder this source file stands in.
        File root = new File(args.length > 1 ? args[1] : "stubs/feed");
        FeedServer server = new FeedServer(root, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getPort());
        System.out.flush();
        server.run();
    }
}

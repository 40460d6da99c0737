package com.mivorio.dev94720.app367480;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Static HTTP helpers: opens a connection that follows redirects and fails on an HTTP error,
 * checks its content type, and streams its body to a file with progress and cancellation.
 */
final class HttpDownloader
{
    private static final int MAX_REDIRECTS = 5;
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_STEP = 64 * 1024;

    private HttpDownloader()
    {
    }

    /**
     * Opens url with the given accept header, optional user agent and time-outs (ms), following
     * up to five redirects, also between http and https. A response outside 200-299 throws an
     * IOException naming the url, code and message. The returned connection is connected.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout)
            throws IOException
    {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++)
        {
            URLConnection opened = location.openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an HTTP url: " + location);
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            if (userAgent != null && userAgent.length() > 0)
                connection.setRequestProperty("User-Agent", userAgent);

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300)
                return connection;

            String target = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && target != null && target.length() > 0)
            {
                connection.disconnect();
                if (redirects >= MAX_REDIRECTS)
                    throw new IOException("Too many redirects: " + url);
                location = new URL(location, target);
                continue;
            }

            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null && message.length() > 0 ? " " + message : "") + ": " + location);
        }
    }

    /**
     * True when the response's content type, without its parameters, is one of the given MIME
     * types, compared without regard to case. A response without a content type passes.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection unacceptableMimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null || unacceptableMimeTypes == null)
            return false;
        int separator = contentType.indexOf(';');
        if (separator >= 0)
            contentType = contentType.substring(0, separator);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (Object type : unacceptableMimeTypes)
        {
            if (type != null && contentType.equals(type.toString().trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Streams the body to file, creating its folder. The body goes to a ".part" file beside it
     * that replaces file only when complete, so a file already there survives a failed download.
     * Progress goes to the task's downloader at most every 64 KB and once at the end. When
     * task.cancelled is set the copy stops and the partial file is deleted. The connection is
     * disconnected in every case.
     */
    static void download(HttpURLConnection connection, File file, DownloadTask task)
            throws IOException
    {
        File partial = new File(file.getAbsolutePath() + ".part");
        boolean complete = false;
        try
        {
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Unable to create folder " + folder);

            long total = connection.getContentLength();
            long soFar = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try
            {
                OutputStream out = new FileOutputStream(partial);
                try
                {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while (!isCancelled(task) && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        soFar += count;
                        if (soFar - reported >= PROGRESS_STEP)
                        {
                            reported = soFar;
                            reportProgress(task, soFar, total);
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
            if (isCancelled(task))
                return;
            if (total >= 0 && soFar < total)
                throw new IOException("Connection closed after " + soFar + " of " + total + " bytes");
            if (!partial.renameTo(file))
            {
                file.delete();
                if (!partial.renameTo(file))
                    throw new IOException("Unable to write " + file);
            }
            complete = true;
            reportProgress(task, soFar, total);
        }
        finally
        {
            connection.disconnect();
            if (!complete)
                partial.delete();
        }
    }

    private static boolean isCancelled(DownloadTask task)
    {
        return task != null && task.cancelled;
    }

    private static void reportProgress(DownloadTask task, long soFar, long total)
    {
        if (task != null && task.downloader != null)
            task.downloader.broadcastProgress(task.url, soFar, total);
    }
}

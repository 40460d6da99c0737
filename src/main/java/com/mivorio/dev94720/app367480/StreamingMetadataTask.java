package com.mivorio.dev94720.app367480;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a SHOUTcast/Icecast-style stream's ICY headers and its in-stream title off the main thread
 * and passes the StreamInfo to the listener unless cancelled. StreamTitleTask shares the reading
 * code.
 */
public final class StreamingMetadataTask
        extends AsyncTask
        implements CancelableTask
{
    private static final int TIMEOUT = 10000;
    private static final int MAX_HEADER_LENGTH = 16384;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private StreamInfoListener listener;

    public StreamingMetadataTask(StreamInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return readStreamInfo((String)params[0], 1);
    }

    @Override
    protected final void onCancelled()
    {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onStreamInfo((StreamInfo)result);
        }
    }

    /**
     * Requests the stream with "Icy-MetaData: 1" and reads its headers, then up to maxBlocks
     * metadata blocks until one names a title. A server answering "ICY 200 OK", which
     * HttpURLConnection refuses, is read again over a plain socket. Returns StreamInfo.empty()
     * when the stream cannot be reached.
     */
    static StreamInfo readStreamInfo(String location, int maxBlocks)
    {
        if ((location == null) || (location.length() == 0)) {
            return StreamInfo.empty();
        }
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(location);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Icy-MetaData", "1");
            int code;
            try
            {
                code = connection.getResponseCode();
            }
            catch (ConnectException e) {
                throw e;
            }
            catch (SocketTimeoutException e) {
                throw e;
            }
            catch (UnknownHostException e) {
                throw e;
            }
            catch (IOException e)
            {
                // An unparsable status line, as "ICY 200 OK" is to HttpURLConnection.
                code = -1;
            }
            if ((code == -1) && ("http".equalsIgnoreCase(url.getProtocol())))
            {
                connection.disconnect();
                connection = null;
                return readIcyResponse(url, maxBlocks);
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
            {
                if ((entry.getKey() != null) && (entry.getValue() != null) && (!entry.getValue().isEmpty())) {
                    headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().get(0));
                }
            }
            InputStream in = (code == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : null;
            return buildInfo(code, headers, in, maxBlocks);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
            // Also a url that is not http(s), whose connection is no HttpURLConnection.
            e.printStackTrace();
        }
        finally
        {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamInfo.empty();
    }

    /**
     * Sends the request by hand and reads the header lines up to the blank line that ends them.
     */
    private static StreamInfo readIcyResponse(URL url, int maxBlocks)
            throws IOException
    {
        Socket socket = new Socket();
        try
        {
            int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            String path = (url.getFile().length() > 0) ? url.getFile() : "/";
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nIcy-MetaData: 1\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            CharRingBuffer end = new CharRingBuffer(4);
            StringBuilder head = new StringBuilder();
            int b;
            while ((!end.endsWith("\r\n\r\n")) && ((b = in.read()) != -1))
            {
                if (head.length() >= MAX_HEADER_LENGTH) {
                    throw new IOException("Header too long");
                }
                end.addLast((char)b);
                head.append((char)b);
            }

            String[] lines = head.toString().split("\r\n");
            int code = -1;
            String[] status = lines[0].trim().split(" +");
            if (status.length > 1) {
                code = parseLeadingInt(status[1]);
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (int k = 1; k < lines.length; k++)
            {
                int colon = lines[k].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[k].substring(0, colon).trim().toLowerCase(Locale.US), lines[k].substring(colon + 1).trim());
                }
            }
            return buildInfo(code, headers, (code == HttpURLConnection.HTTP_OK) ? in : null, maxBlocks);
        }
        finally
        {
            socket.close();
        }
    }

    /**
     * Online means status 200 with ICY headers or audio content. The title is read only when the
     * server interleaves metadata (icy-metaint); a failure while reading it leaves the title "".
     */
    private static StreamInfo buildInfo(int code, Map<String, String> headers, InputStream in, int maxBlocks)
    {
        boolean icy = false;
        for (String key : headers.keySet())
        {
            if (key.startsWith("icy-")) {
                icy = true;
            }
        }
        String contentType = header(headers, "content-type").toLowerCase(Locale.US);
        boolean online = (code == HttpURLConnection.HTTP_OK) && (icy || contentType.startsWith("audio/") || contentType.startsWith("application/ogg"));

        String title = "";
        int metaint = parseLeadingInt(header(headers, "icy-metaint"));
        if (online && (metaint > 0) && (in != null)) {
            try
            {
                title = readStreamTitle(in, metaint, maxBlocks);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return new StreamInfo(online, header(headers, "icy-name"), header(headers, "icy-genre"), header(headers, "icy-description"), title, parseLeadingInt(header(headers, "icy-br")));
    }

    /**
     * Each block follows metaint bytes of audio: one length byte, then length * 16 bytes of text
     * such as "StreamTitle='Artist - Song';StreamUrl='';" padded with zeros. A length of 0 means
     * no metadata in that block.
     */
    private static String readStreamTitle(InputStream in, int metaint, int maxBlocks)
            throws IOException
    {
        for (int block = 0; block < maxBlocks; block++)
        {
            skipFully(in, metaint);
            int length = in.read();
            if (length < 0) {
                break;
            }
            if (length == 0) {
                continue;
            }
            byte[] data = new byte[length * 16];
            readFully(in, data);
            String title = parseStreamTitle(decode(data));
            if (title.length() > 0) {
                return title;
            }
        }
        return "";
    }

    /**
     * The text between StreamTitle=' and the next "';", or "" when there is none.
     */
    static String parseStreamTitle(String metadata)
    {
        CharRingBuffer ring = new CharRingBuffer(16);
        StringBuilder title = null;
        for (int k = 0; k < metadata.length(); k++)
        {
            char c = metadata.charAt(k);
            if (c == '\0') {
                break;
            }
            ring.addLast(c);
            if (title == null)
            {
                if (ring.endsWith("StreamTitle='")) {
                    title = new StringBuilder();
                }
            }
            else
            {
                title.append(c);
                if ((title.length() >= 2) && (ring.endsWith("';")))
                {
                    title.setLength(title.length() - 2);
                    return title.toString().trim();
                }
            }
        }
        if (title == null) {
            return "";
        }
        // Unterminated: drop a closing quote left at the end.
        String text = title.toString().trim();
        return text.endsWith("'") ? text.substring(0, text.length() - 1).trim() : text;
    }

    /**
     * UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 as older servers send.
     */
    private static String decode(byte[] data)
    {
        try
        {
            return UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        }
        catch (CharacterCodingException e)
        {
            return new String(data, ISO_8859_1);
        }
    }

    private static void skipFully(InputStream in, long count)
            throws IOException
    {
        while (count > 0)
        {
            long skipped = in.skip(count);
            if (skipped <= 0)
            {
                if (in.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static void readFully(InputStream in, byte[] data)
            throws IOException
    {
        int offset = 0;
        while (offset < data.length)
        {
            int n = in.read(data, offset, data.length - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
    }

    private static String header(Map<String, String> headers, String key)
    {
        String value = headers.get(key);
        return (value != null) ? value.trim() : "";
    }

    /**
     * The digits at the start, as in "128" or "128,128"; 0 when there are none.
     */
    private static int parseLeadingInt(String text)
    {
        int value = 0;
        int k = 0;
        while ((k < text.length()) && (Character.isDigit(text.charAt(k))) && (value < 100000000))
        {
            value = value * 10 + (text.charAt(k) - '0');
            k++;
        }
        return value;
    }
}

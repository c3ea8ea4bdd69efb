/*
 * Low-level helpers for the HTTP connections: writeData streams a JSON value as UTF-8 into a
 * request body, optionally deflate-compressed, and readResponseBody returns the first line of a
 * reply, decompressing it when the server declares gzip. IOExceptions from writing are rethrown as
 * ConnectorHttpException, which extends HttpRequestException, so callers' catch blocks for the
 * HTTP library also cover them.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.libs.com.github.kevinsawicki.http.HttpRequest;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

class RawNetworkReaderWriter {
    private static final String UTF_8 = "UTF-8";

    static class ConnectorHttpException extends HttpRequest.HttpRequestException {
        ConnectorHttpException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Uses 30000 ms connect and 20000 ms read timeouts.
     */
    public static String httpGet(String urlToRead) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlToRead).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(30));
        conn.setReadTimeout((int)TimeUnit.SECONDS.toMillis(20));
        return readResponseBody(conn);
    }

    // reads only the first line of the response body
    static String readResponseBody(HttpURLConnection conn) throws IOException {
        // getInputStream throws for error statuses before the try, so only failures while reading
        // the line turn into an empty string; an empty body gives null from readLine.
        InputStream is = conn.getInputStream();
        BufferedReader in = getBufferedReader(conn, is);
        try {
            return in.readLine();
        } catch (Throwable e) {
            return "";//ignored
        } finally {
            in.close();
        }
    }

    private static BufferedReader getBufferedReader(HttpURLConnection conn, InputStream is) throws IOException {
        final String encoding = conn.getHeaderField("content-encoding");
        // Only an exact "gzip" value triggers decompression; any other encoding is read as is.
        if("gzip".equals(encoding)) {
            is = new GZIPInputStream(is);
        }
        return new BufferedReader(new InputStreamReader(is, UTF_8));
    }


    /**
     * The encoding header is set before the body stream is opened, since headers cannot be added
     * once output starts.
     */
    static void writeData(HttpRequest httpRequest, boolean compressed, JSONStreamAware data) {
        if (compressed) {
            httpRequest.header("CONTENT-ENCODING", "deflate");
        }
        try {
            writeData(httpRequest.getConnection(), compressed, data);
        } catch (IOException e) {
            throw new ConnectorHttpException(e);
        }
    }

    private static OutputStream getOutputStream(HttpURLConnection conn, boolean isDeflate) throws IOException {
        conn.setDoOutput(true);
        if (isDeflate) {
            return new DeflaterOutputStream(conn.getOutputStream(), new Deflater(Deflater.DEFAULT_COMPRESSION));
        }
        return conn.getOutputStream();
    }


    private static void writeData(HttpURLConnection conn, boolean isDeflate, JSONStreamAware obj)
            throws IOException {
        Writer out = null;
        try {
            OutputStream os = getOutputStream(conn, isDeflate);
            out = new OutputStreamWriter(os, UTF_8);
            obj.writeJSONString(out);
            out.flush();
        } finally {
            if (out != null) {
                // Closing the writer also closes the deflater stream, which writes out the
                // remaining compressed data.
                out.close();
            }
        }
    }

}

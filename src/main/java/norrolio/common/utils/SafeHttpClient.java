package norrolio.common.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A DefaultHttpClient that is safe to share between threads (its connections come from a
 * thread-safe pool) and that never waits longer than its timeout to connect or to read. HTTPS is
 * checked as usual. Its cookie store (getCookieStore) is sent with each request.
 */
public class SafeHttpClient extends DefaultHttpClient {
    public SafeHttpClient(int timeoutMs) {
        // The params are built first, so the same object reaches both the connection manager and
        // the client. Java allows no statement before super().
        this(createParams(timeoutMs));
    }

    private SafeHttpClient(HttpParams params) {
        super(createConnectionManager(params), params);
    }

    private static HttpParams createParams(int timeoutMs) {
        HttpParams params = new BasicHttpParams();
        // Applied both to connecting and to each wait for data on the socket. With Apache
        // HttpClient, zero means wait without limit.
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        return params;
    }

    private static ClientConnectionManager createConnectionManager(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A pooled manager, so one client can serve several threads at once.
        return new ThreadSafeClientConnManager(params, registry);
    }
}

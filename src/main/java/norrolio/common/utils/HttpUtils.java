/*
 * Wraps Apache HttpClient to fetch remote data over HEAD, GET and POST. serverHasFreshData sends a
 * HEAD request and compares the server's Last-Modified date with a local timestamp. downloadEntity
 * builds the request with headers, cookies, an optional JSON body and an If-None-Match ETag, then
 * packs the entity and its timestamp, ETag, modified flag and server clock into an
 * HttpDownloadResult. downloadDataAsString calls downloadEntity and turns the entity into text,
 * unwrapping a single base64Binary element when the content is XML. The query helpers append
 * encoded parameters to a URL string.
 */
package norrolio.common.utils;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norrolio.common.logger.RemoteLogger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * These are Http utils methods based on Apache's http package.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * Response header that downloadEntity reads as a decimal millisecond count into
     * HttpDownloadResult.getServerCurrentTimestamp.
     */
    public static final String SERVER_TIMESTAMP_HEADER_NAME = "X-GameConsoleServerTimestamp";

    public static enum HttpRequestType {
        GET,
        POST
    }

    /**
     * Immutable result of a download. mTimestamp is the parsed Last-Modified time, or the local
     * clock when that header is missing or unparseable. mServerCurrentTimestamp is 0 when the
     * server header is absent or not a number.
     */
    public static final class HttpDownloadResult<TResult> {
        private final TResult mResult;

        private final long mTimestamp;
        private final String mEtag;
        private final boolean mIsModified;
        private final long mServerCurrentTimestamp;

        public HttpDownloadResult(TResult result, final long timestamp, final String etag, final boolean isModified, final long serverCurrentTimestamp) {
            mResult = result;
            mTimestamp = timestamp;
            mEtag = etag;
            mIsModified = isModified;
            mServerCurrentTimestamp = serverCurrentTimestamp;
        }

        public final TResult getResult() {
            return mResult;
        }

        public final String getEtag() {
            return mEtag;
        }

        public final boolean isModified() {
            return mIsModified;
        }

        public final long getTimestamp() {
            return mTimestamp;
        }

        public final long getServerCurrentTimestamp() {
            return mServerCurrentTimestamp;
        }
    }

    /**
     * We decide according to the "Last-Modified" header.
     */
    public static boolean serverHasFreshData(String uri, long localLastModifiedTimestamp, int timeout) {
        // A non-positive timeout means no request is made and the local copy is treated as
        // current.
        if (timeout <= 0) {
            return false;
        }

        try {
            final HttpHead headRequest = new HttpHead(uri);
            final HttpParams localParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(localParams, timeout);
            HttpConnectionParams.setSoTimeout(localParams, timeout);

            final HttpClient client = new DefaultHttpClient(localParams);

            final HttpResponse response = client.execute(headRequest);

            StatusLine status = response.getStatusLine();
            // Only a 200 reaches the date comparison. Any other status, a missing status line, or
            // a protocol or I/O failure falls through to true, so callers download when unsure.
            if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
                final Header lastModifiedHeader;
                try {
                    lastModifiedHeader = response.getFirstHeader("Last-Modified");
                } catch (UnsupportedOperationException exception) {
                    Ln.d(exception);
                    return true;
                }

                if (null == lastModifiedHeader) {
                    if (L.isEnabled()) {
                        L.d("Head Last-Modified is NULL!");
                    }
                    return true;
                }

                try {
                    if (L.isEnabled()) {
                        L.d("Head Last-Modified: %s", lastModifiedHeader.getValue());
                    }
                    final Date serverLastModifiedTimestamp = org.apache.http.impl.cookie.DateUtils.parseDate(lastModifiedHeader.getValue());
                    // Strictly newer wins: local 1000 ms against server 2000 ms gives true; equal
                    // times give false.
                    return serverLastModifiedTimestamp.getTime() > localLastModifiedTimestamp;
                } catch (final DateParseException exception) {
                    Ln.d(exception);
                    // We preferbly download the entity then.
                    return true;
                }
            }
        } catch (final ClientProtocolException ignored) {
            return true;
        } catch (final IOException ignored) {
            return true;
        }

        return true;
    }

    public static HttpDownloadResult<HttpEntity> downloadEntity(final String uri, HttpClient httpClient, final HttpRequestType requestType, final String etag, Map<String, ?> httpHeaders, Map<String, ?> cookies, String requestBody, int timeout) {
        // A non-positive timeout gives null, the same as a failed request, so callers cannot tell
        // the two apart.
        if (timeout <= 0) {
            return null;
        }

        if (L.isEnabled()) {
            L.d("Downloading entity from: %s", uri);
        }
        final HttpUriRequest httpRequest;
        // A null requestType makes this switch throw NullPointerException. The default branch only
        // guards against new enum constants.
        switch (requestType) {
            case GET:
                httpRequest = new HttpGet(uri);
                break;

            case POST:
                httpRequest = new HttpPost(uri);

                // The body is sent only for POST and is always labelled as UTF-8 JSON; a GET
                // ignores requestBody.
                if (requestBody != null) {
                    try {
                        ((HttpPost)httpRequest).setEntity(new StringEntity(requestBody, "utf-8"));
                        httpRequest.setHeader("Content-Type","application/json; charset=utf-8");
                    } catch (final UnsupportedCharsetException exception) {
                        Ln.e(exception);
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown HTTP request type: " + requestType);
        }

        if (httpHeaders != null) {
            for (Map.Entry<String, ?> httpHeader : httpHeaders.entrySet()) {
                // setHeader replaces any earlier header of the same name, and each value must be
                // non-null because toString is called on it.
                httpRequest.setHeader(httpHeader.getKey(), httpHeader.getValue().toString());
            }
        }

        if (cookies != null) {
            StringBuilder cookieHeader = new StringBuilder();
            // The order follows the map's iteration, so {a=1, b=2} may become "a=1; b=2" or "b=2;
            // a=1". An empty map sets no Cookie header.
            for (Map.Entry<String, ?> cookie : cookies.entrySet()) {
                // All cookies from the map go in one Cookie header, separated by "; ".
                cookieHeader.append(cookieHeader.length() > 0 ? "; " : "")
                        .append(cookie.getKey()).append('=').append(cookie.getValue().toString());
            }
            if (cookieHeader.length() > 0) {
                httpRequest.setHeader("Cookie", cookieHeader.toString());
            }
        }

        if (null == httpClient) {
            final HttpParams localParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(localParams, timeout);
            HttpConnectionParams.setSoTimeout(localParams, timeout);

            httpClient = new DefaultHttpClient(localParams);
        } else {
            // A caller-supplied client has its own params changed in place, so the new timeout
            // remains for every later request made through that client.
            final HttpParams params = httpClient.getParams();
            if (HttpConnectionParams.getConnectionTimeout(params) != timeout || HttpConnectionParams.getSoTimeout(params) != timeout) {
                HttpConnectionParams.setConnectionTimeout(params, timeout);
                HttpConnectionParams.setSoTimeout(params, timeout);
            }
        }

        if (etag != null) {
            // Sending the stored ETag lets the server answer 304 instead of resending unchanged
            // content.
            httpRequest.addHeader("If-None-Match", etag);
        }

        final HttpResponse httpResponse;
        try {
            // Any exception from execute, including timeouts, is logged and turned into a null
            // result.
            httpResponse = httpClient.execute(httpRequest);

            if (null == httpResponse) {
                return null;
            }
        } catch (final Exception exception) {
            if (L.isEnabled()) {
                L.e(exception, "client.execute() failed");
            }
            return null;
        }

        final HttpEntity httpEntity = httpResponse.getEntity();

        final StatusLine status = httpResponse.getStatusLine();

        // A 304 counts as success: the result then has isModified false, and its entity may be
        // null.
        if (status != null && (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_NOT_MODIFIED)) {
            final Header lastModifiedHeader;
            final Header etagHeader;
            final Header serverCurrentTimestampHeader;
            final String resultEtag;
            final boolean isModified;

            etagHeader = httpResponse.getFirstHeader("Etag");
            lastModifiedHeader = httpResponse.getFirstHeader("Last-Modified");
            serverCurrentTimestampHeader = httpResponse.getFirstHeader(SERVER_TIMESTAMP_HEADER_NAME);

            long resultTimestamp = System.currentTimeMillis();
            // Example: "Last-Modified: Thu, 01 Jan 1970 00:00:01 GMT" yields 1000. With no usable
            // header, the download time stands in.
            if (lastModifiedHeader != null && lastModifiedHeader.getValue() != null) {
                try {
                    resultTimestamp = org.apache.http.impl.cookie.DateUtils.parseDate(lastModifiedHeader.getValue()).getTime();
                } catch (final DateParseException exception) {
                    if (L.isEnabled()) {
                        L.e(exception, "Failed parsing timestamp");
                    }
                }
            }

            long serverCurrentTimestamp = 0L;
            if (serverCurrentTimestampHeader != null && serverCurrentTimestampHeader.getValue() != null) {
                try {
                    // The value is trimmed first, so " 1700 " parses to 1700. A non-numeric value
                    // leaves 0.
                    serverCurrentTimestamp = Long.parseLong(serverCurrentTimestampHeader.getValue().trim());
                } catch (NumberFormatException exception) {
                    if (L.isEnabled()) {
                        L.e(exception, "Failed parsing server current timestamp");
                    }
                }
            }

            isModified = status.getStatusCode() != HttpStatus.SC_NOT_MODIFIED;
            // Falls back to the request's ETag when the response has none, so a 304 without an
            // Etag header still returns the ETag the caller already held.
            resultEtag = etagHeader != null && etagHeader.getValue() != null ? etagHeader.getValue() : etag;

            return new HttpDownloadResult<HttpEntity>(httpEntity, resultTimestamp, resultEtag, isModified, serverCurrentTimestamp);
        }

        if (L.isEnabled()) {
            L.es("Download failed, status is : " + ((status != null) ? status.getStatusCode() :  "null"));
        }

        return null;
    }

    public static HttpDownloadResult<String> downloadDataAsString(final String uri, HttpClient httpClient, final HttpRequestType requestType, final String etag, final Map<String, ?> httpHeaders, final Map<String, ?> cookies, String requestBody, int timeout) {
        // Any null from downloadEntity, whether from a bad timeout, a failed request or a bad
        // status, is passed straight through.
        final HttpDownloadResult<HttpEntity> httpResultEntity = downloadEntity(uri, httpClient, requestType, etag, httpHeaders, cookies, requestBody, timeout);
        if (null == httpResultEntity) {
            return null;
        }

        String data = null;

        final HttpEntity entity = httpResultEntity.getResult();

        if (null != entity) {
            final Header contentTypeHeader = entity.getContentType();
            if (null != contentTypeHeader) {
                // A substring match, so "application/xml; charset=utf-8" also takes the XML
                // branch. Any other content type is read as plain text.
                if (contentTypeHeader.getValue().contains("application/xml")) {
                    if (L.isEnabled()) {
                        L.d("Downloaded data is xml, parsing...");
                    }

                    InputStream inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(entity.getContent());
                        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        if (null == factory) {
                            throw new Exception("Can't get an instance of DocumentBuilderFactory");
                        }
                        // Refuse DTDs and entity expansion in downloaded XML where the parser supports it
                        try {
                            // Parsers that don't know this feature throw, and that exception is
                            // swallowed so parsing continues without the restriction.
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (final ParserConfigurationException ignored) {
                        }
                        factory.setExpandEntityReferences(false);
                        final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                        if (null == documentBuilder) {
                            throw new Exception("Can't get an instance of DocumentBuilderFactory");
                        }

                        final Document document = documentBuilder.parse(inputStream);

                        final NodeList list = document.getElementsByTagName("base64Binary");
                        // The document must hold exactly one base64Binary element whose only child
                        // is its text node; anything else aborts with null.
                        if (list.getLength() != 1) {
                            throw new Exception("Cannot find base64Binary element!");
                        } else if (list.item(0).getChildNodes().getLength() != 1) {
                            throw new Exception("Cannot find base64Binary element!");
                        }

                        data = list.item(0).getChildNodes().item(0).getNodeValue();

                        if (L.isEnabled()) {
                            L.d("XML Contents: %s", data);
                        }

                        // The element's text is Base64-decoded and the bytes are read as UTF-8, so
                        // the returned string is the decoded payload, not the XML.
                        data = new String(Base64.decode(data), "utf-8");
                    } catch (final Exception exception) {
                        // XML failures are reported remotely and give null, while a plain-text
                        // read failure only logs locally.
                        RemoteLogger.getInstance().log(RemoteLogger.LogLevel.ERROR, TAG, AndroidUtils.usFormat("***DownloadDataAsString Failed parsing xml from uri: %s, exception: %s", uri, AndroidUtils.exceptionToString(exception)), null, true);
                        return null;
                    } finally {
                        if (null != inputStream) {
                            try {
                                inputStream.close();
                            } catch (final IOException ignored) {
                            }
                        }
                    }
                } else {
                    try {
                        data = EntityUtils.toString(entity);
                    } catch (final Exception exception) {
                        if (L.isEnabled()) {
                            L.e(exception, "Failed reading content");
                        }
                        return null;
                    }
                }

                if (L.isEnabled()) {
                    L.d("Got data (timestamp: %d, data: %s)", httpResultEntity.getTimestamp(), data);
                }
            }
        }

        // A null entity, a missing Content-Type header, or a 304 with no body all produce an empty
        // string rather than null.
        if (null == data) {
            data = "";
        }

        // Only the payload changes; timestamp, ETag, modified flag and server time are copied from
        // the entity result.
        return new HttpDownloadResult<String>(data, httpResultEntity.getTimestamp(), httpResultEntity.getEtag(), httpResultEntity.isModified(), httpResultEntity.getServerCurrentTimestamp());
    }

    public static String addQueryParam(String url, String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return addQueryParams(url, params);
    }

    public static String addQueryParams(String url, Map<String, String> params) {
        Uri uri = Uri.parse(url);

        StringBuilder paramsSB = new StringBuilder();

        if (uri.getQuery() == null) {
            paramsSB.append("?");
        } else {
            paramsSB.append("&");
        }

        int keyValuePairsCount = 0;
        for (Map.Entry<String, String> kv : params.entrySet()) {
            // Keys and values are each percent-encoded with Uri.encode, so a value of "a b" is
            // appended as "a%20b".
            paramsSB.append(Uri.encode(kv.getKey())).append("=").append(Uri.encode(kv.getValue()));
            // Adds "&" between pairs but not after the last one: with three pairs, the count goes
            // 0, 1, 2 and only the first two are followed by "&". An empty map leaves just the
            // leading "?" or "&".
            if (keyValuePairsCount++ < (params.size() - 1)) {
                paramsSB.append("&");
            }
        }

        return AndroidUtils.usFormat("%s%s", url, paramsSB.toString());
    }

    public static String dontCacheUrl(String url) {
        // Adds parameter "_" set to the current milliseconds, so each call yields a distinct URL
        // that caches won't match.
        return addQueryParam(url, "_", Long.toString(System.currentTimeMillis()));
    }
}

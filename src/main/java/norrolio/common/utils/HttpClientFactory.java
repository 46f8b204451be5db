/*
 * Injectable factory that answers a fresh SafeHttpClient, with the requested timeout, on every
 * create call.
 */
package norrolio.common.utils;

import org.apache.http.client.HttpClient;

public class HttpClientFactory implements IHttpClientFactory {
    @Inject
    public HttpClientFactory() {
    }

    @Override
    public HttpClient create(int timeoutMs) {
        return new SafeHttpClient(timeoutMs);
    }
}

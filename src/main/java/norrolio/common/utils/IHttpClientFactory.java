package norrolio.common.utils;

import org.apache.http.client.HttpClient;

/**
 * An interface, so MoDi builds it through its binding in MoDi_mapper.
 */
public interface IHttpClientFactory {
    /**
     * @param timeoutMs connection and socket timeout of the new client, in milliseconds
     * @return a new client (a {@link SafeHttpClient})
     */
    HttpClient create(int timeoutMs);
}

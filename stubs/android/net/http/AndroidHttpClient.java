// Stand-in for android.net.http.AndroidHttpClient (Android's legacy Apache HTTP library, not in
// android-all): the members KineticEngineHost calls, handing on to Apache HttpClient 4.5's
// DefaultHttpClient, with the user agent set and redirects not followed as on Android.
// https goes through android-all's own SSLSocketFactory, which the runtime loads in place of
// HttpClient's: it is handed in as the old socket factory type it implements.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Hands requests to Apache's DefaultHttpClient with the user agent set and redirects off; unlike
 * Android's class, which sets 60 s connect and socket timeouts and a thread-safe connection
 * manager, this sets no timeouts and holds one connection at a time.
 */
public final class AndroidHttpClient {

    private final DefaultHttpClient client;

    private AndroidHttpClient(DefaultHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new AndroidHttpClient(new DefaultHttpClient(new BasicClientConnectionManager(schemes), params));
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}

/*
 * Runs HTTP GET and POST requests on one shared client and returns response bodies as byte arrays,
 * either directly or through AsyncTask callbacks. The async entry points submit work to a lazily
 * built five-thread pool. Each task calls the blocking execute methods with the shared client,
 * reads the whole body via readAll, and passes the bytes to onResult or a message to onError.
 * Client and pool live in static fields behind synchronized getters, and stopProccessingAllRequest
 * tears both down and nulls them so the next getter call rebuilds them.
 */
package com.belvaren.mshopping.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpConnectionManager {

    /**
     * Shared by every request; created by getClient and reset to null by
     * stopProccessingAllRequest.
     */
    private static HttpClient httpClient;

    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final String tag = "HttpConnectionManager";
    private static final int THREAD_POOL_SIZE = 5;
    /**
     * Null until first use and again after stopProccessingAllRequest; read through
     * getExecutorService.
     */
    private static ExecutorService executorService = null;


    static {
        // Builds the client when the class loads; later calls reuse it until it is torn down.
        getClient();
    }

    /**
     * Synchronized so concurrent pool threads cannot build two clients; the thread-safe connection
     * manager lets those threads share one client for parallel requests.
     */
    private synchronized static HttpClient getClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            // Registered after the connection manager is built, but into the same registry object
            // passed to it.
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            httpClient = new DefaultHttpClient(conMgr, params);
        }
        return httpClient;
    }

    private synchronized static ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executorService;
    }


    /**
     * shutdownNow interrupts running tasks and drops queued ones, then pooled connections are
     * closed. The finally block nulls both fields even if shutdown throws, so a later request gets
     * a fresh client and pool.
     */
    public synchronized static void stopProccessingAllRequest() {
        try {
            getExecutorService().shutdownNow();
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executorService = null;
            httpClient = null;
        }
    }

    public static void executeGetRequestAsync(String baseUrl, List<NameValuePair> params, AsyncTask callback) {
        executeGetRequestAsync(baseUrl, params, callback, null);
    }

    public static void executePostRequestAsync(String baseUrl, List<NameValuePair> params, AsyncTask callback) {
        executePostRequestAsync(baseUrl, params, callback, null);
    }

    public static void executeGetRequestAsync(String baseUrl, List<NameValuePair> params, AsyncTask callback, ConnectionWatcher watcher) {
        executeRequestAsync(baseUrl, params, callback, watcher, true);
    }

    public static void executePostRequestAsync(String baseUrl, List<NameValuePair> params, AsyncTask callback, ConnectionWatcher watcher) {

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("?");

        for (NameValuePair nv : params) {
            sb.append(nv.getName() + "=" + nv.getValue() + "&");
        }

        // The params go into a URL-encoded form body posted to baseUrl itself, not into its query
        // string.
        executeRequestAsync(baseUrl, params, callback, watcher, false);

    }

    /**
     * Returns at once; the request and its callback run on a pool thread, not the caller's thread.
     * Any non-IO Throwable, including an unchecked exception from callback.onResult, reaches
     * onError with the fixed message callback failed.
     */
    public static void executeRequestAsync(final String baseUrl, final List<NameValuePair> params, final AsyncTask callback, final ConnectionWatcher watcher, final boolean isGETMethod) {

        // Requests submitted while the pool is shutting down are dropped with no callback.
        if (getExecutorService().isShutdown() || getExecutorService().isTerminated())
            return;

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                byte[] result;
                try {
                    if (isGETMethod)
                        result = executeGetRequest(getClient(), formatUrl(baseUrl, params), watcher);
                    else
                        result = executePostRequest(getClient(), baseUrl, params, watcher);

                    // result can be null: GET returns null for a missing response or entity, and
                    // the form POST returns null on any failure.
                    callback.onResult(result);

                } catch (IOException e) {
                    // executeGetRequest wraps its failures in an IOException, so this message
                    // starts with Couldn't get result.
                    callback.onError(e.getMessage(), e);
                } catch (Throwable e) {
                    callback.onError("callback failed", e);
                }
            }
        });


    }


    public static String formatUrl(String urlBase, List<NameValuePair> params) {
        if (params == null || params.size() == 0) {
            return urlBase;
        }

        StringBuilder result;
        result = new StringBuilder(urlBase);

        int length = params.size();
        NameValuePair pair;

        for (int i = 0; i < length; i++) {
            if (i == 0) {
                result.append("?");
            }
            pair = params.get(i);
            result.append(URLEncoder.encode(pair.getName())).append("=").append(URLEncoder.encode(pair.getValue()));
            if (i != (length - 1)) {
                result.append("&");
            }
        }
        return result.toString();
    }


    /**
     * Blocks on the given client and returns the full body whatever the HTTP status, so error
     * pages come back as ordinary results. The watcher gets onConnectionStart before the call and
     * onConnectionEnd in finally, even on the early null returns.
     */
    public static byte[] executeGetRequest(HttpClient client, String url, ConnectionWatcher watcher) throws Throwable {
        HttpUriRequest request = new HttpGet(url);
        HttpResponse response;
        byte[] result = null;
        if (watcher != null)
            watcher.onConnectionStart(request);
        HttpEntity entity = null;
        InputStream instream = null;
        try {
            response = client.execute(request);
            if (response == null) {
                return result;
            }
            entity = response.getEntity();
            if (entity == null) {
                return result;
            }

            instream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readAll(instream, baos);
            result = baos.toByteArray();

        } catch (Exception e) {
            // Any failure, runtime exceptions included, is rethrown as an IOException carrying the
            // original as its cause.
            IOException x = new IOException("Couldn't get result: " + e.getMessage());
            x.initCause(e);
            throw x;
        } finally {
            if (watcher != null)
                watcher.onConnectionEnd();
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                }
            }
            if (entity != null) {
                // Releases the connection to the connection manager after the stream is closed; an
                // IOException here propagates out of the method.
                entity.consumeContent();
            }
        }

        return result;
    }

    /**
     * Posts params as a UTF-8 form body. Unlike GET, request failures come back as null; a missing
     * entity hits a NullPointerException that the catch also turns into null.
     */
    public static byte[] executePostRequest(HttpClient httpClient, String url, List<NameValuePair> params, ConnectionWatcher watcher)
            throws Throwable {
        HttpPost request = new HttpPost(url);
        if (watcher != null) watcher.onConnectionStart(request);

        HttpResponse response;
        HttpEntity entity = null;
        InputStream instream = null;
        byte[] result = null;

        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            response = httpClient.execute(request);
            entity = response.getEntity();

            int length = (int) entity.getContentLength();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            instream = entity.getContent();
            readAll(instream, baos);
            result = baos.toByteArray();

        } catch (Exception e) {
            IOException x = new IOException("Couldn't get result: " + e.getMessage());
            x.initCause(e);
            // a failed POST yields null rather than an error
            return result;
        } finally {
            if (watcher != null) watcher.onConnectionEnd();
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                }
            }
            if (entity != null) {
                entity.consumeContent();
            }
        }
        return result;
    }

    /**
     * Copies the stream into baos in 4096-byte chunks until end of stream and returns the byte
     * count, which the callers here ignore. It does not close the stream; callers do that in their
     * finally blocks.
     */
    private static final int readAll(final InputStream in, ByteArrayOutputStream baos) throws IOException {
        int total = 0;

        BufferedInputStream entityStream = new BufferedInputStream(in, DEFAULT_BUFFER_SIZE);
        // per call, since requests run concurrently on the pool
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int lengthRead = 0;
        while ((lengthRead = entityStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, lengthRead);
            total += lengthRead;
        }
        return total;
    }

    /**
     * Posts a raw string body encoded as UTF-8 with the given content type; it takes no watcher
     * but otherwise matches the form POST, including null on failure.
     */
    public static byte[] executePostRequest(HttpClient httpClient, String url, String postBody, String contentType)
            throws Throwable {
        HttpPost request = new HttpPost(url);

        HttpResponse response;
        HttpEntity entity = null;
        InputStream instream = null;
        byte[] result = null;
        try {
            StringEntity se = new StringEntity(postBody, "UTF-8");
            se.setContentType(contentType);
            request.setEntity(se);
            response = httpClient.execute(request);
            entity = response.getEntity();

            int length = (int) entity.getContentLength();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            instream = entity.getContent();
            readAll(instream, baos);
            result = baos.toByteArray();

        } catch (Exception e) {
            IOException x = new IOException("Couldn't get result: " + e.getMessage());
            x.initCause(e);
            // a failed POST yields null rather than an error
            return result;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                }
            }
            if (entity != null) {
                entity.consumeContent();
            }
        }
        return result;
    }

    /**
     * Passes false so the POST branch of the raw-body runner is taken.
     */
    public static void executePostRequestAsync(String baseUrl, String content, String contentType,
                                               AsyncTask callback){

        executeRequestAsync(baseUrl, content, contentType, callback, false);

    }

    /**
     * Same threading and error routing as the form-param overload. A failed POST reaches onResult
     * as null, which JsonTask reports as NOT_RESPOND_ERROR through the NullPointerException in
     * JsonEntity.
     */
    public static void executeRequestAsync(final String baseUrl, final String content, final String contentType,
                                           final AsyncTask callback, final boolean isGETMethod){

        if(getExecutorService().isShutdown() || getExecutorService().isTerminated())
            return;

        getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                byte[] result = null;
                try{
                    if(!isGETMethod){
                        result = executePostRequest(getClient(), baseUrl, content, contentType);
                    }
                    callback.onResult(result);
                }catch(IOException e){
                    callback.onError(e.getMessage(), e);
                }catch(Throwable e){
                    callback.onError("callback failed", e);
                }
            }
        });

    }
}

package com.elterix.contacts.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * The class is to provide a HTTP wrapper of DefaultHttpClient. It contains
 * listeners for client request and server response, therefore, the overall 
 * logging appears to be separate out from underlying implementations.
 * 
 *
 */
public class HttpManager {
	
	/**
	 * These timeouts are in seconds and are multiplied by SECOND_IN_MILLIS. For example, 20 gives
	 * 20000 ms for both the connect timeout and the read timeout.
	 */
	private static final int MAX_TIMEOUT_TIME = 20;
	private static final int FAST_TIMEOUT_TIME = 4;
	private static final int MAX_TOTAL_CONN = 20;
	private static final int MAX_CONN_PER_ROUTE = 4;
	private static final int SECOND_IN_MILLIS = 1000;
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	private static final String REQUEST_LOG_PREFIX = "HttpRequest(";
	private static final String RESPONSE_LOG_PREFIX = "HttpResponse(";
	private static final String REQUEST_ID_ATTRIBUTE = "elterixId";
	
	/**
	 * These param objects are shared. A pooled createClient writes its connection limits into
	 * whichever params object it is given, including these static ones.
	 */
	public static final HttpParams sParams = getHttpParams(MAX_TIMEOUT_TIME);
	public static final HttpParams sFastParams = getHttpParams(FAST_TIMEOUT_TIME);
	private static final SchemeRegistry sSchemeRegistry = getSchemeRegistry();
	
	// Defining how many times retry http request.
	private static final int TOTAL_RETRY = 3;
	
	private DefaultHttpClient mHttpClient;
	private IdleConnectionMonitorThread mMonitorThread;
	
	/**
	 * Create HTTP request parameters.
	 * @param timeOutTime timeout in seconds
	 */
	private static HttpParams getHttpParams(int timeOutTime) {
        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        
        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, timeOutTime * SECOND_IN_MILLIS);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, timeOutTime * SECOND_IN_MILLIS);

        // The socket buffer size is in bytes.
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        HttpClientParams.setRedirecting(params, true);
        return params;
    }
	
	private static SchemeRegistry getSchemeRegistry() {
	    final SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(
	            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));   
	    schemeRegistry.register(
	            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    return schemeRegistry;
	}
		
	/**
	 * Create a new HttpClient with reasonable defaults (which you can update).
	 * 
	 * @param needPool True, the HttpClient allows connection pool. False, no connection pool.
     * @param params the HTTP parameters to initialize the HTTP client with.
     */
    private DefaultHttpClient createClient(boolean needPool, final HttpParams params) {    	
    	DefaultHttpClient client;
    	// A pooled client allows at most 4 connections per route and 20 in total. The monitor
    	// thread started here is kept so that shutdown stops it.
    	if (needPool) {
    		// Make the control of the pool, create the ThreadSafe connection manager ourselves.
	 	    ConnPerRoute connPerRoute = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
	        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
	        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONN);
	        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, sSchemeRegistry);
	    	client = new DefaultHttpClient(connManager, params);
	    	// Periodically close expired and idle connections in the pool.
	    	mMonitorThread = new IdleConnectionMonitorThread(connManager);
	    	mMonitorThread.start();
    	} else {
    		client = new DefaultHttpClient(params);
    	}
    	// Set the retry policy.
        HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount includes the first attempt, so one execute allows up to 5
                // attempts. execute(HttpUriRequest) adds up to TOTAL_RETRY rounds on top, so a
                // request can be sent up to 3 × 5 = 15 times.
                if (executionCount >= 5) {
                    // Do not retry if over max retry count,
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // Retry on no http response exception.
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    // Do not retry on SSL handshake exception
                    return false;
                }
                // A request that carries a body is not retried on other IOExceptions, because
                // resending it could repeat its effect. Requests without a body, such as GET and
                // HEAD, are retried.
                HttpRequest request = (HttpRequest) context.getAttribute("http.request");
                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
                if (idempotent) {
                    // Retry for those not enclosing request exception,
                    return true;
                }
                return false;
            }
        };
        client.setHttpRequestRetryHandler(myRetryHandler);
        
		// Request interceptor
		client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
            	// The id is the current time in milliseconds, so two requests in the same
            	// millisecond share an id. It is stored in the context so the response log line
            	// can show the same id.
            	String currentRequestId = Long.toString(System.currentTimeMillis());
            	context.setAttribute(REQUEST_ID_ATTRIBUTE, currentRequestId);

            	// Add header to accept gzip content.
            	if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
            		request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            	}
            	// Retrieved the host and request location.
            	Header hostName = request.getFirstHeader("Host");
            	// The request must carry a Host header, because getFirstHeader returns null when
            	// there is none.
            	String requestLoc = hostName.getValue() + request.getRequestLine().getUri();
            	   	
            	String outputInfo = new StringBuilder()
            		.append(REQUEST_LOG_PREFIX).append(currentRequestId).append(") ")
            		.append(requestLoc).toString();
                Log.i("Elterix", outputInfo);
            }
        });
		// Response interceptor
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                final HttpEntity entity = response.getEntity();
                final Header encoding = (entity != null) ? entity.getContentEncoding() : null;
                if (encoding != null) {
                	 for (HeaderElement element : encoding.getElements()) {
                         if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                             // The entity is wrapped only when gzip is listed among the content
                             // encodings. The loop stops at the first match so the entity is not
                             // wrapped twice.
                             response.setEntity(new InflatingEntity(response.getEntity()));
                             break;
                         }
                     }
                }
            	
                String outputInfo = new StringBuilder()
        		.append(RESPONSE_LOG_PREFIX).append(context.getAttribute(REQUEST_ID_ATTRIBUTE)).append(") ")
        		.append(response.getStatusLine().toString()).toString();
                              
                Log.i("Elterix", outputInfo);
            }
        });
        return client;
    }
	
	/**
     * Create a new HttpManager, optionally with a thread safe connection pool. 
     * 
     * @param needPool True, the HttpClient allows connection pool. False, no connection pool.
     * @param params the HTTP parameters to initialize the HTTP client with.
     */
    public HttpManager(boolean needPool, HttpParams params) {
    	mHttpClient = createClient(needPool, params);
    }
    
	public HttpResponse execute(HttpHead head) throws IOException {
		return mHttpClient.execute(head);
	}
	
	/**
	 * Local wrapper for HttpClient.execute
	 *
	 * This method retries the request up to TOTAL_RETRY times on IOExceptions, and
	 * warms up the DNS table if the first try causes an UnknownHostException.
	 * Returns null if every try failed with an UnknownHostException.
	 */
	public HttpResponse execute(final HttpUriRequest request) throws IOException {
		// The loop ends on the first non-null response or after TOTAL_RETRY tries. If every try
		// throws UnknownHostException, the method returns null instead of throwing.
		HttpResponse response = null;
		int retryCount = 0;
		while (retryCount < TOTAL_RETRY && response == null) {
			retryCount++;
			try {
				// SSLPeerUnverifiedException and UnknownHostException are both IOExceptions, so
				// their catches must come before the general one. Other IOExceptions are logged
				// and retried, then rethrown on the third try.
				response = mHttpClient.execute(request);
			} catch (SSLPeerUnverifiedException se) {
				// Warm up the DNS table when certificate verification failed.
				warmupDNSTable(request);
				// Throw out the exception since no point retrying.
				throw se;
			} catch (UnknownHostException uh) {
				if (retryCount == 1) {
					// The DNS warmup runs only after the first failed lookup.
					warmupDNSTable(request);
				}
			} catch (IOException io) {
				if (retryCount >= TOTAL_RETRY) {
					throw io;
				} else {
					Log.e("Elterix", "Request fail, retry count: " + retryCount);
				}
			}
		}
		return response;
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler<?> responseHandler) throws ClientProtocolException,
			IOException {
		return mHttpClient.execute(request, responseHandler);
	}

	public Object execute(HttpUriRequest request,
			ResponseHandler<?> responseHandler, HttpContext context)
			throws ClientProtocolException, IOException {
		return mHttpClient.execute(request, responseHandler, context);
	}

	public HttpResponse execute(HttpHost target, HttpGet req)
			throws IOException {
		return mHttpClient.execute(target, req);
	}

	public HttpResponse execute(HttpHost target, HttpPost req)
			throws IOException {
		return mHttpClient.execute(target, req);
	}

	public HttpResponse execute(HttpGet req) throws IOException {
		return mHttpClient.execute(req);
	}   
	
	
    /**
     * If the caller chose to enable the thread safe connection pool,
     * the shutdown method need to be called by the owner to release
     * the connections when the HttpManager is no longer used. 
     */ 
    public void shutdown() {
        // This closes every connection of the client and stops a pooled client's monitor
        // thread. Any later execute on this manager will fail.
        if (mMonitorThread != null) {
            mMonitorThread.shutdown();
        }
        mHttpClient.getConnectionManager().shutdown();
    }
	
	private void warmupDNSTable(final HttpUriRequest request) {
		try {
			String hostName = request.getURI().getHost();
			// The host is resolved only to log its address, and the result is not kept. The host
			// comes from the request's URI, since the Host header is added to a copy of the request.
			InetAddress inetAddress = InetAddress.getByName(hostName);
			Log.e("Elterix", "DNSTable warmup HostName: " + hostName + " ip address: " + inetAddress.getHostAddress());
		} catch (UnknownHostException e) {
			Log.e("Elterix", "HostName to IP request failed");
		}
	}
	
	/**
	 * Entity wrapper class to handling the decompression of GZip compressed response  
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
	    public InflatingEntity(HttpEntity wrapped) {
	        super(wrapped);
	    }

	    @Override
	    public InputStream getContent() throws IOException {
	        // Each call wraps a fresh GZIPInputStream around the wrapped entity's content.
	        return new GZIPInputStream(wrappedEntity.getContent());
	    }

	    @Override
	    public long getContentLength() {
	        // Returns -1, meaning unknown, because the inflated size cannot be learned from the
	        // compressed length.
	        return -1;
	    }
	}
	
	// The monitor class is to remove the stale persistent connections that exist in the pools.
	// The potential problem is that the connection when server closes the socket, because of 
	// inactivity, the connection pool does not catch that. This causes that socket is getting 
	// reused by client in the future but discovered the connection is closed/broken. This idle 
	// connection monitor will check the status of the connections on a regular interval we 
	// configure, if found to be closed, will be removed from the pool.
	public static class IdleConnectionMonitorThread extends Thread {

	    private final ClientConnectionManager connMgr;
	    private volatile boolean shutdown;

	    public IdleConnectionMonitorThread(ClientConnectionManager connMgr) {
	        super();
	        this.connMgr = connMgr;
	    }

	    @Override
	    public void run() {
	        try {
	            // The flag is volatile so a shutdown() from another thread is seen here. Each
	            // cycle waits up to 5 s, then closes expired connections and those idle for more
	            // than 30 s.
	            while (!shutdown) {
	                synchronized (this) {
	                    wait(5000);
	                    // Close expired connections
	                    connMgr.closeExpiredConnections();
	                    // Close connections
	                    // that have been idle longer than 30 sec
	                    connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
	                }
	            }
	        } catch (InterruptedException ex) {
	            // terminate
	        }
	    }

	    public void shutdown() {
	        // The flag is set before notifyAll. The woken thread then does one more cleanup pass,
	        // sees the flag and exits.
	        shutdown = true;
	        synchronized (this) {
	            notifyAll();
	        }
	    }

	}
}

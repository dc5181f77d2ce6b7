/*
 * Wraps one Volley RequestQueue for fire-and-forget GET requests. createRequest builds a
 * StringRequest whose response and error callbacks do nothing. addRequest turns off caching for
 * that request and queues it. A finished-listener empties the queue's whole cache after every
 * request. getInstance builds the single instance from the application context on the first call.
 */
package app.log;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

@SuppressWarnings({"ConstantConditions", "CanBeFinal"})
public class VolleyQueue {
    private static VolleyQueue instance;
    private RequestQueue queue;
    private static Context appContext;

    private VolleyQueue(Context context) {
        appContext = context;
        queue = Volley.newRequestQueue(context.getApplicationContext());
        // Runs when any request finishes, whether it succeeded or failed, and clears the entire
        // cache rather than one entry.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                queue.getCache().clear();
            }
        });
    }

    // Only builds the request; nothing is sent until it is passed to addRequest.
    public static StringRequest createRequest(String requestUrl) {
        StringRequest request = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        return request;
    }

    // The context argument is used only on the first call; later calls return the existing
    // instance unchanged.
    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Add a new request to the request queue
     *
     * @param request request object
     */
    public void addRequest(Request request) {
        request.setShouldCache(false);
        queue.add(request);
    }
}

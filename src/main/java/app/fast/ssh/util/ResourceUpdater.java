/*
 * Fetches one JSON object over HTTP with Volley and reports the outcome to a listener the caller
 * supplies. The constructor builds one request queue per instance. Each requestUpdate enqueues a
 * GET whose result reaches exactly one of the two listener methods. Nothing is parsed or stored
 * here.
 */
package app.fast.ssh.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class ResourceUpdater {
    private static final String UPDATE_URL = "https://www.resources.example/resources/main.txt";
    private final Context context;
    private RequestQueue mRequestQueue;

    public ResourceUpdater(Context context) {
        this.context = context;
        this.mRequestQueue = Volley.newRequestQueue(context);
    }

    public void requestUpdate(final UpdateListener updateListener) {
        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, UPDATE_URL,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers this callback on the main thread by default.
                updateListener.onResponseReceived(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error details are dropped, so the listener learns only that the fetch failed,
                // including when the body is not valid JSON.
                updateListener.onErrorOccurred();
            }
        });
        mRequestQueue.add(mJsonObjectRequest);
    }

    public interface UpdateListener {
        void onResponseReceived(JSONObject response);
        void onErrorOccurred();
    }
}

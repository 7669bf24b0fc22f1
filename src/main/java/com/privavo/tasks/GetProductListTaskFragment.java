/*
 * Headless retained fragment that fetches the product list in the background. It hands the JSON
 * response to the hosting activity together with the request key from its arguments. onCreate
 * starts the task once. onAttach and onDetach repoint or clear the task's listener, so a result
 * that arrives after the activity is recreated reaches the new activity, and one that arrives
 * while detached is dropped.
 */
package com.privavo.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.privavo.managers.APIManager;
import com.privavo.utils.LogUtil;

import org.json.JSONObject;

/**
 * Fetches list of products from the server
 */
public class GetProductListTaskFragment extends Fragment {

    public final static String TAG = "GetProductListTaskFragment";

    GetProductListListener listener;
    private Context context;
    private GetProductListTask task;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (GetProductListListener)activity;
        context = activity.getApplicationContext();
        // A retained task reports to the activity that holds the fragment now.
        if (task != null) task.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle data = getArguments();
        if (data != null) {
            String requestKey = data.getString("request_key");
            task = new GetProductListTask(context, listener, requestKey);
            // execute() queues the task on AsyncTask's default serial executor, behind any other
            // task started the same way.
            task.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (task != null) task.listener = null;
    }

    public interface GetProductListListener {
        void onGetProductList (JSONObject response, String requestKey);
    }

    /**
     * An inner non-static class, so it also holds a reference to this fragment, which retention
     * keeps alive anyway.
     */
    private class GetProductListTask extends BaseTask<Void, Void, JSONObject> {

        private GetProductListListener listener;

        private GetProductListTask(Context context, GetProductListListener listener, String requestKey) {
            super(context, requestKey);
            this.listener = listener;
        }

        @Override
        protected JSONObject doTask(Void... params) {
            JSONObject response = null;
            if (context != null) {
                try {
                    response = APIManager.getInstance(context).getProductList(getHeaders());
                } catch (Exception ex) {
                    LogUtil.printStackTrace(ex);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (listener != null) listener.onGetProductList(response, requestKey);
        }
    }
}

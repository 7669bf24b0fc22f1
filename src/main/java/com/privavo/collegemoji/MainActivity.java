/*
 * Shows the sticker packs in a list under a header and reacts to the results of headless task
 * fragments. On first creation a list task fragment is added, and its reply comes back through
 * onGetProductList, where showProducts fills productIds and the adapter side by side. The reply's
 * text is saved with the instance state, so a recreated screen rebuilds the list from it without a
 * new request. A pack tap adds a detail fragment tagged by its id, and its result becomes a toast.
 * The header syncs cookies and pushes the web page fragment onto the back stack, and a logout pops
 * it.
 */
package com.privavo.collegemoji;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.privavo.BaseApp;
import com.privavo.collegemoji.fragments.WebViewFragment;
import com.privavo.models.Sticker;
import com.privavo.tasks.GetProductDetailTaskFragment;
import com.privavo.tasks.GetProductDetailTaskFragment.GetProductDetailTask;
import com.privavo.tasks.GetProductListTaskFragment;
import com.privavo.utils.JSONUtil;
import com.privavo.utils.PreferenceUtil;
import com.privavo.views.CustomListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the sticker packs; a tap on one downloads it, the header button opens the web page.
 */
public class MainActivity extends FragmentActivity implements
        GetProductListTaskFragment.GetProductListListener,
        GetProductDetailTaskFragment.GetProductDetailListener,
        WebViewFragment.WebViewFragmentListener {

    /**
     * Serves as both the key in the saved Bundle and the name of the reply's array field.
     */
    private static final String PRODUCTS = "products";

    /**
     * Index i here is the id of adapter item i, because showProducts always adds to both lists
     * together.
     */
    private final List<String> productIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Stays null until a list has arrived, so nothing is saved before that.
     */
    private String products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Declared final because the item listener uses it to subtract the header count.
        final CustomListView list = findViewById(R.id.list);
        View header = getLayoutInflater().inflate(R.layout.list_header, list, false);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView();
            }
        });
        // With isSelectable false the header is not a list item, so a tap on it reaches only its
        // own click listener.
        list.addHeaderView(header, null, false);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header, so with one header the first pack is at position
                // 1, and 1 - 1 = 0 indexes productIds.
                String productId = productIds.get(position - list.getHeaderViewsCount());
                // The product id is both the fragment tag and the request key, so each pack gets
                // its own download fragment.
                addTask(new GetProductDetailTaskFragment(), productId, productId);
            }
        });

        // On a recreation the fragment manager restores the task fragments already added, so none
        // are added again. If the list had already arrived, its saved text is parsed instead.
        if (savedInstanceState == null) {
            // The list task has no product id, and its request key is its TAG.
            addTask(new GetProductListTaskFragment(), GetProductListTaskFragment.TAG, null);
        } else if (savedInstanceState.getString(PRODUCTS) != null) {
            showProducts(savedInstanceState.getString(PRODUCTS));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (products != null) outState.putString(PRODUCTS, products);
    }

    /**
     * The task fragments start their work from their "product_id" and "request_key" arguments.
     */
    private void addTask(Fragment fragment, String tag, String productId) {
        Bundle args = new Bundle();
        args.putString("product_id", productId);
        args.putString("request_key", tag);
        fragment.setArguments(args);
        // The fragment is added with a tag but no container, so it has no view and only does work.
        getSupportFragmentManager().beginTransaction().add(fragment, tag).commit();
    }

    private void openWebView() {
        // This runs before the page loads, so the WebView sends the cookies the network calls have
        // stored.
        BaseApp.getApp().apiManager.getNetworkManager().syncWebCookies();

        Bundle args = new Bundle();
        args.putString("url", getString(R.string.app_base_url));
        args.putString("title", getString(R.string.app_name));
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        // Putting the fragment on the back stack lets Back or popBackStack remove it again.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Takes the server's {"products":[{"productId","name"}]} as an object or as its text.
     */
    private void showProducts(Object response) {
        // Keeps the text form so that onSaveInstanceState can store it. A JSONObject's toString
        // gives its JSON text.
        products = response.toString();
        JSONArray array = JSONUtil.optJSONArray(response, PRODUCTS);
        // A missing array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            // For i = 1 the paths are "[1]->productId" and "[1]->name".
            productIds.add(JSONUtil.optString(array, "[" + i + "]->productId"));
            adapter.add(JSONUtil.optString(array, "[" + i + "]->name"));
        }
    }

    @Override
    public void onGetProductList(JSONObject response, String requestKey) {
        // A null reply is a failed request, so the list stays empty.
        if (response == null) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
            return;
        }
        showProducts(response);

        // Once per app version the stickers of every pack are put in the search index
        if (!PreferenceUtil.getInitialIndexesCompleted(this) && !GetProductDetailTask.isInitalRunning) {
            // The task is given a copy of the ids. The isInitalRunning check keeps a second screen
            // from starting another run while one is active.
            new GetProductDetailTask(getApplicationContext(), this, new ArrayList<>(productIds), true, requestKey)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onGetProductDetail(JSONArray response, List<Sticker> stickerFileList, Map<String, File> otherFileMap, String requestKey) {
        // For a pack of three stickers the success toast reads "3 stickers downloaded".
        if (response == null) {
            Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.stickers_downloaded, stickerFileList.size()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWebViewLoggedOut() {
        // Removes the web page fragment that openWebView put on the back stack.
        getSupportFragmentManager().popBackStack();
    }
}

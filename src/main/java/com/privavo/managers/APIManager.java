/*
 * Process-wide holder of the network manager and a shared Jackson ObjectMapper, plus two requests
 * that POST JSON to paths under a base URL read from the app's string resources. getInstance
 * builds the single instance on first use with the given context, and NetworkManager is obtained
 * from that same context. Both request methods pass a success type and a failure type to
 * NetworkManager.postCallWithJSON and cast whatever it returns to the success type.
 */
package com.privavo.managers;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.privavo.collegemoji.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIManager {

    /**
     * Created once by getInstance; the context from that first call is kept, and context arguments
     * on later calls are ignored.
     */
    private static APIManager apiManager;

    private Context context;
    private NetworkManager networkManager;
    private ObjectMapper objectMapper;

    // ---------------------------------------------------------------------------------------------------------------------------
    // Private Constructor
    private APIManager(Context context) {
        this.context = context;
        networkManager = NetworkManager.getInstance(context);

        // Setting up object mapper
        objectMapper = new ObjectMapper();

        // Enum values the mapper does not recognise become null instead of failing
        // deserialization, and JsonOrgModule lets it read and write org.json JSONObject and
        // JSONArray values.
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        objectMapper.registerModule(new JsonOrgModule());

        // Dates are parsed and written with a fixed pattern of year-month-day and 24-hour time in
        // the US locale, independent of the device locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        objectMapper.setDateFormat(df);
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Static instance method
    public static APIManager getInstance(Context context) {
        if(apiManager == null)
            apiManager = new APIManager(context);

        return apiManager;
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Public instance method
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Private method
    private String getAppBaseUrl() {
        // Every request path is appended to this resource value, so it must not end with a slash
        // for the paths below to join cleanly.
        return context.getString(R.string.app_base_url);
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Public method
    public JSONObject getProductList(Map<String, String> headersMap) throws Exception {
        // The request body is always an empty JSON object; the response is cast to JSONObject,
        // matching the success type passed to the network call.
        JSONObject content = new JSONObject();

        TypeReference type = new TypeReference<JSONObject>() {
        };

        TypeReference failType = new TypeReference<JSONObject>() {
        };

        return (JSONObject) networkManager.postCallWithJSON(getAppBaseUrl() + "/production/app", type, failType, content, headersMap);
    }

    public JSONArray getProductDetail(List<String> productIds, Map<String, String> headersMap) throws Exception {
        JSONObject content = new JSONObject();

        // With null ids the body stays an empty object; otherwise the ids go in order into a
        // "productId" array, so ["a","b"] gives {"productId":["a","b"]}, and an empty list still
        // sends an empty array.
        if (productIds != null) {
            JSONArray itemArray = new JSONArray();

            for (String titleId : productIds) {
                itemArray.put(titleId);
            }

            content.put("productId", itemArray);
        }

        TypeReference type = new TypeReference<JSONArray>() {
        };

        // Success is expected as a JSON array and failure as a JSON object; the returned value is
        // cast to JSONArray.
        TypeReference failType = new TypeReference<JSONObject>() {
        };

        return (JSONArray) networkManager.postCallWithJSON(getAppBaseUrl() + "/production/verify-droid", type, failType, content, headersMap);
    }

}

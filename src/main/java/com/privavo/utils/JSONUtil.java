/*
 * Reads text from app assets, files or streams, parses it into org.json objects and arrays, and
 * reads values out of parsed JSON by a path string. The loaders chain together: the asset and file
 * readers pass an opened stream to loadDataFromStream, and the JSON loaders parse whatever string
 * comes back. The typed opt* readers all go through opt, which walks the path. Each then keeps the
 * result only if it has the exact expected type, and otherwise returns a default. No method
 * throws: every failure becomes null or the default.
 */
package com.privavo.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * Any failure to open, read or parse the asset is caught and null is returned. The stack trace
     * is printed only when LogUtil allows logging.
     */
    public static JSONArray loadJSONArrayFromAsset(Context context, String name) {
        JSONArray array = null;
        try {
            array = new JSONArray(loadDataFromAsset(context, name));
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return array;
    }

    public static JSONObject loadJSONObjectFromAsset(Context context, String name) {
        JSONObject object = null;
        try {
            object = new JSONObject(loadDataFromAsset(context, name));
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return object;
    }

    /**
     * Opens the named file under the APK's assets and decodes it through loadDataFromStream.
     * Errors always print their trace and give null.
     */
    public static String loadDataFromAsset(Context context, String name) {
        String string = null;
        try {
            string = loadDataFromStream(context, context.getAssets().open(name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public static String loadDataFromFile(Context context, File file) {
        String string = null;
        try {
            string = loadDataFromStream(context, new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public static JSONObject loadJSONObjectFromFile(Context context, File file) {
        JSONObject object = null;
        try {
            object = new JSONObject(loadDataFromFile(context, file));
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return object;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, then decodes the bytes as
     * UTF-8. The stream is closed inside the try and again in finally through IOUtil, so it is
     * released on both the success and the failure path.
     */
    public static String loadDataFromStream(Context context, InputStream is) {
        try {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeSilently(is);
        }
        return null;
    }

    /**
     * Walks sourceObject one segment at a time, splitting path on "->". A segment like "[2]"
     * indexes a JSONArray; any other segment is an object key. A current value that is a String is
     * parsed as JSON first, so JSON stored as text can be walked through. A current value of any
     * other type is left as is for that segment. Example: "data->items->[0]->name" takes
     * get("data"), then get("items"), then element 0, then get("name"). A missing key, a bad
     * index, a non-numeric bracket or a null path makes the whole result null.
     */
    public static Object opt(Object sourceObject, String path) {
        Object resultObject = null;
        try {
            resultObject = sourceObject;
            String[] paths = path.split("->");
            for (int i = 0; i < paths.length; i++) {
                String pathName = paths[i];
                if (pathName != null) {
                    if (pathName.startsWith("[") && pathName.endsWith("]")) {
                        int index = Integer.parseInt(pathName.substring(1, pathName.length() - 1));
                        if (resultObject instanceof JSONArray) {
                            resultObject = ((JSONArray) resultObject).get(index);
                        } else if (resultObject instanceof String) {
                            resultObject = new JSONArray((String) resultObject).get(index);
                        }
                    } else {
                        if (resultObject instanceof JSONObject) {
                            resultObject = ((JSONObject) resultObject).get(pathName);
                        } else if (resultObject instanceof String) {
                            resultObject = new JSONObject((String) resultObject).get(pathName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            resultObject = null;
        }
        return resultObject;
    }

    public static JSONObject optJSONObject(Object sourceObject, String path) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof JSONObject) {
            return (JSONObject) resultObject;
        }
        return null;
    }

    public static JSONArray optJSONArray(Object sourceObject, String path) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof JSONArray) {
            return (JSONArray) resultObject;
        }
        return null;
    }

    public static String optString(Object sourceObject, String path) {
        return optString(sourceObject, path, null);
    }

    /**
     * Objects and arrays come back as their JSON text. Numbers, booleans and JSONObject.NULL are
     * not String instances, so they give defaultValue.
     */
    public static String optString(Object sourceObject, String path, String defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof String) {
            return (String) resultObject;
        } else if (resultObject instanceof JSONObject || resultObject instanceof JSONArray) {
            return resultObject.toString();
        }
        return defaultValue;
    }

    public static int optInt(Object sourceObject, String path) {
        return optInt(sourceObject, path, 0);
    }

    /**
     * Matches only a boxed Integer: a value held as Long, Double or a numeric string returns
     * defaultValue with no conversion. The optLong, optFloat, optDouble and optBoolean readers
     * below apply the same exact-type rule.
     */
    public static int optInt(Object sourceObject, String path, int defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof Integer) {
            return (Integer) resultObject;
        }
        return defaultValue;
    }

    public static long optLong(Object sourceObject, String path) {
        return optLong(sourceObject, path, 0L);
    }

    public static long optLong(Object sourceObject, String path, long defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof Long) {
            return (Long) resultObject;
        }
        return defaultValue;
    }

    public static float optFloat(Object sourceObject, String path) {
        return optFloat(sourceObject, path, 0.0f);
    }

    public static float optFloat(Object sourceObject, String path, float defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof Float) {
            return (Float) resultObject;
        }
        return defaultValue;
    }

    public static double optDouble(Object sourceObject, String path) {
        return optDouble(sourceObject, path, 0.0);
    }

    public static double optDouble(Object sourceObject, String path, double defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof Double) {
            return (Double) resultObject;
        }
        return defaultValue;
    }

    public static boolean optBoolean(Object sourceObject, String path) {
        return optBoolean(sourceObject, path, false);
    }

    public static boolean optBoolean(Object sourceObject, String path, boolean defaultValue) {
        Object resultObject = opt(sourceObject, path);
        if (resultObject instanceof Boolean) {
            return (Boolean) resultObject;
        }
        return defaultValue;
    }
}

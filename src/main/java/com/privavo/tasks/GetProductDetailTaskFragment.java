/*
 * Headless retained fragment that runs a background task to fetch product details, download each
 * product's zip of stickers, unpack it, index the stickers with Firebase App Indexing, and then
 * hand the results to the hosting activity. onCreate reads the product id and request key from the
 * arguments and starts the task on the thread pool. onAttach and onDetach keep the task's listener
 * pointed at the current activity. Within the task, doTask calls downloadFile, unzip, indexSticker
 * and setStickers for each product in turn. Image files are collected into stickerFileList and
 * other files into otherFileMap, and onPostExecute passes both to the listener.
 */
package com.privavo.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.privavo.managers.APIManager;
import com.privavo.models.Sticker;
import com.privavo.utils.IOUtil;
import com.privavo.utils.JSONUtil;
import com.privavo.utils.LogUtil;
import com.privavo.utils.PreferenceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches product details from the server and downloads their sticker files
 */
public class GetProductDetailTaskFragment extends Fragment {

    public final static String TAG = "GetProductDetailTaskFragment";

    /**
     * The hosting activity cast to the callback interface; null while the fragment is detached.
     */
    GetProductDetailListener listener;
    private Context context;
    private GetProductDetailTask task;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // GetProductDetailListener.
        listener = (GetProductDetailListener)activity;
        // The application context is kept instead of the activity, so the task does not hold a
        // destroyed activity.
        context = activity.getApplicationContext();
        // A retained task reports to the activity that holds the fragment now.
        if (task != null) task.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not recreated with its activity, so onCreate runs once and the
        // download is started only once.
        setRetainInstance(true);
        // Without arguments no task is created and the fragment stays idle.
        Bundle data = getArguments();
        if (data != null) {
            String productId = data.getString("product_id");
            String requestKey = data.getString("request_key");
            List<String> productIds = new ArrayList<>();
            productIds.add(productId);
            // onAttach has already run, so context and listener are set here. Passing false means
            // this single-product run neither clears existing indexes nor touches the
            // initial-index flags.
            task = new GetProductDetailTask(context, listener, productIds, false, requestKey);
            // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
            // on the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The task's listener is cleared too, so it neither calls nor keeps the old activity.
        listener = null;
        if (task != null) task.listener = null;
    }

    /**
     * Called on the main thread with the server response, which may be null, and the files
     * gathered from every product in the run. requestKey lets the caller match the reply to its
     * request.
     */
    public interface GetProductDetailListener {
        void onGetProductDetail (JSONArray response, List<Sticker> stickerFileList, Map<String, File> otherFileMap, String requestKey);
    }

    /**
     * A static nested class, so it holds no reference to the fragment, only the context and
     * listener it is given.
     */
    public static class GetProductDetailTask extends BaseTask<Void, Integer, JSONArray> {

        private GetProductDetailListener listener;
        private List<String> productIds;
        /**
         * These collections accumulate across all products in one run. They are filled on the
         * background thread and read in onPostExecute after doTask has returned.
         */
        private List<Sticker> stickerFileList = new ArrayList<>();
        private Map<String, File> otherFileMap = new HashMap<>();
        /**
         * When true, the run is the initial full indexing: it clears all existing indexes first,
         * sets isInitalRunning while it runs, and records completion in preferences.
         */
        private boolean markInitalCompleted;

        /**
         * Shared by every instance. It is true from onPreExecute to onPostExecute of a run that
         * has markInitalCompleted set, and both of those callbacks run on the main thread.
         */
        public static boolean isInitalRunning;

        public GetProductDetailTask(Context context, GetProductDetailListener listener, List<String> productIds, boolean markInitalCompleted, String requestKey) {
            super(context, requestKey);
            this.listener = listener;
            this.productIds = productIds;
            this.markInitalCompleted = markInitalCompleted;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (markInitalCompleted) {
                isInitalRunning = true;
            }
        }

        @Override
        protected JSONArray doTask(Void... params) {
            JSONArray response = null;

            if (markInitalCompleted) {
                try {
                    // Existing indexes are wiped before re-indexing so stickers from earlier runs
                    // do not linger. A failure here is only logged, and the run goes on.
                    FirebaseAppIndex.getInstance().removeAll();
                    LogUtil.logD(TAG, "Removed all indexes");
                } catch (Exception ex) {
                    LogUtil.printStackTrace(ex);
                }
            }

            // A null context or a null or empty id list skips the request entirely. With
            // markInitalCompleted, the completion flag is still set below.
            if (context != null && productIds != null && productIds.size() > 0) {
                try {
                    response =  APIManager.getInstance(context).getProductDetail(productIds, getHeaders());
                    if (response != null) {
                        for (int i = 0; i < response.length(); i++) {
                            // Response entries are matched to productIds by position, so entry i
                            // is taken to belong to the i-th requested id.
                            String productId = productIds.get(i);

                            // The path string selects element i, for example "[0]" for the first
                            // product, and that element is the zip's download URL.
                            String downloadUrl = JSONUtil.optString(response, "[" + i + "]");

                            File downloadTempFile = downloadFile(downloadUrl, productId);
                            if (downloadTempFile != null && downloadTempFile.exists()) {
                                // The extraction folder sits beside the zip and is named after it
                                // without its extension; a temp file p1.zip unpacks into a sibling
                                // folder p1.
                                String folderPath =
                                        downloadTempFile.getParentFile().getAbsolutePath() + "/" +
                                        removeExtension(downloadTempFile.getName());
                                File destDir = new File(folderPath);
                                boolean unzipped = unzip(downloadTempFile, destDir);
                                if (unzipped) {
                                    // The zip is deleted only after a successful unzip; otherwise
                                    // it stays where it is.
                                    downloadTempFile.delete();
                                    if (destDir.exists() && destDir.isDirectory()) {
                                        // Only the folder's direct children are scanned. A
                                        // subfolder lands in otherFileMap as a single File, and
                                        // its contents are not collected.
                                        File[] files = destDir.listFiles();

                                        File configJson = new File(destDir, "config.json");
                                        // The config supplies names, descriptions and keywords for
                                        // indexing. If it is null, indexSticker skips every entry,
                                        // but the stickers are still collected.
                                        JSONObject gbConfigObject = JSONUtil.loadJSONObjectFromFile(context, configJson);

                                        if (files != null) {
                                            List<Indexable> indexableList = new ArrayList<>();
                                            File packFile = null;
                                            for (File file : files) {
                                                // Matching is by extension and is case-sensitive, so
                                                // a name ending in ".PNG" goes to otherFileMap.
                                                if (file.getName().endsWith(".jpg") ||
                                                        file.getName().endsWith(".png") ||
                                                        file.getName().endsWith(".gif")) {
                                                    stickerFileList.add(new Sticker(file, file.getName().endsWith(".gif")));
                                                    indexSticker(productId, gbConfigObject, file, removeExtension(file.getName()), indexableList, false);
                                                    // The first image in listFiles order becomes the
                                                    // image shown for the pack entry.
                                                    if (packFile == null) {
                                                        packFile = file;
                                                    }
                                                } else {
                                                    // Keyed by file name, so config.json itself ends up
                                                    // here too.
                                                    otherFileMap.put(file.getName(), file);
                                                }
                                            }

                                            if (packFile != null) {
                                                // The pack is indexed last so that its hasSticker
                                                // array holds every sticker indexed for this product
                                                // just above.
                                                indexSticker(productId, gbConfigObject, packFile, removeExtension(packFile.getName()), indexableList, true);
                                            }

                                            // Each product's stickers and pack go to the index in
                                            // a single update call.
                                            setStickers(indexableList);
                                        }

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception stops the remaining products. Files collected before it are
                    // still passed to the listener.
                    LogUtil.printStackTrace(ex);
                    // A failed run is not marked completed, so the next start indexes again.
                    return response;
                }
            }

            if (markInitalCompleted) {
                PreferenceUtil.setInitialIndexesCompleted(context, true);
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            if (markInitalCompleted) {
                // Cleared before the callback, so the listener sees the initial run as finished.
                isInitalRunning = false;
            }

            // While the fragment is detached the listener is null and the results are dropped.
            if (listener != null) listener.onGetProductDetail(response, stickerFileList, otherFileMap, requestKey);
        }

        /**
         * Streams the URL into a temp zip named after the product. It returns null on a non-200
         * status, on cancellation or on any exception.
         */
        private File downloadFile(String surl, String productId) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            File file = null;
            try {
                URL url = new URL(surl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                // The value is -1 when the server sends no length, and then no progress is
                // published.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                file = IOUtil.createTempFile(context, productId + ".zip");
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per chunk of up to 4096 bytes.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;

                    if (fileLength > 0) { // only if total length is known
                        // Multiplying before dividing keeps the percentage exact. For example,
                        // 2048 of 8192 bytes gives 2048*100/8192 = 25. total is a long, so the
                        // product cannot overflow for large files.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                file = null;
                LogUtil.printStackTrace(e);
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            return file;
        }

        /**
         * Extracts each entry under destdir and creates folders as needed. It returns false on any
         * exception or when a folder cannot be made, leaving already written files in place.
         */
        private boolean unzip(File zipfile, File destdir) {
            ZipInputStream zis = null;
            InputStream is = null;
            try {
                is = new FileInputStream(zipfile);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                byte[] buffer = new byte[4096];
                // The trailing separator keeps prefix matching exact. With destdir /a/p1, the
                // entry "../p1x/f" resolves to /a/p1x/f, which does not start with /a/p1/ and is
                // skipped.
                String destPath = destdir.getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(destdir, ze.getName());
                    // skip entries that would land outside the target directory
                    if (!file.getCanonicalPath().startsWith(destPath)) {
                        LogUtil.logD(TAG, "Skipping entry outside target directory: " + ze.getName());
                        continue;
                    }
                    // A file entry gets its parent folder created here because entries may appear
                    // without a preceding directory entry.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        LogUtil.logD(TAG, "Failed to ensure directory: " + dir.getAbsolutePath());
                        return false;
                    }
                    if (ze.isDirectory())
                        continue;
                    // An existing file with the same path is overwritten.
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so the next getNextEntry continues.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }

                return destdir.exists();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
                return false;
            } finally {
                IOUtil.closeSilently(is);
                IOUtil.closeSilently(zis);
            }
        }

        /**
         * Builds one Indexable and appends it to indexableList. With isPack, the entry is the pack
         * and lists every sticker already in the list. Nothing is added if the config, file or
         * name is null; on an exception the error is logged and the sticker is skipped.
         */
        private void indexSticker(String productId, JSONObject gbConfigObject, File file, String stickerName, List<Indexable> indexableList, boolean isPack) {
            if (gbConfigObject != null && file != null && stickerName != null) {
                try {
                    // The product name is the text after the last dot: "com.x.pack1" gives
                    // "pack1". With no dot, lastIndexOf is -1, so the whole id is used.
                    String productName = productId.substring(productId.lastIndexOf(".") + 1, productId.length());
                    if (productName == null) return;

                    // The image URL is built from the product name and the file name.
                    String image = "http://stickers.example/gboard_stickers/" + productName + "/" + file.getName();

                    // Each field comes from this sticker's config entry, or from the default entry
                    // when it has none.
                    String gbName = getGBValue(gbConfigObject, stickerName, "name");
                    String gbDescription = getGBValue(gbConfigObject, stickerName, "description");
                    // The pack gets a URL of its own, so it does not replace the entry of the
                    // sticker whose image it shows.
                    String imageUri = "collegemoji://stickers/" + productId + (isPack ? "" : "/" + stickerName);
                    String gbKeywords = getGBValue(gbConfigObject, stickerName, "keywords");
                    String[] keywords = new String[0];
                    // Splits on commas without trimming, so "a, b" yields "a" and " b".
                    if (gbKeywords != null) keywords = gbKeywords.split(",");
                    String gbStickerPack = getGBValue(gbConfigObject, stickerName, "sticker_pack");

                    // The pack entry is named after the sticker_pack value instead of a sticker's
                    // name.
                    if (isPack) gbName = gbStickerPack;

                    Indexable.Builder stickerBuilder = new Indexable
                            .Builder("StickerPack")
                            .setName(gbName)
                            .setImage(image)
                            .setUrl(imageUri)
                            .setDescription(gbDescription)
                            .put("keywords", keywords);

                    if (isPack) {
                        stickerBuilder.put("hasSticker", indexableList.toArray(new Indexable[indexableList.size()]));
                    } else {
                        // Each sticker points back to its pack by the pack name only.
                        stickerBuilder.put("isPartOf", new Indexable[] {
                                new Indexable
                                        .Builder("StickerPack")
                                        .setName(gbStickerPack)
                                        .build()});
                    }

                    LogUtil.logD(TAG, "sticker added: " + image);
                    indexableList.add(stickerBuilder.build());
                } catch (Exception ex) {
                    LogUtil.printStackTrace(ex);
                }
            }
        }

        /**
         * The index update is asynchronous. Its listeners only log, so its outcome never changes
         * the task's result.
         */
        private void setStickers (List<Indexable> indexableList) {
            try {
                Task<Void> task = FirebaseAppIndex.getInstance().update(indexableList.toArray(new Indexable[indexableList.size()]));

                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void success) {
                        LogUtil.logD(TAG, "Successfully added stickers");
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception ex) {
                        LogUtil.logE(TAG, "Failed to add stickers");
                        LogUtil.printStackTrace(ex);
                    }
                });
            } catch (Exception ex) {
                LogUtil.printStackTrace(ex);
            }
        }

        /**
         * Looks up the "<sticker>-><key>" path and falls back to "default-><key>". For sticker
         * "smile" and key "name", it tries "smile->name" and then "default->name".
         */
        private String getGBValue(JSONObject jsonObject, String stickerName, String key) {
            return JSONUtil.optString(jsonObject,
                    stickerName + "->" + key,
                    JSONUtil.optString(jsonObject, "default->" + key));
        }

        private String removeExtension(String s) {
            if (s == null) return null;
            // Cuts at the last dot: "smile.png" gives "smile" and "a.b.zip" gives "a.b".
            return s.substring(0, s.lastIndexOf('.'));
        }
    }
}

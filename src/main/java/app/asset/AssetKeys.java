/*
 * Reads the bundled printer.bin asset and writes it, after the loader's key bytes, into a file of
 * that name in the cache directory. Each outcome is reported by one of the five RESULT_ codes
 * through the loader's postResult. load makes its checks in a fixed order: key, then asset, then
 * existing cache file, then the copy. NATIVE is a callback that logs every result it hears.
 */
package app.asset;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import executor.LoadOptions;
import log.Log2;

/**
 * 按系统版本区分的字节数据，以及把内置 asset 写入缓存文件的加载流程
 */
public final class AssetKeys {

    public static final byte[] KEY_API_71 = {7, 1};
    public static final byte[] KEY_API_80 = {8, 0};
    public static final byte[] KEY_API_81 = {8, 1};
    public static final byte[] KEY_API_90 = {9, 0};
    public static final byte[] KEY_API_100 = {10, 0};

    public static final String ASSET = "printer.bin";

    // Results reported through AssetFileLoader.postResult.
    public static final int RESULT_NO_KEY = 0;
    public static final int RESULT_NO_ASSET = 1;
    public static final int RESULT_CACHED = 2;
    public static final int RESULT_WRITTEN = 3;
    public static final int RESULT_FAILED = 4;

    // Logs each result.
    public static final LoadCallback NATIVE = new LoadCallback() {
        @Override
        public void onCompressed() {
            Log2.log(Log.WARN, "asset is compressed", "AssetKeys");
        }

        @Override
        public void onResult(int result, Object value) {
            Log2.log(Log.INFO, "asset load result " + result + ": " + value, "AssetKeys");
        }
    };

    /**
     * Writes the key for this SDK followed by the bundled asset into the cache file, unless it was
     * written before and force is false.
     */
    public static void load(Context context, LoadOptions options, LoadCallback callback, boolean force) {
        AssetFileLoader loader = new AssetFileLoader(context.getAssets(), options, callback, ASSET,
                new File(context.getCacheDir(), ASSET));
        // Checked before the asset is opened, so a null key stops the load without touching any
        // cache file.
        if (loader.key == null) {
            loader.postResult(RESULT_NO_KEY, "no key for this SDK");
            return;
        }
        try (FileInputStream stream = loader.openStream(context.getAssets(), loader.assetPath)) {
            // try-with-resources does not close a null resource, so this early return needs no
            // extra handling.
            if (stream == null) {
                loader.postResult(RESULT_NO_ASSET, loader.assetPath);
                return;
            }
            // Checked after the asset opened, so a missing asset is reported even when an old
            // cache file exists; force true rewrites the file.
            if (loader.cacheFile.exists() && !force) {
                loader.postResult(RESULT_CACHED, loader.cacheFile);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // For a 10000-byte asset the reads give 4096, 4096 and 1808 bytes, then read returns
            // -1 and the loop ends.
            for (int count; (count = stream.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, count);
            }
            loader.buffer = bytes.toByteArray();
            // The file holds the key first and the asset bytes right after it, replacing any
            // earlier content.
            try (FileOutputStream out = new FileOutputStream(loader.cacheFile)) {
                out.write(loader.key);
                out.write(loader.buffer);
            }
            // Reached only when both writes succeed; an IOException jumps to RESULT_FAILED and
            // leaves loaded unset.
            loader.loaded = true;
            loader.postResult(RESULT_WRITTEN, loader.cacheFile);
        } catch (IOException e) {
            loader.postResult(RESULT_FAILED, e.toString());
        }
    }
}

/*
 * Holds what is needed to load one asset: its asset path, a cache file, and a byte array picked
 * from AssetKeys by the device's SDK level when the object is built. openStream opens an asset
 * through an AssetManager file descriptor. When the asset is stored compressed, openStream
 * notifies the callback instead of returning a stream. postResult wraps an index and a result in a
 * kind 0 CallbackTask and hands it to the executor, so the callback's onResult runs on whatever
 * thread that executor uses rather than on the caller's.
 */
package app.asset;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

import executor.LoadOptions;

/**
 * 持有 assets 路径、缓存文件及按系统版本选出的字节数据；
 * 负责打开 assets 文件，并经执行器把结果投递给回调。
 */
public final class AssetFileLoader {

    public final String assetPath;
    public final File cacheFile;
    /**
     * Fixed at construction from the SDK level and null on levels below N or above
     * UPSIDE_DOWN_CAKE, so any reader must allow for null.
     */
    public final byte[] key;
    public final LoadCallback callback;

    /**
     * Set from the LoadOptions passed to the constructor, so that object also serves as the
     * Executor for every postResult call.
     */
    public final Executor executor;
    public boolean loaded = false;

    public AssetEntry[] entries;

    public byte[] buffer;

    public AssetFileLoader(AssetManager am, LoadOptions options, LoadCallback callback, String assetPath, File cacheFile) {
        this.executor = options;
        this.callback = callback;
        this.assetPath = assetPath;
        this.cacheFile = cacheFile;

        // The choice depends only on Build.VERSION.SDK_INT, not on any constructor argument.
        this.key = getKey(Build.VERSION.SDK_INT);
    }

    // 按 SDK 版本选取对应的字节数据，范围外返回 null
    private static byte[] getKey(int version) {
        // The range check from N (24) to UPSIDE_DOWN_CAKE (34) admits only levels that the switch
        // lists. For example, SDK 29 (Q) falls into the P/Q/R group and gets KEY_API_90, while SDK
        // 23 or 35 skips the switch and reaches the null return.
        if (version >= Build.VERSION_CODES.N && version <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            switch (version) {
                case Build.VERSION_CODES.N:
                case Build.VERSION_CODES.N_MR1:
                    return AssetKeys.KEY_API_71;
                case Build.VERSION_CODES.O:
                    return AssetKeys.KEY_API_80;
                case Build.VERSION_CODES.O_MR1:
                    return AssetKeys.KEY_API_81;
                case Build.VERSION_CODES.P :
                case Build.VERSION_CODES.Q :
                case Build.VERSION_CODES.R :
                    return AssetKeys.KEY_API_90;
                case Build.VERSION_CODES.S:
                case Build.VERSION_CODES.S_V2:
                case Build.VERSION_CODES.TIRAMISU:
                case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:
                    return AssetKeys.KEY_API_100;
            }
        }
        return null;
    }

    /**
     * Uses the AssetManager passed in as a parameter. Returns null when the asset cannot be
     * opened, whatever the reason; IOExceptions other than FileNotFoundException propagate to the
     * caller.
     */
    public final FileInputStream openStream(AssetManager am, String path) throws IOException {
        FileInputStream stream = null;
        try {
            stream = am.openFd(path).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // AssetManager.openFd fails with a FileNotFoundException whose message mentions
            // compression when the asset is stored compressed in the package. Only that case
            // reaches the callback; any other message returns null at once.
            if (message == null || !message.contains("compressed")) {
                return null;
            }
            // 资源被压缩、无法按文件描述符打开时通知回调
            callback.onCompressed();
        }

        // Still null after the compressed branch, so callers get null either way and learn the
        // reason only through onCompressed.
        return stream;
    }

    // --- 异步投递 ---------------------------------------------------------

    // 经执行器把结果投递给回调
    public final void postResult(int index, Serializable result) {
        // Kind 0 makes CallbackTask cast its owner to AssetFileLoader and read callback from it,
        // so passing this as the owner is required.
        this.executor.execute(new CallbackTask(index, 0, this, result));
    }

}

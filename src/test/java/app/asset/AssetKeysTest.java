/*
 * Checks asset-key loading under different SDK levels by rewriting Build.VERSION.SDK_INT, and
 * records what the loader reports through one shared callback whose fields the tests then assert.
 * Each test starts from the SDK level captured when the test object is built, and restoreSdk puts
 * that level back afterwards, because the static field outlives a single test. load writes the key
 * followed by the asset to a file and caches it. AssetFileLoader picks the key by SDK band and
 * opens assets, reporting compressed ones through the callback.
 */
package app.asset;

import static app.RecordingListener.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import executor.LoadOptions;
import fragment.FragmentHostActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssetKeysTest {

    final Context context = RuntimeEnvironment.getApplication();
    final AssetManager assets = context.getAssets();
    final int sdk = Build.VERSION.SDK_INT;
    /**
     * Counts onCompressed calls; the openStream test expects exactly one after a compressed asset
     * and none after an absent one.
     */
    int compressed;
    /**
     * Starts at -1 so an assertion cannot pass before onResult has run.
     */
    int result = -1;
    Object value;
    final LoadCallback callback = new LoadCallback() {
        @Override
        public void onCompressed() {
            compressed++;
        }

        @Override
        public void onResult(int result, Object value) {
            AssetKeysTest.this.result = result;
            AssetKeysTest.this.value = value;
        }
    };

    /** As a device of that level would see it. */
    static void setSdk(int level) {
        // ReflectionHelpers overwrites the static final field, so every later read of SDK_INT in
        // the same run sees level until restoreSdk resets it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    @Test
    public void theLauncherLoadsInTheBackgroundAndSdk35HasNoKey() throws Exception {
        // Setting up the launcher activity starts a background load whose outcome is logged under
        // the AssetKeys tag, so the test waits for the first such entry instead of asserting at
        // once; at level 35, which this test expects the runner to use, the band table has no key
        // and the load reports result 0.
        Robolectric.buildActivity(FragmentHostActivity.class).setup();
        waitFor(() -> !ShadowLog.getLogsForTag("AssetKeys").isEmpty());
        assertEquals("asset load result 0: no key for this SDK", ShadowLog.getLogsForTag("AssetKeys").get(0).msg);
    }

    @Test
    public void loadWritesTheKeyAndTheAssetOnce() throws Exception {
        setSdk(28);
        // At SDK 28 the key is KEY_API_90, and the written file must hold those key bytes followed
        // directly by the asset text.
        AssetKeys.load(context, new LoadOptions(5), callback, false);
        assertEquals(AssetKeys.RESULT_WRITTEN, result);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(AssetKeys.KEY_API_90);
        expected.write("printer asset\n".getBytes());
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(((File) value).toPath()));

        // A second load with the same options finds the file and reports RESULT_CACHED; passing
        // true as the last argument forces a rewrite.
        AssetKeys.load(context, new LoadOptions(5), callback, false);
        assertEquals(AssetKeys.RESULT_CACHED, result);
        AssetKeys.load(context, new LoadOptions(5), callback, true);
        assertEquals(AssetKeys.RESULT_WRITTEN, result);
    }

    @Test
    public void openStreamGivesNullForACompressedOrMissingAsset() throws Exception {
        AssetFileLoader loader = new AssetFileLoader(assets, new LoadOptions(5), callback, "", null);
        // compressed.txt yields null and one onCompressed call, whereas missing.bin yields null
        // without touching the counter, so the two cases stay distinguishable.
        assertNull(loader.openStream(assets, "compressed.txt"));
        assertEquals(1, compressed);
        assertNull(loader.openStream(assets, "missing.bin"));
        assertEquals(1, compressed);
        assertTrue(loader.openStream(assets, AssetKeys.ASSET).read() > 0);
    }

    @Test
    public void theKeyFollowsTheSdkBand() {
        // Pairs each level with its expected key: 24 and 25 give KEY_API_71, 26 gives KEY_API_80,
        // 27 gives KEY_API_81, 28 and 30 give KEY_API_90, 31 to 34 give KEY_API_100, and 23 and 35
        // give none.
        int[] levels = {23, 24, 25, 26, 27, 28, 30, 31, 32, 33, 34, 35};
        byte[][] keys = {null, AssetKeys.KEY_API_71, AssetKeys.KEY_API_71, AssetKeys.KEY_API_80, AssetKeys.KEY_API_81,
                AssetKeys.KEY_API_90, AssetKeys.KEY_API_90, AssetKeys.KEY_API_100, AssetKeys.KEY_API_100,
                AssetKeys.KEY_API_100, AssetKeys.KEY_API_100, null};
        for (int i = 0; i < levels.length; i++) {
            setSdk(levels[i]);
            // assertSame requires the loader to hold the very constant array, not an equal copy;
            // the message names the level that failed.
            assertSame("SDK " + levels[i], keys[i], new AssetFileLoader(assets, new LoadOptions(5), callback, "", null).key);
        }
    }
}

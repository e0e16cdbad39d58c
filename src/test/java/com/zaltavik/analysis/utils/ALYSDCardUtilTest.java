/*
 * Tests how ALYSDCardUtil.getExternalSDPath picks an app storage directory under Robolectric. It
 * does this by changing the directories a Context reports through withDirs and by adding volumes
 * to the shadow StorageManager. The cases covered are a removable volume's
 * Android/data/<package>/files, the same path derived from the OBB directory, the OBB directory
 * itself, the external files directory and the cache directory. The chosen path lives in a static
 * field, so setUp clears it, and a test that checks several cases calls setUp again between them.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Assumes the host has no /sdcard directory, as a Linux build machine has none. */
@RunWith(RobolectricTestRunner.class)
public class ALYSDCardUtilTest {
    /**
     * A fresh folder for each test holds the fake volume roots and OBB trees, so created
     * directories never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();

    @Before
    public void setUp() {
        // The found path is cached for the life of the process.
        ReflectionHelpers.setStaticField(ALYSDCardUtil.class, "cachedExternalPath", null);
    }

    /**
     * Only the three directory getters change, and a null argument makes that getter return null,
     * as on a device without that directory; every other call reaches the real application, so the
     * package name still equals pkg.
     */
    private Context withDirs(File obb, File files, File cache) {
        return new ContextWrapper(app) {
            @Override
            public File getObbDir() { return obb; }

            @Override
            public File getExternalFilesDir(String type) { return files; }

            @Override
            public File getExternalCacheDir() { return cache; }
        };
    }

    @Test
    public void deviceWithoutVolumesOrObbDirUsesExternalFilesDirAndCachesIt() throws Exception {
        String path = ALYSDCardUtil.getExternalSDPath(app);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), path);
        // The second context reports a different files dir yet gets the first path back, which
        // shows the cached value is used before the context is consulted.
        assertEquals(path, ALYSDCardUtil.getExternalSDPath(withDirs(null, tmp.newFolder("other"), null)));
    }

    @Test
    public void removableVolumeComesFirst() {
        // Neither folder is created here; the isDirectory check below shows the util creates the
        // files path on the chosen volume itself.
        File internal = new File(tmp.getRoot(), "internal");
        File sd = new File(tmp.getRoot(), "sd");
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // The non-removable volume is added first, so the removable one is chosen despite coming
        // second in the volume list.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("i", internal, "internal", UserHandle.of(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(false).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("s", sd, "sd", UserHandle.of(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        // Volume root plus Android/data/<package>/files, for example
        // <tmp>/sd/Android/data/<pkg>/files.
        File expected = new File(sd, "Android/data/" + pkg + "/files");
        assertEquals(expected.getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(app));
        assertTrue(expected.isDirectory());
    }

    @Test
    public void obbDirGivesAndroidDataPath() throws Exception {
        File obb = tmp.newFolder("Android", "obb", pkg);
        // The OBB dir is <tmp>/Android/obb/<pkg>; the expected path is built from the same Android
        // folder, with data in place of obb and files appended.
        File expected = new File(tmp.getRoot(), "Android/data/" + pkg + "/files");
        assertEquals(expected.getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(withDirs(obb, null, null)));
        assertTrue(expected.isDirectory());
    }

    @Test
    public void pathThatCannotBeMadeFallsBackToObbDirThenCacheDir() throws Exception {
        File obb = tmp.newFolder("Android", "obb", pkg);
        // A plain file at Android/data stops the data directory from being created, so the derived
        // path fails and the OBB dir itself is returned.
        File blocker = tmp.newFile("Android/data");
        assertEquals(obb.getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(withDirs(obb, null, null)));

        setUp();
        File cache = tmp.newFolder("cache");
        // A files dir under that blocking file also cannot be created, so with no OBB dir the
        // cache dir is returned.
        assertEquals(cache.getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(withDirs(null, new File(blocker, "files"), cache)));

        // External storage unmounted: no external files dir either.
        setUp();
        assertEquals(cache.getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(withDirs(null, null, cache)));
    }
}

/*
 * Tests of the pieces below backup and restore, without going through any screen. ZipUtils must
 * round-trip files and nested folders, accept folder entries and refuse entries that would unpack
 * outside the target. PreferenceStore.restoreAll must copy only the keys it knows, typed, with
 * repeat forced to 0, and must write nothing if any value has the wrong type. The backup table in
 * RecordDatabase must store times to the whole second and filter records by a minimum start time.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.seltavio.common.ZipUtils;
import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules a backup and a restore rest on: the zip, the preferences map and the backup table. */
public class BackupRulesTest extends AppTestBase {
    /**
     * A TemporaryFolder is created for each test and deleted after it, so zip files do not leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders, so a nested path like dir/sub can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipRoundTripsFilesAndFoldersAndRefusesEntriesOutsideTheTarget() throws IOException {
        File in = tmp.newFolder("in");
        write(new File(in, "a.db"), "records");
        write(new File(in, "dir/sub/b.txt"), "nested");
        // A non-ASCII file name checks that entry names survive zipping and unzipping unchanged.
        write(new File(in, "dir/sub/übung.txt"), "accented");
        File zip = new File(tmp.getRoot(), "backup.zip");
        // A plain file and a folder are zipped together; the folder's nested contents must keep
        // their relative paths.
        ZipUtils.zipFiles(Arrays.asList(new File(in, "a.db"), new File(in, "dir")), zip);

        File out = new File(tmp.getRoot(), "out");
        // The out folder does not exist yet, so unzipAll has to create it.
        ZipUtils.unzipAll(zip, out.getPath());
        assertEquals("records", read(new File(out, "a.db")));
        assertEquals("nested", read(new File(out, "dir/sub/b.txt")));
        assertEquals("accented", read(new File(out, "dir/sub/übung.txt")));

        // Archives from elsewhere may hold folder entries too.
        File folders = new File(tmp.getRoot(), "folders.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(folders))) {
            // A name ending in a slash is a folder entry with no data; putNextEntry closes it when
            // the next entry starts.
            zos.putNextEntry(new ZipEntry("f/"));
            zos.putNextEntry(new ZipEntry("f/c.txt"));
            zos.write('c');
        }
        ZipUtils.unzipAll(folders, out.getPath());
        assertEquals("c", read(new File(out, "f/c.txt")));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // The name resolves to the temporary root, one level above out, so unzipAll must throw
            // IOException and write nothing there.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
            zos.closeEntry();
        }
        try {
            ZipUtils.unzipAll(evil, out.getPath());
            fail("an entry outside the target was unpacked");
        } catch (IOException expected) {
            assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }

    @Test
    public void restoreAllCopiesTheListedKeysByTypeAndForcesRepeatToZero() {
        Context app = RuntimeEnvironment.getApplication();
        // Repeat is set first so that restoring 3 and reading back 0 shows the value was forced,
        // not merely left unchanged.
        PreferenceStore.setRepeat(app, 2);
        // A null map returns false and changes nothing.
        assertFalse(PreferenceStore.restoreAll(app, null));

        Map<String, Object> data = new HashMap<>();
        data.put("level", 5);
        data.put("repeat", 3);
        data.put("WST", 1234L);
        data.put("firstFinish", false);
        // language is absent from the restored keys, so it must not appear in the store
        // afterwards.
        data.put("language", 2);
        assertTrue(PreferenceStore.restoreAll(app, data));
        assertEquals(5, PreferenceStore.getLevel(app, 0));
        assertEquals(0, PreferenceStore.getRepeat(app));
        assertEquals(1234L, PreferenceStore.getWorkoutStartTime(app));
        assertFalse(PreferenceStore.isFirstFinish(app));
        assertFalse(PreferenceStore.getAll().containsKey("language"));

        // A value of another type stops the whole restore before anything is written.
        data.put("level", 9);
        // WST is read as a Long, so an Integer here throws ClassCastException; level still reads
        // 5, not 9, which shows the types are checked before anything is written.
        data.put("WST", 5);
        try {
            PreferenceStore.restoreAll(app, data);
            fail("an Integer under WST was taken");
        } catch (ClassCastException expected) {
            assertEquals(5, PreferenceStore.getLevel(app, 0));
        }
    }

    @Test
    public void backupRecordsRoundTripToTheSecondAndSkipThoseBeforeMinTime() {
        Context app = RuntimeEnvironment.getApplication();
        RecordDatabase db = RecordDatabase.getInstance();
        // An empty table yields null, while a filter that matches nothing on a non-empty table
        // yields an empty list.
        assertNull(db.getBackupRecords(app, 0));

        Calendar c = Calendar.getInstance();
        c.set(2023, Calendar.DECEMBER, 31, 23, 59, 58);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        BackupRecord record = new BackupRecord();
        // The extra 678 ms is dropped on storage, so the start time reads back as the whole-second
        // start.
        record.setStartTime(start + 678);
        // End time 12 × 60 × 1000 = 720000 ms after start, already whole seconds, so it reads back
        // unchanged.
        record.setEndTime(start + 12 * 60 * 1000);
        record.setCount(25);
        assertTrue(db.insertBackupRecord(app, record));

        List<BackupRecord> all = db.getBackupRecords(app, start);
        assertEquals(1, all.size());
        assertEquals(start, all.get(0).getStartTime());
        assertEquals(start + 12 * 60 * 1000, all.get(0).getEndTime());
        assertEquals(25, all.get(0).getCount());
        // A minimum one second past the stored start excludes the record.
        assertTrue(db.getBackupRecords(app, start + 1000).isEmpty());
    }
}

/*
 * Checks that DatabaseHelper upgrades a database file written at an older schema version without
 * losing rows. It also checks that CommDao's key-based update and batch insert behave on the
 * upgraded file. The first test clears the helper's static instance by reflection, so the next
 * CommDao call opens a new helper on the hand-built file and runs the upgrade.
 */
package com.quavatra.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.model.RhythmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** rhythm.db from an old version (9: RhythmRecord without the sync columns, no _weight table) opens as version 11. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void oldDatabaseGetsNewColumnsAndTablesAndKeepsRows() throws Exception {
        RhythmApp app = RhythmApp.applicationContext;
        // The singleton is closed and cleared, so the DAO must reopen the file and run the upgrade
        // from version 9.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // held while the old file is written, so a thread left by an earlier test opens no helper on the file meanwhile
        synchronized (DatabaseHelper.class) {
            ((DatabaseHelper) instance.get(null)).close();
            instance.set(null, null);

            File file = app.getDatabasePath("rhythm.db");
            app.deleteDatabase("rhythm.db");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Only _id and record_time exist, so the sync columns and the weight table can come
            // only from the upgrade.
            old.execSQL("CREATE TABLE `RhythmRecord` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT , `record_time` BIGINT )");
            old.execSQL("INSERT INTO `RhythmRecord` (`record_time`) VALUES (?)", new Object[]{1700000000000L});
            old.setVersion(9);
            old.close();
        }

        List<RhythmRecord> records = CommDao.queryAll(RhythmRecord.class);
        assertEquals(1, records.size());
        assertEquals(1700000000000L, records.get(0).record_time);
        // A column added by the upgrade reads as false for the row that was already there.
        assertFalse(records.get(0).hasUpLoaded);

        RhythmRecord record = records.get(0);
        record.objectId = "abc";
        record.hasUpLoaded = true;
        // Keyed on record_time, this updates the existing row instead of inserting, so the single
        // row then carries objectId abc.
        CommDao.createOrUpdateByKeys(record, java.util.Collections.<String, Object>singletonMap("record_time", record.record_time));
        assertEquals("abc", CommDao.queryAll(RhythmRecord.class).get(0).objectId);

        WeightModel weight = new WeightModel();
        weight.a_dateStr = "2026-12-15";
        weight.b_weight = "50.5";
        CommDao.createModel(weight);
        assertEquals(1, CommDao.queryCount(WeightModel.class));
        // The version is read through the helper the DAO opened, showing the file now at 11.
        assertEquals(11, ((DatabaseHelper) instance.get(null)).getReadableDatabase().getVersion());
    }

    @Test
    public void severalModelsWithOneKeyMapKeepTheirOwnRows() {
        CommDao.deleteClass(RhythmRecord.class);
        RhythmRecord first = new RhythmRecord();
        first.record_time = 1700000000000L;
        RhythmRecord second = new RhythmRecord();
        second.record_time = 1700086400000L;
        CommDao.createOrUpdateAll(java.util.Arrays.<BaseOrmModel>asList(first, second),
                java.util.Collections.<String, Object>singletonMap("record_time", first.record_time));
        assertEquals(2, CommDao.queryAll(RhythmRecord.class).size());
    }
}

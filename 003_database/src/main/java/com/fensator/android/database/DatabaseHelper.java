package com.fensator.android.database;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fensator.android.database.dao.AbstractDao;

/**
 * Opens the configured database and creates the tables of its DAOs. Foreign keys are enforced.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private final DatabaseConfiguration configuration;

    public DatabaseHelper(Application context, DatabaseConfiguration configuration)
    {
        super(context, configuration.getName(), null, configuration.getVersion());
        this.configuration = configuration;
    }

    @Override public void onConfigure(SQLiteDatabase db)
    {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db)
    {
        for (AbstractDao<?> dao : configuration.getDaos())
            dao.onTableCreate(db);
        for (AbstractDao<?> dao : configuration.getDaos())
            dao.onPostCreate(db);
    }

    /**
     * Drops every configured table and creates them again; stored rows are lost.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Foreign keys are checked at commit, when every referring table is gone too.
        db.execSQL("PRAGMA defer_foreign_keys = ON");
        for (AbstractDao<?> dao : configuration.getDaos())
            db.execSQL("DROP TABLE IF EXISTS " + dao.getTableName());
        onCreate(db);
    }
}

package com.fensator.android.database;

import com.fensator.android.database.dao.AbstractDao;

/**
 * Name (null for a database in memory), version and the DAOs whose tables the database holds.
 */
public class DatabaseConfiguration
{
    private final String           name;
    private final int              version;
    private final AbstractDao<?>[] daos;

    public DatabaseConfiguration(String name, int version, AbstractDao<?>... daos)
    {
        this.name = name;
        this.version = version;
        this.daos = daos;
    }

    public String getName()
    {
        return name;
    }

    public int getVersion()
    {
        return version;
    }

    public AbstractDao<?>[] getDaos()
    {
        return daos;
    }
}

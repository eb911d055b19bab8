package com.fensator.android.database;

/**
 * Declaration of one column for {@link SqlTableFactory}. Fields are open for the caller to set;
 * a foreign key is written when foreignTable is set.
 */
public class SqlColumn
{
    public String        name;
    public SqlColumnType type;
    public boolean       primaryKey;
    public boolean       autoincrement;
    public boolean       unique;
    public boolean       notNull;
    public String        foreignTable;
    public String        foreignColumn;
    public Action        onUpdate = Action.NO_ACTION;
    public Action        onDelete = Action.NO_ACTION;

    public SqlColumn(String name, SqlColumnType type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Marks this column as auto incremented primary key
     *
     * @return this column
     */
    public SqlColumn asId()
    {
        primaryKey = true;
        autoincrement = true;
        return this;
    }

    /**
     * Foreign key actions with their SQL names
     */
    public enum Action
    {
        NO_ACTION("NO ACTION"),
        RESTRICT("RESTRICT"),
        SET_NULL("SET NULL"),
        SET_DEFAULT("SET DEFAULT"),
        CASCADE("CASCADE");

        private final String sqlName;

        Action(String sqlName)
        {
            this.sqlName = sqlName;
        }

        public String getSqlName()
        {
            return sqlName;
        }
    }
}

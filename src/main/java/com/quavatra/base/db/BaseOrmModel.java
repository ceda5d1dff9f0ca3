/*
 * Serializable base for ORMLite entities, giving each a database-generated integer key.
 */
package com.quavatra.base.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BaseOrmModel implements Serializable {

    /**
     * Filled in by the database on insert and stored as column _id.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    public int _id;

}

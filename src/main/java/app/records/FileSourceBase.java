/*
 * Query contract for one camera family's file list, returning rows as JSON arrays; setDbPath
 * points it at the database file.
 */
package app.records;

import org.json.JSONArray;

/**
 * One camera family's file database.
 */
public interface FileSourceBase {

    JSONArray queryAll();

    int count();

    JSONArray queryPage(int startPage, int pageSize);

    JSONArray queryRecent(int count);

    void setDbPath(String path);
}

// Stand-in for Realm Java 4.x's io.realm.internal.OsObjectSchemaInfo, written from the app's callers.
package io.realm.internal;

import java.util.List;

/** The schema of one table: its class name and its stored field names, in order. */
public class OsObjectSchemaInfo {
    public final String className;
    public final List<String> fieldNames;

    public OsObjectSchemaInfo(String className, List<String> fieldNames) {
        this.className = className;
        this.fieldNames = fieldNames;
    }
}

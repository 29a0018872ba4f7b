package org.telrirex.windbroadcasting.database;

import io.realm.RealmObject;

/**
 * One page signature of a SUnit. The position in SUnit.signatures is the page index, so the value is
 * all it holds; it has no primary key and is made with createObject.
 */
public class Signature extends RealmObject {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}

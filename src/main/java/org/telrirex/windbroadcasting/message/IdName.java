/*
 * Pairs an integer id with a name; only the id has a getter.
 */
package org.telrirex.windbroadcasting.message;

public final class IdName {
    private int id;
    private String name;

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}

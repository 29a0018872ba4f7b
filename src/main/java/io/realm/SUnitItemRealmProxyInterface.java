/*
 * Declares paired realmGet$/realmSet$ accessors for a record joining one SUnit to one Item, with
 * its own id, order, active and version values.
 */
package io.realm;

import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnit;

public interface SUnitItemRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public boolean realmGet$active();
    public void realmSet$active(boolean value);
    public int realmGet$version();
    public void realmSet$version(int value);
    /**
     * Both links are typed SUnit and Item references, not numeric keys.
     */
    public SUnit realmGet$sunit();
    public void realmSet$sunit(SUnit value);
    public Item realmGet$item();
    public void realmSet$item(Item value);
}

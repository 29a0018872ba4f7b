/*
 * Declares paired realmGet$/realmSet$ accessors for an SUnit record, covering int, String and
 * boolean fields, paging counters, one Tab reference and a RealmList of Signature objects. Each
 * getter returns the same type its matching setter accepts.
 */
package io.realm;

import org.telrirex.windbroadcasting.database.Signature;
import org.telrirex.windbroadcasting.database.Tab;

public interface SUnitRealmProxyInterface {
    public int realmGet$sid();
    public void realmSet$sid(int value);
    public int realmGet$date();
    public void realmSet$date(int value);
    public String realmGet$path();
    public void realmSet$path(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$title_b5();
    public void realmSet$title_b5(String value);
    public int realmGet$cap();
    public void realmSet$cap(int value);
    public String realmGet$md5();
    public void realmSet$md5(String value);
    public boolean realmGet$order_l2h();
    public void realmSet$order_l2h(boolean value);
    /**
     * Four int fields hold paging counts: num_each_page, num_total_pages, num_page_loaded and
     * num_last_page. The interface sets no rule tying them together.
     */
    public int realmGet$num_each_page();
    public void realmSet$num_each_page(int value);
    public int realmGet$num_total_pages();
    public void realmSet$num_total_pages(int value);
    public int realmGet$num_page_loaded();
    public void realmSet$num_page_loaded(int value);
    public int realmGet$num_last_page();
    public void realmSet$num_last_page(int value);
    public Tab realmGet$tab();
    public void realmSet$tab(Tab value);
    public int realmGet$order();
    public void realmSet$order(int value);
    /**
     * Signatures are the only to-many field, and the setter replaces the whole RealmList rather
     * than adding single elements.
     */
    public RealmList<Signature> realmGet$signatures();
    public void realmSet$signatures(RealmList<Signature> value);
}

package io.realm;

/**
 * Getter and setter pairs for each stored Tab field. sid and order are ints; title, title_b5, icon
 * and md5 are Strings.
 */
public interface TabRealmProxyInterface {
    public int realmGet$sid();
    public void realmSet$sid(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$title_b5();
    public void realmSet$title_b5(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public String realmGet$icon();
    public void realmSet$icon(String value);
    public String realmGet$md5();
    public void realmSet$md5(String value);
}

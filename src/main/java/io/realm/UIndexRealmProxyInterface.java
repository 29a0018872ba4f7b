package io.realm;

/**
 * Getter and setter pairs for each stored UIndex field, both ints.
 */
public interface UIndexRealmProxyInterface {
    public int realmGet$sid();
    public void realmSet$sid(int value);
    public int realmGet$latest();
    public void realmSet$latest(int value);
}

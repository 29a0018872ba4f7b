/*
 * Declares one getter, named realmGet$, and one setter, named realmSet$, for each persisted
 * Station field, so the Station record can be read and written through a single typed contract.
 * Each getter returns the same type that its setter takes, so a value written reads back with no
 * conversion.
 */
package io.realm;

/**
 * Getter and setter pairs for each stored Station field. sid and the two orders are ints, latitude
 * and longitude doubles, distance a float and is_default a boolean; the rest are Strings.
 */
public interface StationRealmProxyInterface {
    /**
     * sid is a primitive int, so unlike the String fields it can never hold null; a record whose
     * sid was never set reads 0.
     */
    public int realmGet$sid();
    public void realmSet$sid(int value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$title_b5();
    public void realmSet$title_b5(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$url_16k();
    public void realmSet$url_16k(String value);
    public String realmGet$img0();
    public void realmSet$img0(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public int realmGet$order_from_server();
    public void realmSet$order_from_server(int value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$country_b5();
    public void realmSet$country_b5(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$city_b5();
    public void realmSet$city_b5(String value);
    public String realmGet$country_c();
    public void realmSet$country_c(String value);
    public String realmGet$city_c();
    public void realmSet$city_c(String value);
    public String realmGet$tz();
    public void realmSet$tz(String value);
    /**
     * latitude and longitude are doubles while distance is a float, so a distance computed from
     * them in double precision is rounded when stored.
     */
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public boolean realmGet$is_default();
    public void realmSet$is_default(boolean value);
    public float realmGet$distance();
    public void realmSet$distance(float value);
}

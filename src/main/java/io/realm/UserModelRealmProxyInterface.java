/*
 * Declares a getter and setter pair for each of five fields (a boolean, an int, a String and two
 * Dates), matched by their realmGet$ and realmSet$ prefixes.
 */
package io.realm;

import java.util.Date;

public interface UserModelRealmProxyInterface {
    public boolean realmGet$transformation();
    public void realmSet$transformation(boolean value);
    public int realmGet$source();
    public void realmSet$source(int value);
    public String realmGet$lampModelNumber();
    public void realmSet$lampModelNumber(String value);
    public Date realmGet$gainTime();
    public void realmSet$gainTime(Date value);
    public Date realmGet$syncTime();
    public void realmSet$syncTime(Date value);
}

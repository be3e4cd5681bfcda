/*
 * Declares a getter and setter pair for each of five fields: an int source, a device model number
 * String and three Date timestamps.
 */
package io.realm;

import java.util.Date;

public interface WaterModelRealmProxyInterface {
    public int realmGet$source();
    public void realmSet$source(int value);
    public String realmGet$deviceModelNumber();
    public void realmSet$deviceModelNumber(String value);
    public Date realmGet$spendTime();
    public void realmSet$spendTime(Date value);
    public Date realmGet$gainTime();
    public void realmSet$gainTime(Date value);
    public Date realmGet$syncTime();
    public void realmSet$syncTime(Date value);
}

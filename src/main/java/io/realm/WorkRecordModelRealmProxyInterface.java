/*
 * Declares getter and setter pairs for nine work-record fields: a long primary key, a model number
 * String, four Dates and three int counts.
 */
package io.realm;

import java.util.Date;

public interface WorkRecordModelRealmProxyInterface {
    /**
     * The primary key is a primitive long, so unlike the String and Date fields it can never hold
     * null.
     */
    public long realmGet$primaryKey();
    public void realmSet$primaryKey(long value);
    public String realmGet$deviceModelNumber();
    public void realmSet$deviceModelNumber(String value);
    public Date realmGet$startTime();
    public void realmSet$startTime(Date value);
    public Date realmGet$endTime();
    public void realmSet$endTime(Date value);
    public int realmGet$waterCount();
    public void realmSet$waterCount(int value);
    public int realmGet$sunshineCount();
    public void realmSet$sunshineCount(int value);
    public int realmGet$warningCount();
    public void realmSet$warningCount(int value);
    public Date realmGet$syncTime();
    public void realmSet$syncTime(Date value);
    public Date realmGet$statisticTime();
    public void realmSet$statisticTime(Date value);
}

/*
 * Holds a location together with a label, timestamp, level, detail, extra text and tag. The
 * constructor normalises the text fields, and describe renders them all as one line, looking up
 * the level's name in RemoteLogger.levelNames.
 */
package com.talsanix.client;

import android.location.Location;

public final class LocationRecord
{
    private static final String NULL_TEXT = "(null)";
    private String tag;
    private Location location;
    private String label;
    private long timestamp;
    private int level;
    private String detail;
    private String extra;

    private LocationRecord(Location location, String label, long timestamp, int level, String detail, String extra, String tag)
    {
        this.location = location;
        // A null or empty label becomes "(null)" and spaces become underscores, so "home office"
        // is stored as "home_office".
        this.label = label == null || label.length() <= 0 ? NULL_TEXT : label.replace(' ', '_');
        this.timestamp = timestamp;
        this.level = level;
        // Detail falls back to "(null)" and extra to an empty string; tag is stored as given, so a
        // null tag prints as "null" in describe.
        this.detail = detail == null || detail.length() <= 0 ? NULL_TEXT : detail;
        this.extra = extra == null ? "" : extra;
        this.tag = tag;
    }

    LocationRecord(Location location, String label, long timestamp, int level, String detail, String extra, String tag, byte ignored)
    {
        this(location, label, timestamp, level, detail, extra, tag);
    }

    private Location getLocation()
    {
        return location;
    }

    private String getLabel()
    {
        return label;
    }

    private long getTimestamp()
    {
        return timestamp;
    }

    private String getTag()
    {
        return tag;
    }

    public final String describe()
    {
        // Without a location both coordinates print as 0.0.
        String lat = String.valueOf(location != null ? location.getLatitude() : 0.0D);
        String lng = String.valueOf(location != null ? location.getLongitude() : 0.0D);
        // A level at or past the end of RemoteLogger.levelNames prints as UNKNOWN.
        String levelName = level < RemoteLogger.levelNames.length ? RemoteLogger.levelNames[level] : "UNKNOWN";
        // Example: tag "t", location 1.5/2.5, timestamp 1000, label "home_office", detail
        // "(null)", extra "" gives "t 1.5,2.5 1000 - home_office [(null)] <level name> " with a
        // trailing space.
        return tag + " " + lat + "," + lng + " " + timestamp + " - " + label + " [" + detail + "] " + levelName + " " + extra;
    }

    public final int getLevel() {
        return level;
    }

    public final String getDetail() {
        return detail;
    }

    public final String getExtra() {
        return extra;
    }
}

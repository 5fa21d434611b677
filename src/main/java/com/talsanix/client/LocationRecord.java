package com.talsanix.client;

import android.location.Location;

public final class LocationRecord
{
    private static final String NULL_TEXT = "(null)";
    private String tag;
    private Location location;
    private String label;
    private long timestamp;
    private int typeIndex;
    private String detail;
    private String extra;

    private LocationRecord(Location loc, String al, long w, int type, String as, String as1, String as2)
    {
        location = loc;
        label = al == null || al.length() <= 0 ? NULL_TEXT : al.replace(' ', '_');
        timestamp = w;
        typeIndex = type;
        detail = as == null || as.length() <= 0 ? NULL_TEXT : as;
        extra = as1 == null ? "" : as1;
        tag = as2;
    }

    LocationRecord(Location loc, String al, long w, int type, String as, String as1, String as2, byte ignored)
    {
        this(loc, al, w, type, as, as1, as2);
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
        String lat = String.valueOf(location != null ? location.getLatitude() : 0.0D);
        String lng = String.valueOf(location != null ? location.getLongitude() : 0.0D);
        String type = typeIndex < RemoteLogger.typeNames.length ? RemoteLogger.typeNames[typeIndex] : "UNKNOWN";
        return tag + " " + lat + "," + lng + " " + timestamp + " - " + label + " [" + detail + "] " + type + " " + extra;
    }

    public final int getTypeIndex() {
        return typeIndex;
    }

    public final String getDetail() {
        return detail;
    }

    public final String getExtra() {
        return extra;
    }
}

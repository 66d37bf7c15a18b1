/*
 * Holds the display data for one device in a list: its name, IP address, color code, ping, map
 * size and map background. Name, IP, color and ping are fixed at construction, while map size and
 * background can be changed later through setters. Static helpers classify an operating-system
 * string by plain substring tests.
 */
package com.mimetec.lite;

public class Device {

    public static int WIN = 1;
    public static int MAC = 2;
    public static int LIN = 3;

    private String name = null;
    private long ping;
    private String ip;
    /**
     * Color, map size and map background are plain int codes, and this class gives them no meaning
     * or range.
     */
    private int color, mapSize, mapBackground;

    public Device(String name, String ip, int color, long ping, int mapSize, int mapBackground) {
        this.name = name;
        this.color = color;
        this.ping = ping;
        this.ip = ip;
        this.mapSize = mapSize;
        this.mapBackground = mapBackground;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public long getPing() {
        return ping;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The substring test is case-sensitive. "windows 10" matches but "Windows 10" does not, so
     * callers need to lowercase the string first.
     */
    public static boolean isWindows(String OS) {
        return (OS.indexOf("win") >= 0);
    }

    public static boolean isMac(String OS) {
        return (OS.indexOf("mac") >= 0);
    }

    @SuppressWarnings("unused")
    public static boolean isUnix(String OS) {
        // Any one of three substrings is enough; for example "linux" matches through "nux".
        return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);
    }

    @SuppressWarnings("unused")
    public static boolean isSolaris(String OS) {
        return (OS.indexOf("sunos") >= 0);
    }

    public int getMapBackground() {
        return mapBackground;
    }

    public void setMapBackground(int mapBackground) {
        this.mapBackground = mapBackground;
    }

    public int getMapSize() {
        return mapSize;
    }

    public void setMapSize(int mapSize) {
        this.mapSize = mapSize;
    }
}

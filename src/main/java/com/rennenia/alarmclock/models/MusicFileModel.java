package com.rennenia.alarmclock.models;

/**
 * A ringtone or music file that can be chosen for an alarm: its title and its uri or path.
 */
public class MusicFileModel {

    private String name;
    private String path;

    /**
     * Both values are kept as given, null included; nothing checks them.
     */
    public MusicFileModel(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

package com.evmevia.rollin.models;

/**
 * Model that contains created_at and updated_at fields.
 */
public class TimestampModel {
    /**
     * Both timestamps are kept as raw strings; nothing here parses dates.
     */
    public String created_at;
    public String updated_at;
}

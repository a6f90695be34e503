/*
 * Plain data holder for an event with its title, description and image.
 */
package com.evmevia.rollin.models;

public class Event {

    public String id;
    public String title;
    public String description;
    public Attachment image;
}

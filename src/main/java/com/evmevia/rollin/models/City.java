/*
 * Plain data holder for a city, its coordinates string, image and state.
 */
package com.evmevia.rollin.models;

public class City {

    public String id;
    public String name;
    public String coordinates;
    public Attachment image;
    public State state;
}

/*
 * Plain holder pairing a state's id with its name.
 */
package com.evmevia.rollin.models;

public class State {
    public String id;
    public String name;
}

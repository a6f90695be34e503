package com.evmevia.rollin.interfaces;

/**
 * Empty marker interface that most typed success callbacks here extend.
 */
public interface RollinResponse {
}

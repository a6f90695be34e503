package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Roller;

/**
 * Told when a Roller has loaded, or that loading failed.
 */
public interface RollerLoadAware {
    void loaded(Roller roller);

    void failToLoad();
}

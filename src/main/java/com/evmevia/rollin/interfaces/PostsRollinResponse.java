package com.evmevia.rollin.interfaces;

import com.evmevia.rollin.models.Posts;

/**
 * Success callback carrying Posts; it does not extend RollinResponse.
 */
public interface PostsRollinResponse {
    void successResponse(Posts posts);
}

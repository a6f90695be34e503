package com.evmevia.rollin.interfaces;

import java.util.List;

/**
 * Success callback carrying a list of strings; it does not extend RollinResponse.
 */
public interface StringListRollinResponse {

    void successResponse(List<String> strings);

}

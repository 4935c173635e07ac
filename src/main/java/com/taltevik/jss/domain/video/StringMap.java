package com.taltevik.jss.domain.video;

import java.util.Map;

/**
 * The fields of a decoded JSON message.
 */
public class StringMap {

    private final Map<String, Object> map;

    public StringMap(Map<String, Object> map) {
        this.map = map;
    }
}

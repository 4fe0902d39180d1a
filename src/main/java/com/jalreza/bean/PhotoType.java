package com.jalreza.bean;

/**
 * Kinds of photo; each keeps its photos in a folder of its own.
 */
public enum PhotoType {
    HOUSE
}

/*
 * Stand-in for the WindView library's TrendType (com.github.ahmadnemati.wind), which no reachable
 * registry serves.
 */
package com.github.ahmadnemati.wind.enums;

public enum TrendType {
    UP, DOWN, NONE
}

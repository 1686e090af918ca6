/*
 * Agito henshin forms; NONE means the belt is not an Agito belt.
 */
package com.example.generichenshin.agito;

public enum AgitoForm {
    NONE,
    GROUND,
    FLAME,
    STORM,
    TRINITY,
    SHINING,
    BURNING,
    ANOTHER
}

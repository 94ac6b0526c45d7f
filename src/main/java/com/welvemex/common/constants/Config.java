package com.welvemex.common.constants;

/**
 * Marker for classes that share the game's constants. It holds none.
 */
public interface Config {
}

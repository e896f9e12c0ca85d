/*
 * Names the ways soundboard tracks are played; STREAM is the only one.
 */
package com.mivorio.dev58853.app253616;

/**
 * How the soundboards play their tracks.
 */
public enum PlayerMode {
    STREAM
}

/*
 * Keeps the Runnable that ticks a soundboard's current-time blink.
 */
package com.mivorio.dev58853.app253616;

/**
 * Holds the tick that blinks the current-time view of a soundboard screen.
 */
public class BlinkTimer {

    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}

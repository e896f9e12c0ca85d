/*
 * Stand-in for the ad service's settings: only the placement that the screens name.
 */
package com.mivorio.dev58853.app253616;

public class AdConfig {

    public enum AdPlacement {
        CONTENT
    }
}

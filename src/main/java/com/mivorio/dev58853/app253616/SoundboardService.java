package com.mivorio.dev58853.app253616;

/**
 * The player the soundboard screens bind (action com.mivorio.dev58853.app253616.soundboard.action.START)
 * and drive with the AudioService actions.
 */
public class SoundboardService extends AudioService {
}

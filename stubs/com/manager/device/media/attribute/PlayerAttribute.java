/*
 * Stand-in for the FunSDK device SDK's PlayerAttribute (a native SDK that no registry serves):
 * what a player plays and its state, handed to every player callback.
 */
package com.manager.device.media.attribute;

public class PlayerAttribute {
    public static final int STATE_STOPPED = 0, STATE_PLAYING = 1;
    public final String devId;
    public int streamType;
    public volatile int playState = STATE_STOPPED;

    public PlayerAttribute(String devId) {
        this.devId = devId;
    }
}

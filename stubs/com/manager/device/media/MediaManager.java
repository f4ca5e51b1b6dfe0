/*
 * Stand-in for the FunSDK device SDK's MediaManager (a native SDK that no registry serves): the
 * listener through which a player hands decoded YUV frames and its state.
 */
package com.manager.device.media;

import android.view.View;

import com.lib.MsgContent;
import com.manager.device.media.attribute.PlayerAttribute;

public abstract class MediaManager {
    public interface OnMediaManagerYUVListener {
        void onResultYUVData(PlayerAttribute attribute, int width, int height, byte[] data);

        void onVideoBufferEnd(PlayerAttribute attribute, MsgContent msgContent);

        void onMediaPlayState(PlayerAttribute attribute, int playState);

        void onFailed(PlayerAttribute attribute, int msgId, int errorId);

        void onPlayStateClick(View view);

        void onShowRateAndTime(PlayerAttribute attribute, boolean success, String rate, long time);
    }
}

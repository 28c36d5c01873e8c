// Stand-in for ExoPlayer 2.9's PlayerView: a FrameLayout that holds its player. It draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stores the player and flags only; ExoPlayer's PlayerView renders video and controls.
 */
public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;
    private boolean keepContentOnPlayerReset;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        this.keepContentOnPlayerReset = keepContentOnPlayerReset;
    }
}

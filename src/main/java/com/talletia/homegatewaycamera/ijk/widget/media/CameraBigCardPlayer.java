/*
 * Holds one MyIjkPlayer and one IjkMediaPlayerHelper in public fields with getters and setters,
 * and releaseIjkPlayer releases the IjkMediaPlayer inside the held MyIjkPlayer.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import ijk.media.player.IjkMediaPlayerHelper;

public class CameraBigCardPlayer {
    public MyIjkPlayer myIjkPlayer;
    public IjkMediaPlayerHelper ijkMediaPlayerHelper;

    /**
     * Does nothing when no MyIjkPlayer is set. The field is not cleared afterwards, so
     * getMyIjkPlayer still returns the holder of the released player.
     */
    public void releaseIjkPlayer() {
        if (myIjkPlayer != null) {
            myIjkPlayer.getIjkMediaPlayer().release();
        }
    }

    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }

    public MyIjkPlayer getMyIjkPlayer() {
        return myIjkPlayer;
    }

    public void setIjkMediaPlayerHelper(IjkMediaPlayerHelper ijkMediaPlayerHelper) {
        this.ijkMediaPlayerHelper = ijkMediaPlayerHelper;
    }

    public void setMyIjkPlayer(MyIjkPlayer myIjkPlayer) {
        this.myIjkPlayer = myIjkPlayer;
    }


}

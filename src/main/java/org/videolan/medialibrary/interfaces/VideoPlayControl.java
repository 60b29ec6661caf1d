package org.videolan.medialibrary.interfaces;

/**
 * Speed changes that a gesture on the video asks of its player.
 */
public interface VideoPlayControl {
    void quickSpeed();

    void slowSpeed();
}

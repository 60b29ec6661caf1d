/*
 * Records each player status callback as a short string appended to a list the caller owns, in
 * arrival order, so a test can assert on the exact sequence of statuses a player goes through.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import ijk.media.player.IjkMediaPlayerStatusHelper;

import java.util.List;

/** Writes each player status that it hears into a list, by name. */
public final class StatusRecorder implements IjkMediaPlayerStatusHelper.PlayerStatusListener {
    /**
     * The caller's own list; it is appended to, never copied, so the test reads the events
     * directly from it.
     */
    private final List<String> events;

    private StatusRecorder(List<String> events) {
        this.events = events;
    }

    public static StatusRecorder into(List<String> events) {
        return new StatusRecorder(events);
    }

    @Override public void onComplete() { events.add("complete"); }
    @Override public void onESVideoCompete() { events.add("esComplete"); }
    /**
     * The code is kept in the string, e.g. onError(3) records "error 3", so different errors can
     * be told apart.
     */
    @Override public void onError(int error) { events.add("error " + error); }
    @Override public void onIdle() { events.add("idle"); }
    @Override public void onPause() { events.add("pause"); }
    @Override public void onPlaying() { events.add("playing"); }
    @Override public void onPrepared() { events.add("prepared"); }
    @Override public void onPreparing() { events.add("preparing"); }
    @Override public void onRenderComplete() { events.add("renderComplete"); }
    @Override public void onSeekComplete() { events.add("seekComplete"); }
    @Override public void onSeekRenderComplete() { events.add("seekRenderComplete"); }
    @Override public void onStop() { events.add("stop"); }
}

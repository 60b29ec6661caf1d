package ijk.media.player;

import android.graphics.Rect;

/**
 * Holds one timed-text cue. Both fields are set only by the constructor, and either may be null.
 */
public final class IjkTimedText {
    private Rect mTextBounds = null;
    private String mTextChars = null;

    /**
     * Constructor
     * 
     * @param bounds the bounding rectangle for the timed text.  It can be
     *  {@code null}, in which case it indicates that there is no bounding
     *  rectangle for the text.
     * @param text the text string.  It can be {@code null}, in which case
     * it indicates that there is no text associated with this object.
     */
    public IjkTimedText(Rect bounds, String text) {
        mTextBounds = bounds;
        mTextChars = text;
    }
    
    /**
     * @return the bounding rectangle for the timed text. It can be
     *  {@code null}, in which case it indicates that there is no bounding
     *  rectangle for the text.
     */
    public Rect getBounds() {
        // Returns the stored Rect itself, not a copy, so changing it changes this object's bounds.
        return mTextBounds;    
    }

    /**
     * @return the string for the timed text. It can be {@code null},
     * in which case it indicates that there is no text associated
     * with this object.
     */
    public String getText() {
        return mTextChars;
    }

}

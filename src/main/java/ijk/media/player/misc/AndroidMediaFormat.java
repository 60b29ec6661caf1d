/*
 * Adapts an Android MediaFormat to IMediaFormat by forwarding integer and string lookups to it.
 * The wrapped format is set once at construction and may be null, and each method checks for that
 * before forwarding.
 */
package ijk.media.player.misc;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

/**
 * 
 * module_name:AndroidMediaFormat  
 * description: AndroidMediaFormat  
 */
public class AndroidMediaFormat implements IMediaFormat {
	   private final MediaFormat mMediaFormat;

	    public AndroidMediaFormat(MediaFormat mediaFormat) {
	        mMediaFormat = mediaFormat;
	    }

	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	    @Override
	    public int getInteger(String name) {
	        // With no format this returns 0, which callers cannot tell apart from a stored value
	        // of 0.
	        if (mMediaFormat == null)
	            return 0;

	        return mMediaFormat.getInteger(name);
	    }

	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	    @Override
	    public String getString(String name) {
	        if (mMediaFormat == null)
	            return null;

	        return mMediaFormat.getString(name);
	    }

	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	    @Override
	    public String toString() {
	        // The result is the runtime class name, then the format's own text or the word null,
	        // inside braces; 128 only presizes the builder.
	        StringBuilder out = new StringBuilder(128);
	        out.append(getClass().getName());
	        out.append('{');

	        if (mMediaFormat != null)
	            out.append(mMediaFormat.toString());
	        else
	            out.append("null");

	        out.append('}');
	        return out.toString();
	    }

}

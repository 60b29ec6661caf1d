/*
 * Exposes one SMB share file as a sequential byte source for Streamer's HTTP responses. The
 * constructor reads the length, name and MIME type up front; moveTo and reset only set fp, and
 * open applies fp by skipping that many bytes in a fresh input stream. A range therefore takes
 * effect only if moveTo is called before open; read then advances fp so available reports what is
 * left.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.webkit.MimeTypeMap;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class StreamSource {
    public int bufferSize;
    public InputStream inputStream;
    public long fp = 0;
    public long len;
    public String mime;
    public String name;
    public File file;

    public StreamSource(File file) throws IOException {
        // len is the file's end-of-file size in bytes, read once here.
        len = file.getFileInformation().getStandardInformation().getEndOfFile();
        // mime holds the MIME type mapped from the file extension, for example "video/mp4".
        String ext = MimeTypeMap.getFileExtensionFromUrl(Streamer.extractFileName(file.getUncPath()));
        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        // Extensions with no known MIME type fall back to a generic byte stream.
        if (mime == null) {
            mime = "application/octet-stream";
        }
        name = Streamer.extractFileName(file.getUncPath());
        this.file = file;
        bufferSize = 16384;
    }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The start position fp takes effect here; calling moveTo after open does not move the stream
     * that is already open.
     */
    public void open() throws IOException {
        try {
            inputStream = file.getInputStream();
            if (fp > 0) {
                inputStream.skip(fp);
            }
        } catch (Exception e) {
            // Any failure, checked or not, reaches callers as an IOException.
            throw new IOException(e);
        }
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = inputStream.read(buffer, offset, length);
        // A return of -1 at end of stream, or 0, leaves fp unchanged.
        if (n > 0) {
            fp += n;
        }
        return n;
    }

    public long available() {
        // With len 1000 and fp 400 this returns 600.
        return len - fp;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mime;
    }

    public String getName() {
        return name;
    }

    public long length() {
        return len;
    }

    /**
     * Only records the new position; no stream is touched until open.
     */
    public long moveTo(long fp) throws IOException {
        this.fp = fp;
        return this.fp;
    }

    public void reset() {
        fp = 0;
    }
}

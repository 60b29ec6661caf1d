/*
 * Holds one byte range of a chunked transfer. The loops treat end as exclusive, and current is the
 * next offset to move, so current minus start is the number of bytes done.
 */
package com.talletia.smarthome.nas.samba;

public class ChunkItem {

    public long start;
    public long end;
    public long current;

    public ChunkItem(long start, long current, long end) {
        this.start = start;
        this.current = current;
        this.end = end;
    }

    public long getCurrent() {
        return current;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    @Override
    public String toString() {
        return "ChunkItem{" +
                "start=" + start +
                ", end=" + end +
                ", current=" + current +
                '}';
    }
}

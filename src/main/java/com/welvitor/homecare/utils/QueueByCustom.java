/*
 * Fixed 64 KiB circular byte buffer: enQueue writes at rear and popQueue reads at head, each
 * wrapping to index 0 at the end of data, and the used length is derived from the two indices
 * alone. The fields are public and nothing here guards concurrent use.
 */
package com.welvitor.homecare.utils;

//自定义循环队列
public class QueueByCustom {
    public final int QUEUE_SIZE = 1024 * 64;
    public final byte[] data = new byte[QUEUE_SIZE];
    public int head = 0;//队列头指针
    public int rear = 0;//队列尾指针

    public QueueByCustom() {
    }

    public boolean enQueue(byte[] b, int length) {
        // Because head equal to rear reads as empty, one byte always stays free: an empty queue
        // accepts at most 65535 bytes in one call.
        if (length >= queueLeft())
            return false;
        // When head is ahead of rear, the free space is one contiguous run between them, so no
        // wrap is needed.
        if (head > rear) {
            System.arraycopy(b, 0, data, rear, length);
            rear += length;
        } else if (QUEUE_SIZE - rear >= length) {
            System.arraycopy(b, 0, data, rear, length);
            rear += length;
        } else {
            // Wrap-around write. Example: rear=65000 and length=1000 give endPart=536 bytes at the end,
            // 464 at index 0, and rear=464.
            int endPart = QUEUE_SIZE - rear;
            int wrappedPart = length - endPart;
            System.arraycopy(b, 0, data, rear, endPart);
            System.arraycopy(b, endPart, data, 0, wrappedPart);
            rear = wrappedPart;
        }
        return true;
    }

    /**
     * No length check is made here; callers must compare against getQueueLength first, or head
     * moves past data not yet written.
     */
    public byte[] popQueue(int length) {
        byte[] res = new byte[length];
        if (head < rear) {
            System.arraycopy(data, head, res, 0, length);
            head += length;
        } else if (QUEUE_SIZE - head >= length) {
            System.arraycopy(data, head, res, 0, length);
            head += length;
        } else {
            int endPart = QUEUE_SIZE - head;
            int wrappedPart = length - endPart;
            System.arraycopy(data, head, res, 0, endPart);
            System.arraycopy(data, 0, res, endPart, wrappedPart);
            head = wrappedPart;
        }
        return res;
    }

    //返回已有数据长度
    public int getQueueLength() {
        return (rear - head + QUEUE_SIZE) % QUEUE_SIZE;
    }

    //返回剩余空间大小
    public int queueLeft() {
        return QUEUE_SIZE - getQueueLength();
    }
}

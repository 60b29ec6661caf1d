/*
 * Static helpers that read big-endian integers from a byte array at an offset and map a numeric
 * store type to a name. All of them are static synchronized, so calls serialize on the class even
 * though no state is shared.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.rsync;

public class RsyncHelper
{
    public static synchronized int bytes2ToInt(byte[] src, int offset)
    {
        // The masks matter because Java bytes are signed: {0x01, 0x02} gives 258, and {0xFF, 0xFF}
        // gives 65535 rather than -1.
        int value = (src[offset] & 0xFF) << 8 | (src[offset + 1] & 0xFF);
        return value;
    }

    public static synchronized int bytes4ToInt(byte[] src, int offset)
    {
        int value = (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8
                | (src[offset + 3] & 0xFF);
        return value;
    }

    public static synchronized long bytes8ToLong(byte[] src, int offset)
    {
        long value =
                ((long) src[offset] & 0xFF) << 56 | ((long) src[offset + 1] & 0xFF) << 48 | ((long) src[offset + 2] & 0xFF) << 40 | ((long) src[offset + 3] & 0xFF) << 32 | ((long) src[offset + 4] & 0xFF) << 24 | ((long) src[offset + 5] & 0xFF) << 16 | ((long) src[offset + 6] & 0xFF) << 8 | ((long) src[offset + 7] & 0xFF) << 0;
        return value;
    }

    public static synchronized String getModuleType(int type)
    {
        String storeTtype = "usb";
        // Only 0 maps to usb; any other value, including a negative one, gives nas.
        if (type != 0)
        {
            storeTtype = "nas";
        }
        return storeTtype;
    }
}

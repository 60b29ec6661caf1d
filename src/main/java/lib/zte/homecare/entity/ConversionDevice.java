package lib.zte.homecare.entity;

/**
 * The /api/allocate-sechost-xsn result: the device id allocated for a serial number.
 */
public class ConversionDevice {
    public String oid;
    public String xsn;
}

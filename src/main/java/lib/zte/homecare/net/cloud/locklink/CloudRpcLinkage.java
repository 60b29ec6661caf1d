package lib.zte.homecare.net.cloud.locklink;

import java.util.List;

import lib.zte.homecare.entity.linkage.Linkage;
import lib.zte.homecare.net.cloud.CloudCall;

/**
 * IFTTT linkage rules: add, delete, change, list, read one, and the trigger records of locks.
 */
public interface CloudRpcLinkage {
    CloudCall add(Linkage linkage);

    CloudCall del(String id);

    CloudCall set(String id, Linkage linkage);

    CloudCall query(String... excludes);

    CloudCall get(String id);

    CloudCall queryRecord(List<String> linkageLockMacs);
}

/*
 * Plain serializable bean for one bound device; every field is public and also has a getter and
 * setter, so it can be filled either way. Its url names the cloud that serves the device's
 * business calls, and other fields describe sharing and home and room placement.
 */
package lib.zte.homecare.entity.DevHost;

import java.io.Serializable;

/**
 * A device bound to the account as the cloud lists it (host-info, list-hosts): its id, access key,
 * name, device class (odm) and the address of the cloud that serves its business calls.
 */
public class ZDevHost implements Serializable {

    public String oid;
    public String ak;
    public String name;
    public String odm;
    public String model;
    public String shareStatus;
    /**
     * Base address for this device's business calls; null until set.
     */
    public String url;
    /**
     * share is a flag while shareStatus is text; they are separate fields and nothing here keeps
     * them in step.
     */
    public boolean share;
    public String homeId;
    public String roomId;
    public String origin;
    /**
     * An int, not a boolean; it is 0 when never set.
     */
    public int simulate;

    /**
     * The no-argument constructor leaves every String null, share false and simulate 0.
     */
    public ZDevHost() {
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOdm() {
        return odm;
    }

    public void setOdm(String odm) {
        this.odm = odm;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(String shareStatus) {
        this.shareStatus = shareStatus;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public int getSimulate() {
        return simulate;
    }

    public void setSimulate(int simulate) {
        this.simulate = simulate;
    }
}

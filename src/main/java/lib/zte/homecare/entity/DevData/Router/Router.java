/*
 * Serializable router record: the reported fields plus a connector, capability and new-router flag
 * filled through setters; several fields have only a setter here, some only a getter.
 */
package lib.zte.homecare.entity.DevData.Router;

import java.io.Serializable;

/**
 * A router as getrotdev reports it: identity, model, firmware and status (0 offline, 1 online,
 * 2 upgrading), with the capability and new-page flag the host cards add.
 */
public class Router implements Serializable {
    public String oid;
    public String type;
    public String fwversion;
    public String hostname;
    public String odm;
    public int status;
    public RouterConnector connector;
    /**
     * Null until a capability is set, so callers of getRouterCapAbility must check before reading
     * its abilities.
     */
    public RouterCapAbility routerCapAbility;
    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing getNewRouter() into a
     * boolean throws when it is null.
     */
    public Boolean newRouter;

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFwversion() {
        return fwversion;
    }

    public void setFwversion(String fwversion) {
        this.fwversion = fwversion;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setOdm(String odm) {
        this.odm = odm;
    }

    public int getStatus() {
        return status;
    }

    public void setConnector(RouterConnector connector) {
        this.connector = connector;
    }

    public RouterCapAbility getRouterCapAbility() {
        return routerCapAbility;
    }

    public void setRouterCapAbility(RouterCapAbility routerCapAbility) {
        this.routerCapAbility = routerCapAbility;
    }

    public Boolean getNewRouter() {
        return newRouter;
    }

    public void setNewRouter(Boolean newRouter) {
        this.newRouter = newRouter;
    }
}

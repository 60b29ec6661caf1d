package com.welvitor.homecare.entity.DevHost;

/**
 * A router found on the LAN that is not bound to the account.
 */
public class UnbindRouterHost extends DevHost {
}

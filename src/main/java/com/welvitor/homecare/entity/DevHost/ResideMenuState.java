package com.welvitor.homecare.entity.DevHost;

/**
 * State of a device card's detail data: being fetched, ready, or failed.
 */
public enum ResideMenuState {
    RESIDE_MENU_STATE_REFLASH,
    RESIDE_MENU_STATE_OK,
    RESIDE_MENU_STATE_FAILT
}

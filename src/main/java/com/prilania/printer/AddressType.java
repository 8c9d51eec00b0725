package com.prilania.printer;

/**
 * Address Type Enum.
 */
public enum AddressType {
    /**
     * No address type assigned.
     */
    None,
    /**
     * Address using the socket Address Type is Line Socket Print Protocol.
     */
    LSPP,
    /**
     * Address using the socket Address Type is Serial Port Profile.
     */
    SPP,
    /**
     * Address using the socket Address Type is Bluetooth Low Energy.
     */
    BLE,
    /**
     * Address using the socket Address Type is Wi-Fi.
     */
    WiFi,
    /**
     * Address using the socket Address Type is Bluetooth and Low Energy.
     */
    Dual
}

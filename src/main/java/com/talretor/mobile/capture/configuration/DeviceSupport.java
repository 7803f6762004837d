package com.talretor.mobile.capture.configuration;

/**
 * The Result of device inspection to find whether or not the device supports certain features
 */
public enum DeviceSupport {
    /**
     * Device OK
     */
    OK,

    /**
     * Device camera has no flash
     */
    NO_FLASH,

    /**
     * Device doesn't have a good power supply
     */
    NO_POWER,

    /**
     * Device camera resolution is not sufficient
     */
    NO_RESOLUTION,

    /**
     * Device doesn't support NFC
     */
    NO_NFC,

    /**
     * The NFC is not enabled in the device
     */
    NFC_NOT_ENABLED
}

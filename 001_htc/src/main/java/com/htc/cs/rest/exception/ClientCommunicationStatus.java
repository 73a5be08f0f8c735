package com.htc.cs.rest.exception;

import org.restlet.data.Status;

/**
 * The first three reuse Restlet's connector error codes but carry their own text. The 1010–1012
 * network statuses are set by DeviceClientResource.handleOutbound, which then throws before any
 * request is sent.
 */
public class ClientCommunicationStatus {

    /** Connection error */
    public static final Status COMMUNICATION_ERROR_CONNECTION = new Status(Status.CONNECTOR_ERROR_CONNECTION.getCode(), "Unable to connect", "Unable to connect to the remote server.", null);

    /** Communication error */
    public static final Status COMMUNICATION_ERROR_COMMUNICATION = new Status(Status.CONNECTOR_ERROR_COMMUNICATION.getCode(), "Communication error", "Error communicating with the remote server.", null);

    /** Internal system's error */
    public static final Status COMMUNICATION_ERROR_INTERNAL = new Status(Status.CONNECTOR_ERROR_INTERNAL.getCode(), "Internal communication error", "Internal error communicating with the remote server.", null);

    /** No network is available on the device. */
    public static final Status NETWORK_UNAVAILABLE = new Status(1010, "Network unavailable", "There is no active network.", null);

    /** Wifi network is unavailable on the device. */
    public static final Status NETWORK_UNAVAILABLE_WIFI = new Status(1011, "Wifi network unavailable", "There is no active wifi network connection available.", null);

    /** Mobile network is unavailable on the device. */
    public static final Status NETWORK_UNAVAILABLE_MOBILE = new Status(1012, "Mobile network unavailable", "There is no active mobile network connection available.", null);

}

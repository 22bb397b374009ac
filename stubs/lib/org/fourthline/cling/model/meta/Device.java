// Stand-in for the Cling UPnP library: a UPnP device found by AndroidUpnpServiceImpl's search,
// holding its name and the control URLs of its services (for SOAP actions).
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.Map;

public class Device {
    private final String udn;
    private final String friendlyName;
    private final Map<String, URL> controlURLs;
    private final long expires;

    public Device(String udn, String friendlyName, Map<String, URL> controlURLs, long expires) {
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.controlURLs = controlURLs;
        this.expires = expires;
    }

    /** Unique device name (uuid:...), or the description URL when the device gives none. */
    public String getUdn() {
        return udn;
    }

    public String getDisplayString() {
        return friendlyName;
    }

    /** Absolute control URL of the service of this type (e.g. urn:schemas-upnp-org:service:AVTransport:1), or null. */
    public URL getControlURL(String serviceType) {
        return controlURLs.get(serviceType);
    }

    /** Uptime (ms) after which the device's advertisement has lapsed. */
    public long getExpires() {
        return expires;
    }
}

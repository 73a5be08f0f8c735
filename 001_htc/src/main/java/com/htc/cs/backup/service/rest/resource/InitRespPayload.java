/*
 * Jackson-bound body of the init response, carrying the passphrase and device id. Unknown JSON
 * properties are ignored, and a property absent from the response keeps the "<unknown>" default.
 */
package com.htc.cs.backup.service.rest.resource;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InitRespPayload {
    @JsonProperty("passphrase")
    private String passphrase = "<unknown>";
    @JsonProperty("deviceId")
    private String deviceId = "<unknown>";

    public InitRespPayload() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * InitManager reads this and strips its dashes.
     */
    public String getPasshprase() {
        return passphrase;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPasshprase(String passhprase) {
        this.passphrase = passhprase;
    }
}

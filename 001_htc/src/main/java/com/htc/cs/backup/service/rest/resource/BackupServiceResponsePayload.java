package com.htc.cs.backup.service.rest.resource;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON body the backup service sends with a 404, 409 or 410: a reason code and a message, with
 * unknown fields ignored. Code 251 asks for an init, 252 for a full reset.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupServiceResponsePayload {

    private int code;

    private String message;

    public BackupServiceResponsePayload() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BackupServiceResponsePayload [code=" + code + ", message=" + message + "]";
    }
}

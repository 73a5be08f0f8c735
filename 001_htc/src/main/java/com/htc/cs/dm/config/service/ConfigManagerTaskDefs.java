/*
 * Shared opcodes and error-bundle keys that both config-manager task types use to turn service
 * errors into typed exceptions.
 */
package com.htc.cs.dm.config.service;

public class ConfigManagerTaskDefs {
    public static final int ERROR_OPCODE_UNAVAILABLE = 201;

    public static final int ERROR_OPCODE_UNAUTHORIZED = 202;

    static final String ERROR_BUNDLE_KEY_REASON_CODE = "reasonCode";

    static final String ERROR_BUNDLE_KEY_REASON_JSON = "reasonJson";
}

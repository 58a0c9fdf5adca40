/*
 * Fixed set of shared failure instances, one for each OTA failure kind. The private constructor
 * allows no others, so callers can compare by identity. Being shared, each instance keeps the
 * stack trace from class initialisation.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * OTA 各步骤的失败原因
 */
public class OTAException extends RuntimeException {

    public static final OTAException WRITE_FAILED = new OTAException("write failed.");
    public static final OTAException STEP_ONE_FAILED = new OTAException("step one failed.");
    public static final OTAException STEP_THREE_FAILED = new OTAException("step three failed.");
    public static final OTAException DISCONNECT = new OTAException("disconnect.");

    private OTAException(String message) {
        super(message);
    }
}

package com.app.ral.room.tesla;

import java.io.Serializable;

/**
 * Sign-in page address and the code_verifier that goes with it (tesla_oauth_v3_url). Passed to
 * TeslaAuthActivity as a Serializable extra.
 */
public class MsgBean implements Serializable {
    /**
     * Both fields are Strings, so the Serializable extra needs no custom handling.
     */
    public String url;
    public String code_verifier;
}

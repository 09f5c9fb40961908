/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.emv;

/** The issuer's answer, handed back to the chip (the stand-in chip keeps none of it). */
public class SecondIssuanceRequest {

    public void setAuthorisationResponseCode(String authorisationResponseCode) {
    }

    public void setAuthorisationCode(String authorisationCode) {
    }

    public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
    }

    public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
    }

    public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
    }
}

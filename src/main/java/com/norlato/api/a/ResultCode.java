/*
 * Holds one result code string, which Gson fills from the code key.
 */
package com.norlato.api.a;

public final class ResultCode {

    private String code;

    public String getCode() {
        return code;
    }

}

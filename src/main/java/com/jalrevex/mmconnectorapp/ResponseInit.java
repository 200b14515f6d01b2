/*
 * Binds only a status code and a data type; Gson skips every other JSON field, and an object
 * missing from the answer leaves its field null.
 */
package com.jalrevex.mmconnectorapp;

/**
 * The device's answer, {"status":{"code":"..."},"data":{"type":"...",...}}, as Gson reads it.
 */
public class ResponseInit {
    private Status status;
    private Data data;

    public Status getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Status {
        private String code;

        public String getCode() {
            return code;
        }
    }

    public static class Data {
        private String type;

        public String getType() {
            return type;
        }
    }
}

/*
 * Holds one answer of the event API (the HTTP status, an id and a doSync flag) and formats them
 * for the log line that AIADSDK.send writes.
 */
package com.zaltavik;

/**
 * イベント送信APIのレスポンス
 */
class ResponseModel {
    final int responseCode;
    final String id;
    final boolean doSync;

    ResponseModel(int responseCode, String id, boolean doSync) {
        this.responseCode = responseCode;
        this.id = id;
        this.doSync = doSync;
    }

    @Override
    public String toString() {
        return "responseCode=" + responseCode + ", id=" + id + ", doSync=" + doSync;
    }
}

/*
 * Serializable holder of one file type's transfer limits and of a running count of files sent for
 * that type. Every field is package-private with a plain getter and setter, and incrementSended
 * raises the count by one per call.
 */
package com.brilazo.kiosklibrary;

import java.io.Serializable;

public class FileType implements Serializable {
    private static final long serialVersionUID = 25L;

    String id = "";
    long maxFilesPerTransfer = 1000;
    long minFilesPerSession = 0;
    /**
     * Default ceiling of 100000000; no setter checks values for being negative or for consistency
     * with the others.
     */
    long maxFileSize = 100000000;
    int qttFilesSend = 0;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public long getMaxFilesPerTransfer() {
        return maxFilesPerTransfer;
    }
    public void setMaxFilesPerTransfer(long maxFilesPerTransfer) {
        this.maxFilesPerTransfer = maxFilesPerTransfer;
    }
    public long getMinFilesPerSession() {
        return minFilesPerSession;
    }
    public void setMinFilesPerSession(long minFilesPerSession) {
        this.minFilesPerSession = minFilesPerSession;
    }
    public long getMaxFileSize() {
        return maxFileSize;
    }
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
    public int getQttFilesSend() {
        return qttFilesSend;
    }
    public void setQttFilesSend(int qttFilesSend) {
        this.qttFilesSend = qttFilesSend;
    }

    /**
     * The counter is an int, and only setQttFilesSend sets it back.
     */
    public void incrementSended() {
        this.qttFilesSend++;
    }


}

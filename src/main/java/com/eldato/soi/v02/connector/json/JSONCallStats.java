package com.eldato.soi.v02.connector.json;

import java.util.Date;

/**
 * Timing and size figures for one JSONCall, filled in by setComplete.
 */
public class JSONCallStats {

    /**
     * Starts at 1 and is incremented without a lock; JSONCall creates stats only while holding its
     * semaphore, which keeps these ids sequential there.
     */
    private static int fNextId = 1;
    
    /** The number of milliseconds the call took to execute on the server. */
    private int fServerCallDuration;
    private int fInboundSize;
    private String fCallMethodName;
    private int fOutboundSize;

    /** The time it took for the call, in milliseconds (END - BEGIN) */
    private long fCallDuration;

    private long fStartTime;

    /** Sequential id of this call, assigned on the client */
    private int fCallId;

    public JSONCallStats(String pCallMethodName) {
        fCallId = fNextId++;
        fCallMethodName = pCallMethodName;
        fStartTime = (new Date()).getTime();
    }

    public final String getCallMethodName() {
        return fCallMethodName;
    }

    public final int getCallId() {
        return fCallId;
    }

    public final long getCallDuration() {
        return fCallDuration;
    }

    public final int getInboundSize() {
        return fInboundSize;
    }

    public final int getOutboundSize() {
        return fOutboundSize;
    }

    public final int getServerCallDuration() {
        return fServerCallDuration;
    }
        
    final void setComplete(int pServerDuration, int pInboundSize, int pOutboundSize) {

        fServerCallDuration = pServerDuration;
        // Wall-clock milliseconds since construction: started at 1000 and completed at 1250 gives
        // 250.
        fCallDuration = (new Date()).getTime() - fStartTime;
        fInboundSize = pInboundSize;
        fOutboundSize = pOutboundSize;
    }

    
}

package com.eldato.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * generates serialized Ids and identity descriptions
 */
public class IdGenerator {

	/*
     * Describes an object by its identity hash code in hex, within parentheses;
     * "()" for null.
     */
	public static String describeIdentity(Object obj)
    {
    	String desc = "()";
    	
    	if (obj != null)
    	{
    		// The identity hash ignores any overridden hashCode, but two distinct objects may
    		// still share one.
    		int hashCode = System.identityHashCode(obj);
    		String hex = Integer.toHexString(hashCode);
    		StringBuilder sb = new StringBuilder();

    		sb.append("(");
    		sb.append(hex);
    		sb.append(")");

    		desc = sb.toString();
    	}
    	
    	return desc;
    }

    /**
     * this allows the incrementing IDs to recycle after 0xFFFFFF.
     */
    private static final AtomicInteger runningId = new AtomicInteger(1);

    /**
     * Returns the value before the increment. Ids run from 1 to 0xFFFFFF (16777215) and then wrap
     * to 1, so 0 is never returned.
     */
    public static int nextId() {

        int currentId = 0;
        while (true)
        {
            currentId = runningId.get();
            int newValue = currentId + 1;
            if (newValue > 0xFFFFFF)
            {
                newValue = 1;
            }
            // Retries if another thread advanced the counter in between, so concurrent callers
            // never receive the same id within one cycle.
            if (runningId.compareAndSet(currentId, newValue))
            {
                break;
            }
        }
        return currentId;
    }
}

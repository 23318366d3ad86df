/*
 * Unchecked error JsonCall throws when a queued call is aborted or lacks a method.
 */
package com.eldato.model;

public class CommunicationAbortedException extends RuntimeException
{
    public CommunicationAbortedException()
    {
        super();
    }

    public CommunicationAbortedException(String message)
    {
        super(message);
    }
}

package com.renravio.stream;

/**
 * Enum that represents the possible command results.  The following are the available values.
 * {@link #Success}
 * {@link #Failure}
 * {@link #WifiOnly}
 */
public enum CommandResult{
    /**
     * This is the enumeration result that can be returned when the command was successful.
     */
    Success,

    /**
     * This is the enumeration result that can be returned when the command was unsuccessful.
     */
    Failure,

    /**
     * This is the enumeration result that can be returned when the service is configured for using wifi only.
     */
    WifiOnly
}

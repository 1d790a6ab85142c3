/*
 * Checked exception that carries only a detail message.
 */
package com.renravio.stream;

public class AnomalyException extends Exception {
    public AnomalyException(String detailMessage) {
        super(detailMessage);
    }
}

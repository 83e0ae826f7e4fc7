package org.talleto.exception;

/**
 * The load healer refused an activity because too many of its kind are running.
 */
public class LoadHealerException extends RuntimeException {

    public LoadHealerException(String message) {
        super(message);
    }
}

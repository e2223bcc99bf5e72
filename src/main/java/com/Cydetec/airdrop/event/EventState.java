/*
 * Lifecycle states of an event; EventInstance treats COMPLETED and FAILED as finished.
 */
package com.Cydetec.airdrop.event;

public enum EventState {
    PREPARING,
    ACTIVE,
    COMPLETED,
    FAILED,
    CLEANING_UP
}

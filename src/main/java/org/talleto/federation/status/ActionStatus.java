package org.talleto.federation.status;

/**
 * Federation actions
 */
public enum ActionStatus { CREATE, UPDATE, SYNC, DELETE }

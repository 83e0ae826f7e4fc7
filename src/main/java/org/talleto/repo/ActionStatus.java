package org.talleto.repo;

/**
 * Federation actions
 */
public enum ActionStatus { CREATE, UPDATE, SYNC, DELETE }

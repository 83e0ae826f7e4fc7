package org.talleto.spring;

/**
 * Marks a bean that must be usable before the context's creation listeners run.
 */
public interface BeforeContextCreationListener {
}

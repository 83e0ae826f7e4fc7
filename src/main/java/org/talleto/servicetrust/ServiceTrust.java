/*
 * Trust direction between paired instances: one way or both ways.
 */
package org.talleto.servicetrust;

public enum ServiceTrust {

    ONE_WAY,
    TWO_WAY

}

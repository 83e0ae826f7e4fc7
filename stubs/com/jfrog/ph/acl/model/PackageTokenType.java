// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * Kinds of token the package handler asks for; the server maps them by constant name.
 */
public enum PackageTokenType {
}

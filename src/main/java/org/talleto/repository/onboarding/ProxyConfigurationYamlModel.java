/*
 * Plain mutable holder for one proxy's connection settings, with public fields and no behavior.
 */
package org.talleto.repository.onboarding;

public class ProxyConfigurationYamlModel {
    public String key;
    public String host;
    public int port;
    public String userName;
    public String password;
    public boolean platformDefault;
    public String services;
}

/*
 * Narrow view of a JMX server with the three calls that connector discovery and polling need.
 * getAttribute declares the checked JMX exceptions, and TomcatConnectorsMonitor reacts to
 * InstanceNotFoundException by re-discovering connectors.
 */
package org.talleto.probes.tomcat;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * Monitoring JMX server
 */
public interface MBeanServerProxy {

    Object getAttribute(ObjectName connector, String attribute) throws ReflectionException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException;

    Set<ObjectName> queryNames(ObjectName name, QueryExp query);

    Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query);
}

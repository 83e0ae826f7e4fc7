/*
 * Adapts a JMX MBeanServer to the MBeanServerProxy interface, forwarding attribute reads and name
 * and instance queries unchanged to the wrapped server, whose results and checked exceptions pass
 * straight through.
 */
package org.talleto.probes.tomcat;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

class TomcatMBeanServer implements MBeanServerProxy {

    /**
     * Every call goes to this server and no result is cached here, so each call reflects the
     * server's current registrations.
     */
    private final MBeanServer mBeanServer;

    public TomcatMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) throws ReflectionException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        return mBeanServer.getAttribute(name, attribute);
    }

    @Override
    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        return mBeanServer.queryNames(name, query);
    }

    @Override
    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
        return mBeanServer.queryMBeans(name, query);
    }
}

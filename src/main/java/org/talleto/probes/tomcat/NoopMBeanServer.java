package org.talleto.probes.tomcat;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

class NoopMBeanServer implements MBeanServerProxy {

    /**
     * One shared instance is enough because the class holds no state.
     */
    static final NoopMBeanServer NOOP_M_BEAN_SERVER = new NoopMBeanServer();

    @Override
    public Object getAttribute(ObjectName connector, String attribute) throws ReflectionException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        // Returns null; toLong would fail on this value with a NullPointerException.
        return null;
    }

    @Override
    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        return Set.of();
    }

    @Override
    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
        return Set.of();
    }

}

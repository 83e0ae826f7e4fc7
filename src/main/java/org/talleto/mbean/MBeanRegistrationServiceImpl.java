/*
 * Registers and unregisters beans with the JVM's platform MBean server. Names are built from the
 * server id and the caller's type and name, and each value is quoted.
 */
package org.talleto.mbean;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.stereotype.Service;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Registers the beans with the platform MBean server, as {@code org.talleto:instance=<server id>,type=<type>,
 * prop=<name>}.
 */
@Service
public class MBeanRegistrationServiceImpl implements MBeanRegistrationService {

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * The server id is read and quoted once, when the service is constructed, and goes into every
     * name this instance builds.
     */
    private final String instance = ObjectName.quote(ArtifactoryHome.get().getServerId());

    /**
     * The methods are synchronized so that the check, removal and registration for a name are not
     * interleaved with another call on this service. A bean already under the same name is
     * replaced rather than causing a failure. JMX errors are rethrown unchecked.
     */
    @Override
    public synchronized void register(Object mbean, String type, String name) {
        try {
            ObjectName objectName = objectName(type, name);
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
            server.registerMBean(mbean, objectName);
        } catch (JMException e) {
            throw new IllegalStateException("Could not register the MBean " + type + " " + name, e);
        }
    }

    @Override
    public synchronized void unregister(String type, String name) {
        try {
            ObjectName objectName = objectName(type, name);
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
        } catch (JMException e) {
            throw new IllegalStateException("Could not unregister the MBean " + type + " " + name, e);
        }
    }

    /**
     * Quoting every value keeps characters such as ',', '=' or ':' in a type or name from breaking
     * the ObjectName.
     */
    private ObjectName objectName(String type, String name) throws JMException {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("instance", instance);
        properties.put("type", ObjectName.quote(type));
        properties.put("prop", ObjectName.quote(name));
        return new ObjectName("org.talleto", properties);
    }
}

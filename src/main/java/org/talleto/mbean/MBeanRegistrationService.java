package org.talleto.mbean;

/**
 * Registers management beans (JMX) of the server under a type and a name.
 */
public interface MBeanRegistrationService {

    /**
     * Registers the bean, replacing a bean registered before under the same type and name.
     *
     * @param mbean the bean; it implements its standard MBean interface
     * @param type  the kind of bean, for example "Work Queue"
     * @param name  the name of the bean within its kind
     */
    void register(Object mbean, String type, String name);

    /**
     * Unregisters the bean of the type and name; nothing happens if none is registered.
     */
    void unregister(String type, String name);
}

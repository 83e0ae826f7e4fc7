// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The information of one build run: name, number, start time, CI URL, properties and modules.
 */
public class Build {
    private String name;
    private String number;
    private String started;
    private String url;
    private Properties properties;
    private List<Module> modules = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStarted() {
        return started;
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }
}

// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jfrog.build.api.release.PromotionStatus;

/**
 * The information of one build run: name, number, start time, CI URL, properties, modules and the
 * promotion statuses it went through (oldest first). The start time is written as {@link #STARTED_FORMAT}.
 */
public class Build {
    public static final String STARTED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private String name;
    private String number;
    private String started;
    private String url;
    private Properties properties;
    private List<Module> modules = new ArrayList<>();
    private List<PromotionStatus> statuses = new ArrayList<>();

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

    public List<PromotionStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<PromotionStatus> statuses) {
        this.statuses = statuses;
    }
}

/*
 * Counts the project keys returned by the projects service, leaving out any key equal to "default"
 * in any letter case. The count is reported as a single "active" counter metric, computed again on
 * every collect call.
 */
package org.talleto.metrics.framework.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talleto.metrics.MetricsUtil;
import org.talleto.projects.ProjectsService;
import org.jfrog.metrics.model.Metric;
import org.jfrog.metrics.model.Metric.MetricType;
import org.jfrog.metrics.model.MetricProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectsAmountMetricProvider implements MetricProvider {

    private final ProjectsService projectsService;

    @Autowired
    public ProjectsAmountMetricProvider(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Override
    public String getName() {
        return "jfrt_projects";
    }

    @Override
    public String getDescription() {
        return "Artifactory Projects Amount Metric Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return 0;
    }

    @Override
    public List<Metric> collect() {
        // Exclude Default Project
        int projectsAmount = projectsService.getAllProjects()
                .stream()
                .filter(p -> !p.equalsIgnoreCase("default"))
                .collect(Collectors.toList()).size();

        List<Metric> metrics = new ArrayList<>();

        // Example: keys DEFAULT, alpha and beta give a value of 2, since the case-insensitive
        // filter drops DEFAULT.
        MetricsUtil.addMetricToList(metrics, "active", MetricType.COUNTER, "Projects Amount", projectsAmount);
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public boolean isAllowedInSaas() {
        return true;
    }

}

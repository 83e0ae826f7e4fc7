/*
 * Immutable result of one project size calculation, serialized to JSON for the storage cache and
 * parsed back by Jackson. Code outside the class creates instances only through success, which
 * sets a size, and failure, which leaves projectSize null so that NON_NULL drops it from the JSON.
 * Lombok derives equality and toString from both fields.
 */
package org.talleto.storage.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@ToString
@EqualsAndHashCode
@Slf4j
public final class ProjectSizeEntry {
    @NonNull
    CalcStatus status;
    // only set if status is SUCCESS
    @Nullable
    Long projectSize;

    /**
     * Jackson builds entries through this private constructor from the status and projectSize
     * properties; Lombok NonNull makes a null status throw NullPointerException, including through
     * failure(null).
     */
    @JsonCreator
    private ProjectSizeEntry(@JsonProperty("status") @NonNull CalcStatus status,
            @JsonProperty("projectSize") @Nullable Long projectSize) {
        this.status = status;
        this.projectSize = projectSize;
    }

    public static ProjectSizeEntry success(long projectSize) {
        return new ProjectSizeEntry(CalcStatus.SUCCESS, projectSize);
    }

    public static ProjectSizeEntry failure(@NonNull ProjectSizeEntry.CalcStatus status) {
        return new ProjectSizeEntry(status, null);
    }

    /**
     * Derived from status and excluded from JSON, so it is not written as a property.
     */
    @JsonIgnore
    public boolean isSuccess() {
        return status == CalcStatus.SUCCESS;
    }

    @JsonProperty("status")
    @NonNull
    public CalcStatus status() {
        return status;
    }

    @JsonProperty("projectSize")
    public Long projectSize() {
        return projectSize;
    }

    public enum CalcStatus {
        SUCCESS("Success"),
        SERVER_ERROR("Server error"),
        PROJECT_ERROR_NUM_OF_REPOS_EXCEEDED("Number of repositories exceeded"),
        PROJECT_ERROR_NUM_OF_ARTIFACTS_IN_REPO_EXCEEDED("Number of artifacts in repository exceeded"),
        PROJECT_ERROR_INELIGIBLE_NAME("Ineligible project name"),
        PROJECT_ERROR_NO_REPOS("No repositories found");

        private final String name;

        CalcStatus(String name) {
            this.name = name;
        }

        /**
         * Statuses are written as these display texts, for example SERVER_ERROR as "Server error",
         * rather than as the constant names.
         */
        @JsonValue
        public String getName() {
            return name;
        }
    }
}

package org.talleto.unifiedevent.model.repo;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The payload of a repository configuration event: who made the change, facts about the repository, and the
 * part that depends on the event (the masked config of a create, the masked attribute changes of an update, the
 * status code of a delete).
 */
@Value
@Builder
public class RepoConfigEventData {
    RepositoryEventContext context;
    RepositoryMetadata metadata;
    UserContext userContext;
    /**
     * The masked repository config (create events).
     */
    Object config;
    /**
     * The masked changed attributes (update events).
     */
    List<ChangeAttribute> changeAttributes;
    /**
     * The result status of a delete.
     */
    Integer statusCode;

    /**
     * @param id the id of the user who made the change
     */
    public record RepositoryEventContext(String id) {
    }

    /**
     * @param id            the user (or token subject) who made the change
     * @param token         the request was authenticated by a token
     * @param realm         the realm that authenticated the user
     * @param triggerSource what triggered the change (e.g. UI, REST), may be null
     */
    public record UserContext(String id, boolean token, String realm, String triggerSource) {
    }

    public record RepositoryMetadata(String repoKey, String repoType, String packageType, Boolean isFederated,
                                     String project, boolean hasSharedProjects, boolean hasReplication,
                                     List<String> environments) {
    }

    /**
     * One changed attribute with its old and new (masked) values.
     */
    public record ChangeAttribute(String attribute, Object oldValue, Object newValue) {
    }
}

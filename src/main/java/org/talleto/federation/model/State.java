package org.talleto.federation.model;

import java.util.List;

/**
 * Simple POJO class which models federation status for a single repository
 */
public record State(String key, RepoStatus status, List<RemoteState> members) {

}

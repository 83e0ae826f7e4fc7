/*
 * Carries one page of results and the offset where the next search resumes.
 */
package org.talleto.pagination;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.Builder;

@Builder
public record PagedResult<T>(@Nonnull List<T> data, long offset) {
}

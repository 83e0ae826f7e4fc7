/*
 * One type joining LocalNonCacheOverridable and ReloadableBean, adding no members.
 */
package org.talleto.repo.local;

import org.talleto.spring.ReloadableBean;

public interface LocalNonCacheOverridables extends ReloadableBean, LocalNonCacheOverridable {}

package org.talleto.service;

import org.springframework.stereotype.Service;
import org.talleto.api.repo.ResearchService;

/**
 * The research service handed to remote repositories when they are built; it has no members to serve.
 */
@Service
public class ResearchServiceImpl implements ResearchService {
}

/*
 * Creates the error-catalog event buffer and signature-to-template-id cache as Spring beans, so
 * the service that installs the buffer into the Logback appender shares one instance with other
 * consumers.
 */
package org.talleto.devopsagent.errorcatalog.service;

import org.talleto.devopsagent.errorcatalog.ingestion.ErrorCatalogEventBuffer;
import org.talleto.devopsagent.errorcatalog.ingestion.SignatureToTemplateIdCache;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring config that defines the {@code error_catalog} ingestion pipeline's in-memory beans.
 */
@Configuration
public class ErrorCatalogBeansConfig {

    /**
     * Default singleton scope means the container calls this once and injects the same buffer
     * everywhere.
     */
    @Bean
    public ErrorCatalogEventBuffer errorCatalogEventBuffer() {
        return new ErrorCatalogEventBuffer();
    }

    @Bean
    public SignatureToTemplateIdCache signatureToTemplateIdCache() {
        return new SignatureToTemplateIdCache();
    }
}

/*
 * Contract for reporting created packages through an ApptrustClient. createApplicationServiceSBOM
 * builds the data to send, or returns empty. notifyPackageCreated sends it or throws an
 * ApplicationServiceException subtype. isApplicationServiceEnabled tells whether sending can
 * succeed. As a ReloadableBean, its client follows the init and destroy lifecycle.
 */
package org.talleto.application.service;

import com.jfrog.apptrust.client.ApptrustClient;

import java.util.Optional;

import lombok.NonNull;

import org.talleto.application.exception.ApplicationServiceException;
import org.talleto.application.model.ApplicationServiceSBOM;
import org.talleto.spring.ReloadableBean;
import org.talleto.storage.db.event.service.metadata.model.MetadataEvent;
import org.jfrog.metadata.client.model.MetadataPackage;

public interface ApplicationService extends ReloadableBean {

    boolean isApplicationServiceEnabled();

    Optional<ApplicationServiceSBOM> createApplicationServiceSBOM(MetadataEvent metadataEvent,
                                                                  MetadataPackage metadataPackage);

    void notifyPackageCreated(ApplicationServiceSBOM applicationServiceSBOM)
            throws ApplicationServiceException;

    @NonNull
    ApptrustClient getApptrustClient();
}

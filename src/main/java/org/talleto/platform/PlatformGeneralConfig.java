package org.talleto.platform;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

/**
 * General user-interface settings shared by the platform: date format, help links and logo.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlatformGeneralConfig implements ConfigurationModel {
    private String dateFormat;
    private Boolean helpLinksEnabled;
    private String logo;
}

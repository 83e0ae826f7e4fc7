package org.talleto.platform;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

/**
 * The system message that the platform user interface shows to every user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlatformSystemMessageConfig implements ConfigurationModel {
    private Boolean systemMessageEnabled;
    private String systemMessageTitle;
    private String systemMessageTitleColor;
    private String systemMessage;
}

package org.talleto.api.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The base URL of the platform the server runs in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseUrlModel {
    private String baseUrl;
}

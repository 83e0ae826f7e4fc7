/*
 * Under the permissions-cache-shadow profile, registers both authorization implementations under
 * qualified names and a primary AuthorizationService backed by a JDK dynamic proxy. Plain
 * injections therefore receive the proxy, and each call goes through
 * AuthorizationServiceInvocationHandler.
 */
package org.talleto.security;

import java.lang.reflect.Proxy;

import org.talleto.api.security.AuthorizationService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("permissions-cache-shadow")
public class ShadowAuthorizationServiceFactory {
    @Bean
    @Primary
    public AuthorizationService shadowAuthorizationService(AuthorizationServiceInvocationHandler handler) {
        // The proxy implements only AuthorizationService; every call on it, including equals,
        // hashCode and toString, is forwarded to handler.invoke.
        return (AuthorizationService) Proxy.newProxyInstance(
                AuthorizationService.class.getClassLoader(),
                new Class[]{AuthorizationService.class},
                handler
        );
    }

    @Bean("legacyAuthorizationServiceImpl")
    public AuthorizationService legacyAuthorizationServiceImpl() {
        return new LegacyAuthorizationServiceImpl();
    }

    @Bean("authorizationServiceImpl")
    public AuthorizationService authorizationServiceImpl() {
        return new AuthorizationServiceImpl();
    }
}

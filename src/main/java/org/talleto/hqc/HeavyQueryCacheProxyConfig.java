package org.talleto.hqc;

import org.jfrog.storage.hqc.HeavyQueryCacheAdvisor;
import org.springframework.aop.framework.AbstractAdvisingBeanPostProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * The heavy query cache advisor, and the post-processor that proxies the beans with methods marked
 * {@link org.jfrog.storage.hqc.model.HeavyQueryCache} so that their calls go through its advice
 * ({@link HeavyQueryCacheAppConfig} hands the advice to the advisor).
 */
@Configuration
public class HeavyQueryCacheProxyConfig {

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static HeavyQueryCacheAdvisor heavyQueryCacheAdvisor() {
        return new HeavyQueryCacheAdvisor();
    }

    @Bean
    public static AbstractAdvisingBeanPostProcessor heavyQueryCacheProxies(HeavyQueryCacheAdvisor heavyQueryCacheAdvisor) {
        AbstractAdvisingBeanPostProcessor postProcessor = new AbstractAdvisingBeanPostProcessor() {
            {
                advisor = heavyQueryCacheAdvisor;
            }
        };
        postProcessor.setProxyTargetClass(true);
        return postProcessor;
    }
}

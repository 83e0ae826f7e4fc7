package org.talleto.jfbus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.jfbus.outbox.ArtifactoryOutboxDatabaseBridge;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.eventing.jfbus.client.JfbusBrokerClient;
import org.jfrog.eventing.jfbus.client.JfbusClientObjectMappers;
import org.jfrog.eventing.jfbus.client.JfbusOutboxFeature;
import org.jfrog.eventing.jfbus.outbox.TenantAwareEventsApi;
import org.jfrog.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jfrog.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jfrog.eventing.jfbus.outbox.bridge.SingleTenantAppBridgeProvider;
import org.jfrog.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperatorConfig;
import org.jfrog.eventing.jfbus.outbox.scheduler.mt.OutboxJobScheduler;
import org.jfrog.eventing.jfbus.outbox.scheduler.mt.OutboxJobSchedulerConfig;
import org.jfrog.eventing.jfbus.producer.DefaultProducerRegistry;
import org.jfrog.eventing.jfbus.producer.ProducerRegistry;
import org.jfrog.jfbus.client.ApiClient;
import org.jfrog.jfbus.client.api.EventsApi;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClient;

/**
 * Configuration for JFBus transactional outbox operations.
 *
 * <p>When {@code artifactory.jfbus.use.outbox.enabled=true}, this configuration sets up the
 * {@link OutboxOperator} that handles the outbox table and publishes events to the broker.</p>
 */
@Slf4j
@Configuration
@ConditionalOnExpression("'${artifactory.jfbus.working.mode:OFF}' != 'OFF' and '${artifactory.jfbus.use.outbox.enabled:true}' == 'true'")
public class JfbusOutboxConfiguration {

    /**
     * Artifactory is single-tenant in this deployment mode, so tenant identity is left empty.
     */
    private static final String SINGLE_TENANT_SCHEMA_TENANT_ID = null;

    /**
     * Creates an {@link OutboxAppBridgeProvider} backed by Artifactory's
     * {@link ArtifactoryJdbcHelper}. The {@link SingleTenantAppBridgeProvider} wrapper
     * restricts it to single-tenant use.
     */
    @Bean
    public OutboxAppBridgeProvider outboxAppBridgeProvider(
            ArtifactoryJdbcHelper jdbcHelper,
            DbService dbService
    ) {
        ArtifactoryOutboxDatabaseBridge bridge = new ArtifactoryOutboxDatabaseBridge(
                jdbcHelper,
                dbService.getDatabaseType()
        );

        // Every call returns the same bridge instance, so all outbox operations share one
        // JDBC-backed bridge.
        OutboxAppBridge appBridge = () -> bridge;
        return new SingleTenantAppBridgeProvider(appBridge);
    }

    /**
     * Creates the {@link OutboxOperator} that polls the outbox table and publishes events to the broker.
     *
     * @param brokerClient            the JFBus broker client
     * @param outboxAppBridgeProvider the bridge providing Artifactory-specific DB operations
     * @param jfbusRestClient         the RestClient for broker REST API calls
     * @param batchSize               max events per poll cycle (from {@code artifactory.jfbus.outbox.batch.size})
     * @return the outbox operator instance
     */
    @Bean
    public OutboxOperator outboxOperator(
            JfbusBrokerClient brokerClient,
            OutboxAppBridgeProvider outboxAppBridgeProvider,
            @Qualifier("jfbusRestClient") RestClient jfbusRestClient,
            @Value("${artifactory.jfbus.outbox.batch.size:100}") int batchSize
    ) {
        // Built from a mutated copy of jfbusRestClient, so the interceptor and converter added for
        // the outbox do not change the shared client.
        EventsApi eventsApi = buildOutboxEventsApi(jfbusRestClient);
        // Artifactory runs single-tenant, so the outbox table name is derived from the namespace only.
        String schemaName = OutboxSqlConstants.buildTableName("artifactory");

        OutboxOperatorConfig config = OutboxOperatorConfig.builder()
                .batchSize(batchSize)
                .tableName(schemaName)
                .build();

        log.info("Initializing JFBus outbox operator with batch size {}", batchSize);

        // Uses the same "artifactory" namespace as the outbox table name above and the scheduler
        // config below.
        ProducerRegistry producerRegistry = new DefaultProducerRegistry(eventsApi, "artifactory");
        OutboxOperator operator = new OutboxOperator(
                eventsApi,
                config,
                producerRegistry,
                outboxAppBridgeProvider
        );

        // Create the outbox schema eagerly so producers can insert into the outbox right away.
        // SINGLE_TENANT_SCHEMA_TENANT_ID is the explicit sentinel for single-tenant mode.
        operator.initializeSchema(SINGLE_TENANT_SCHEMA_TENANT_ID);

        // Register the operator as the feature to enable outbox support on this client.
        // The polling loop is managed by OutboxJobScheduler.
        if (brokerClient instanceof JfbusOutboxFeature feature) {
            // The schema was already initialized above, before the operator is attached to the
            // client.
            feature.setOutbox(operator);
            log.info("JFBus outbox feature enabled");
            return operator;
        }
        // Failing here aborts context startup rather than leaving the outbox enabled with no
        // operator attached to the client.
        throw new IllegalStateException(
                "JFBus outbox is enabled but broker client does not implement JfbusOutboxFeature: " +
                        brokerClient.getClass().getName()
        );
    }

    /**
     * Creates the outbox job scheduler configuration.
     *
     * @return the scheduler configuration
     */
    @Bean
    public OutboxJobSchedulerConfig outboxJobSchedulerConfig() {

        // The namespace matches the one used for the outbox table name and the producer registry.
        return OutboxJobSchedulerConfig.builder()
                .namespace("artifactory")
                .metaTenantId("default-tenant-id")
                .build();
    }

    /**
     * Creates the outbox job scheduler that drives outbox polling.
     *
     * @param config                  scheduler configuration
     * @param brokerClient            the JFBus broker client
     * @param outboxAppBridgeProvider tenant bridge factory
     * @param outboxOperator          the outbox operator
     * @return the scheduler instance
     */
    @Bean(destroyMethod = "stop")
    public OutboxJobScheduler outboxJobScheduler(
            OutboxJobSchedulerConfig config,
            JfbusBrokerClient brokerClient,
            OutboxAppBridgeProvider outboxAppBridgeProvider,
            OutboxOperator outboxOperator
    ) {
        // Only built here; polling starts from the ContextCreationListener below and stops through
        // destroyMethod at shutdown.
        return new OutboxJobScheduler(config, brokerClient, outboxAppBridgeProvider, outboxOperator);
    }

    /**
     * Creates the background maintenance loop that manages outbox partition lifecycle.
     */
    @Bean(destroyMethod = "stop")
    public OutboxPartitionLifecycleManager outboxPartitionLifecycleManager(
            OutboxOperator outboxOperator
    ) {
        // Used as both the initial delay and the delay between runs; zero or a negative value
        // makes scheduleWithFixedDelay throw IllegalArgumentException when start runs.
        long intervalMinutes = ConstantValues.jfbusOutboxPartitionLifecycleIntervalMinutes.getLong();
        return new OutboxPartitionLifecycleManager(outboxOperator, intervalMinutes);
    }

    /**
     * Starts the outbox partition lifecycle manager during context creation.
     */
    @Bean
    public ContextCreationListener outboxPartitionLifecycleContextCreationListener(
            OutboxPartitionLifecycleManager lifecycleManager
    ) {
        // Deferred to context creation, so the first synchronous maintenance run happens then, not
        // during bean construction.
        return lifecycleManager::start;
    }

    /**
     * Starts the outbox job scheduler during context creation.
     */
    @Bean
    public ContextCreationListener outboxSchedulerContextCreationListener(OutboxJobScheduler scheduler) {
        // The scheduler starts with the context, after the operator has attached itself to the
        // broker client.
        return scheduler::start;
    }

    private static EventsApi buildOutboxEventsApi(RestClient jfbusRestClient) {
        // The same DateFormat feeds both the mapper and the ApiClient, so both format dates the
        // same way.
        DateFormat dateFormat = ApiClient.createDefaultDateFormat();
        ObjectMapper objectMapper = JfbusClientObjectMappers.createApiMapper(dateFormat);
        // Adds the tenant header interceptor, and puts a converter using the API mapper first so
        // it takes precedence over the client's existing converters.
        RestClient outboxRestClient = jfbusRestClient.mutate()
                .requestInterceptor(new TenantAwareEventsApi.TenantHeaderInterceptor())
                .messageConverters(converters -> converters.addFirst(new MappingJackson2HttpMessageConverter(objectMapper)))
                .build();
        ApiClient apiClient = new ApiClient(outboxRestClient, objectMapper, dateFormat);
        apiClient.setBasePath("/");
        return new TenantAwareEventsApi(apiClient);
    }
}

/*
 * Starts one program with real-time metadata indexing on and creates ten local repositories of
 * different package types in one bulk upsert. It then checks which files count as lead artifacts
 * for each type, and which package fields the metadata entity facade derives from paths and
 * properties. Most tests deploy files through the shared repository service and build a BOM from
 * the item's info plus a property set made in memory. Those properties are never stored on the
 * item. All state is static and shared across tests, so deployed paths must stay distinct from
 * test to test. The last two tests cover indexing to the metadata server while the event bus is
 * unconfigured, and the refusal of a federated Jem repository.
 */
package org.talleto.metadata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.util.AqlUtils;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.jfbus.JfbusEventingService;
import org.talleto.leadartifact.LeadArtifactFacade;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.metadata.service.provider.MetadataEntityBOM;
import org.talleto.metadata.service.provider.SbtMetadataProvider;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.test.TestProgram;

/**
 * The per-type metadata providers as the metadata entity facade and the lead artifact facade use them, real-time
 * indexing to the metadata server alone (event bus off), and the refusal of federated Jem repositories.
 */
class MetadataProvidersTest {
    /**
     * Shared by every test; created once in start and closed in stop.
     */
    static TestProgram program;
    static InternalRepositoryService repositoryService;
    static MetadataEntityFacade facade;
    static LeadArtifactFacade leads;

    /**
     * Runs once before any test; JUnit injects the temporary directory that serves as the
     * program's home.
     */
    @BeforeAll
    static void start(@TempDir File homeDir) {
        // The callback writes artifactory.properties into the configuration directory it receives,
        // switching on the real-time indexing that the event-bus test relies on; a write failure
        // is rethrown unchecked so setup fails instead of starting without it.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.metadataRealTimeIndexingEnable=true\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Authenticates as admin before the repository lookups and configuration upsert that
        // follow.
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositoryService = program.bean(InternalRepositoryService.class);
        facade = program.bean(MetadataEntityFacade.class);
        leads = program.bean(LeadArtifactFacade.class);
        // The SBT repository gets the maven-2-default layout because its provider reads group,
        // artifact and version through the repository layout, as the SBT test checks.
        LocalRepoConfig sbt = LocalRepoConfig.create("sbt-local", RepoType.SBT);
        sbt.getBaseConfig().setRepoLayoutRef("maven-2-default");
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(sbt,
                LocalRepoConfig.create("hf-local", RepoType.HuggingFaceML),
                LocalRepoConfig.create("helm-local", RepoType.Helm),
                LocalRepoConfig.create("crates-local", RepoType.Cargo),
                LocalRepoConfig.create("docker-local", RepoType.Docker),
                LocalRepoConfig.create("conan-local", RepoType.Conan),
                LocalRepoConfig.create("terraform-local", RepoType.Terraform),
                LocalRepoConfig.create("alpine-local", RepoType.Alpine),
                LocalRepoConfig.create("puppet-local", RepoType.Puppet),
                LocalRepoConfig.create("p2-local", RepoType.P2)), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Deploys a file whose content is its own path in UTF-8, so every file is non-empty and
     * distinct, and fails the test if the deploy result reports an error.
     */
    static RepoPath deploy(String repoKey, String path) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        assertFalse(repositoryService.deploy(repoPath,
                new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8))).isError());
        return repoPath;
    }

    /**
     * Builds properties from alternating key and value arguments: props("a", "1", "b", "2") puts
     * a=1 and b=2. No arguments give an empty set, and an odd count throws
     * ArrayIndexOutOfBoundsException when it reads the value for the last key.
     */
    static PropertiesImpl props(String... props) {
        PropertiesImpl properties = new PropertiesImpl();
        for (int i = 0; i < props.length; i += 2) {
            properties.put(props[i], props[i + 1]);
        }
        return properties;
    }

    /**
     * Asks the facade for a mutable BOM of the deployed item from the given properties and passes
     * null as the third argument; orElseThrow turns an empty Optional, which the facade returns
     * for a Hugging Face item without an id property, into NoSuchElementException.
     */
    static MetadataEntityBOM bom(RepoPath repoPath, PropertiesImpl properties) {
        return (MetadataEntityBOM) facade.createMutableMetadataEntityBOM(repositoryService.getItemInfo(repoPath),
                properties, null).orElseThrow();
    }

    @Test
    void huggingFaceModelsAndDatasetsGetTheirPackageIdsAndTags() {
        // The model and dataset info files are the leads of a Hugging Face repository, while an
        // ordinary file beside them such as config.json is not.
        RepoPath model = deploy("hf-local", "models/org/bert/main/.jfrog_huggingface_model_info.json");
        RepoPath dataset = deploy("hf-local", "datasets/org/squad/main/.jfrog_huggingface_dataset_info.json");
        assertTrue(leads.isLeadArtifact(model));
        assertFalse(leads.isLeadArtifact(RepoPathFactory.create("hf-local", "models/org/bert/main/config.json")));

        // The tags "nlp, text ," are split on commas, trimmed and the empty trailing entry
        // dropped, giving {nlp, text}; of the five keys only team is no package field and stays a
        // user property.
        MetadataEntityBOM modelBom = bom(model, props("huggingfaceml.id", "org/bert", "huggingfaceml.version",
                "main", "huggingfaceml.tags", "nlp, text ,", "huggingfaceml.description", "A model", "team", "x"));
        assertEquals("huggingfaceml://org/bert", modelBom.getPkgid());
        assertEquals("main", modelBom.getVersion());
        assertEquals(Set.of("nlp", "text"), modelBom.getTags());
        assertEquals("A model", modelBom.getDescription());
        assertEquals(Set.of("team"), modelBom.getUserProperties().keySet(), "package fields are no user properties");

        // An entity type of Dataset switches both the package type and the pkgid scheme from
        // huggingfaceml to hfdataset.
        MetadataEntityBOM datasetBom = bom(dataset, props("huggingfaceml.id", "org/squad",
                "huggingfaceml.version", "main", "huggingfaceml.entity.type", "Dataset"));
        assertEquals("hfdataset://org/squad", datasetBom.getPkgid());
        assertEquals("hfdataset", datasetBom.getPackageType());
        // Calls the facade directly because bom would throw on the empty Optional expected here.
        assertTrue(facade.createMutableMetadataEntityBOM(repositoryService.getItemInfo(dataset), props(), null)
                .isEmpty(), "no package id without the id property");
    }

    /**
     * Gathers the four identity fields in a fixed order so that a whole package identity compares
     * in one assertion.
     */
    static List<String> fields(MetadataEntityBOM bom) {
        return Arrays.asList(bom.getPackageType(), bom.getPkgid(), bom.getName(), bom.getVersion());
    }

    @Test
    void formatProvidersReadPackagesFromTheirPathsAndProperties() {
        RepoPath manifest = deploy("docker-local", "web/app/1.2/manifest.json");
        assertTrue(leads.isLeadArtifact(manifest));
        assertFalse(leads.isLeadArtifact(RepoPathFactory.create("docker-local", "web/app/1.2/config.json")));
        assertEquals(List.of("docker", "docker://web/app", "web/app", "1.2"), fields(bom(manifest, props())));
        // docker.repoName and docker.manifest override the name and tag read from the path.
        assertEquals(List.of("docker", "docker://img", "img", "latest"), fields(bom(manifest,
                props("docker.repoName", "img", "docker.manifest", "latest"))), "properties win over the path");

        RepoPath recipe = deploy("conan-local", "acme/zlib/1.3/_/conanfile.py");
        assertTrue(leads.isLeadArtifact(recipe));
        assertFalse(leads.isLeadArtifact(RepoPathFactory.create("conan-local", "acme/zlib/1.3/_/conan_package.tgz")));
        assertEquals(List.of("conan", "conan://acme:zlib", "acme:zlib", "1.3"), fields(bom(recipe,
                props("conan.package.name", "zlib", "conan.package.version", "1.3", "conan.package.vendor", "acme"))));

        // A terraform.type of module gives package type terraformmodule and the name
        // namespace/name/provider, here hashi/vpc/aws; terraform.flavor surfaces as the
        // architecture.
        MetadataEntityBOM module = bom(deploy("terraform-local", "hashi/vpc/aws/2.0.zip"), props("terraform.type",
                "module", "terraform.namespace", "hashi", "terraform.name", "vpc", "terraform.provider", "aws",
                "terraform.version", "2.0", "terraform.flavor", "x"));
        assertEquals(List.of("terraformmodule", "terraform://hashi/vpc/aws", "hashi/vpc/aws", "2.0"), fields(module));
        assertEquals("x", module.getArchitecture());

        // The Alpine branch and architecture properties fill the distribution and architecture
        // fields.
        MetadataEntityBOM apk = bom(deploy("alpine-local", "v3/main/x86_64/curl-8.0-r0.apk"), props("alpine.name",
                "curl", "alpine.version", "8.0-r0", "alpine.branch", "v3", "alpine.architecture", "x86_64"));
        assertEquals(List.of("alpine", "alpine://curl", "curl", "8.0-r0"), fields(apk));
        assertEquals(List.of("v3", "x86_64"), List.of(apk.getDistribution(), apk.getArchitecture()));

        // puppet.owner is no package field, so it is the one key left among the user properties.
        MetadataEntityBOM module2 = bom(deploy("puppet-local", "acme-ntp-1.0.0.tar.gz"), props("puppet.name",
                "acme/ntp", "puppet.version", "1.0.0", "puppet.description", "NTP", "puppet.owner", "acme"));
        assertEquals(List.of("puppet", "puppet://acme/ntp", "acme/ntp", "1.0.0"), fields(module2));
        assertEquals("NTP", module2.getDescription());
        assertEquals(Set.of("puppet.owner"), module2.getUserProperties().keySet());

        // A pack.gz bundle counts as a package-consumption lead; with no properties,
        // org.foo_1.2.0.jar.pack.gz splits at the underscore into name org.foo and version 1.2.0,
        // and the plain jar org.bar_2.0.jar gives version 2.0.
        RepoPath bundle = deploy("p2-local", "plugins/org.foo_1.2.0.jar.pack.gz");
        assertTrue(leads.isPackageConsumptionLead(bundle));
        assertEquals(List.of("p2", "p2://org.foo", "org.foo", "1.2.0"), fields(bom(bundle, props())));
        assertEquals("2.0", bom(deploy("p2-local", "plugins/org.bar_2.0.jar"), props()).getVersion());
    }

    @Test
    void sbtModulesAreReadThroughTheRepositoryLayout() {
        // Three files go into one module version directory; other-1.0.jar does not carry the
        // module's artifact name.
        RepoPath pom = deploy("sbt-local", "org/acme/app_2.13/1.0/app_2.13-1.0.pom");
        deploy("sbt-local", "org/acme/app_2.13/1.0/app_2.13-1.0.jar");
        deploy("sbt-local", "org/acme/app_2.13/1.0/other-1.0.jar");
        assertTrue(leads.isLeadArtifact(pom));
        // An Ivy descriptor also counts as a lead, while maven-metadata.xml and a pom carrying a
        // build classifier do not.
        assertTrue(leads.isLeadArtifact(RepoPathFactory.create("sbt-local", "org/acme/app/1.0/ivy-1.0.xml")));
        assertFalse(leads.isLeadArtifact(RepoPathFactory.create("sbt-local", "org/acme/app_2.13/maven-metadata.xml")));
        assertFalse(leads.isLeadArtifact(RepoPathFactory.create("sbt-local", "org/acme/app/1.0/app-1.0-build.pom")));

        MetadataEntityBOM bom = bom(pom, props());
        assertEquals("sbt://org.acme:app_2.13", bom.getPkgid());
        assertEquals("org.acme:app_2.13", bom.getName());
        assertEquals("1.0", bom.getVersion());

        // Runs the provider's version-files query through AQL and maps each row to its file name;
        // only the pom and jar of this module version may come back, leaving other-1.0.jar out.
        SbtMetadataProvider provider = program.bean(SbtMetadataProvider.class);
        Set<String> files = program.bean(AqlService.class).executeQueryEager(
                        provider.buildVersionFilesQuery(pom).orElseThrow()).getResults().stream()
                .map(row -> AqlUtils.fromAql(row).getName()).collect(Collectors.toSet());
        assertEquals(Set.of("app_2.13-1.0.pom", "app_2.13-1.0.jar"), files, "the module version's files only");
    }

    @Test
    void helmChartsGetTheirDescription() {
        // The chart's description is taken from the chart.description property passed in.
        MetadataEntityBOM chart = bom(deploy("helm-local", "charts/db-2.0.tgz"),
                props("chart.name", "db", "chart.version", "2.0", "chart.description", "A database"));
        assertEquals("A database", chart.getDescription());
    }

    @Test
    void withTheEventBusOffOnlyRealTimeTypesReachTheMetadataServer() throws InterruptedException {
        // The event bus is not configured in this program, so indexing can only reach the metadata
        // server directly.
        assertFalse(program.bean(JfbusEventingService.class).isConfigured());
        MetadataServiceIndexHandler handler = program.bean(MetadataServiceIndexHandler.class);
        RepoPath chart = deploy("helm-local", "charts/web-1.0.tgz");
        RepoPath crate = deploy("crates-local", "web/web-1.0.crate");
        // Both packages are indexed asynchronously from properties passed in, not stored on the
        // items.
        handler.indexPackageAsync(repositoryService.getItemInfo(chart), props("chart.name", "web", "chart.version", "1.0"));
        handler.indexPackageAsync(repositoryService.getItemInfo(crate), props("crate.name", "web", "crate.version", "1.0"));

        // Searches the metadata server every 100 ms, up to 1200 times (about two minutes), until
        // the crate appears.
        var packages = program.bean(MetadataEventService.class).getMetadataClient().packages();
        for (int i = 0; i < 1200 && packages.search("crates-local", "web", null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("cargo://web", packages.search("crates-local", "web", null).getFirst().getPkgid());
        assertTrue(packages.search("helm-local", "web", null).isEmpty(), "Helm is no real-time indexing type");
    }

    @Test
    void federatedJemRepositoriesAreRefused() {
        // A federated config with package type Jem must make the bulk upsert throw a
        // ConfigurationException whose message names the create action.
        FederatedRepoConfig jem = new FederatedRepoConfig();
        jem.setKey("jem-federated");
        jem.setPackageType(RepoType.Jem);
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> program
                .bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(jem), false));
        assertEquals("JEM repositories cannot be federated. Action attempted: create", e.getMessage());
        // After the refused upsert the existing repositories remain and no repository was created
        // under the Jem key.
        assertNotNull(program.bean(RepositoryConfigService.class).getRepoConfigByKey("crates-local"));
        assertFalse(program.bean(RepositoryConfigService.class).exists("jem-federated"));
    }
}

/*
 * Builds the configuration as an in-memory DOM tree and then turns it into an indented XML string.
 * write adds the root's children in a fixed order. Each collection goes through section, which
 * adds its wrapper element only when the collection is non-empty and then one entry element per
 * item, in iteration order. Every leaf goes through add, which skips nulls, and el creates each
 * element from its parent's owner document, so all nodes belong to one Document. Any failure comes
 * out as IllegalStateException.
 */
package org.talleto.descriptor.reader;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a {@link CentralConfigDescriptorImpl} as the central configuration XML that
 * {@link CentralConfigReader} reads: the same elements, repositories referring to layouts, key pairs
 * and member repositories by key. Null values are left out.
 */
public class CentralConfigWriter {

    /**
     * Nothing is serialized until every section has been built, so a failure in any section
     * returns no partial text.
     */
    public String write(CentralConfigDescriptorImpl descriptor) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element root = document.createElement("config");
            document.appendChild(root);
            add(root, "urlBase", descriptor.getUrlBase());
            add(root, "federatedRepoUrlBase", descriptor.getFederatedRepoUrlBase());
            add(root, "forceNativeDbLocksMechanismInAutoMode", descriptor.isForceNativeDbLocksMechanismInAutoMode());
            add(root, "useOnlyTokenForIdentifyingXrayUser", descriptor.isUseOnlyTokenForIdentifyingXrayUser());
            // The wrapper is created whenever gcConfig exists, so a null cron expression still
            // leaves an empty gcConfig element.
            if (descriptor.getGcConfig() != null) {
                add(el(root, "gcConfig"), "cronExp", descriptor.getGcConfig().getCronExp());
            }
            if (descriptor.getSignedUrlConfig() != null) {
                add(el(root, "signedUrlConfig"), "maxValidForSeconds",
                        descriptor.getSignedUrlConfig().getMaxValidForSeconds());
            }
            // Layouts and key pairs are written before the repositories, which point at them by
            // name and key through writeRepo. An empty map writes no repoLayouts or keyPairs
            // element at all.
            section(root, "repoLayouts", "repoLayout", descriptor.getRepoLayouts().values(), (e, layout) -> {
                add(e, "name", layout.getName());
                add(e, "artifactPathPattern", layout.getArtifactPathPattern());
                add(e, "distinctiveDescriptorPathPattern", layout.isDistinctiveDescriptorPathPattern());
                add(e, "descriptorPathPattern", layout.getDescriptorPathPattern());
                add(e, "folderIntegrationRevisionRegExp", layout.getFolderIntegrationRevisionRegExp());
                add(e, "fileIntegrationRevisionRegExp", layout.getFileIntegrationRevisionRegExp());
            });
            section(root, "keyPairs", "keyPair", descriptor.getKeyPairs().values(), (e, keyPair) -> {
                add(e, "key", keyPair.getKey());
                add(e, "keyType", keyPair.getKeyType());
                add(e, "alias", keyPair.getAlias());
                add(e, "privateKey", keyPair.getPrivateKey());
                add(e, "publicKey", keyPair.getPublicKey());
                add(e, "passphrase", keyPair.getPassphrase());
            });
            // Local repositories carry only the common fields, so writeRepo is passed directly as
            // the entry writer.
            section(root, "localRepositories", "localRepository", descriptor.getLocalRepositoriesMap().values(),
                    CentralConfigWriter::writeRepo);
            section(root, "remoteRepositories", "remoteRepository", descriptor.getRemoteRepositoriesMap().values(),
                    (e, repo) -> {
                        writeRepo(e, repo);
                        // The cast requires every remote repository to be an HttpRepoDescriptor.
                        // Any other subtype throws ClassCastException, which the catch below turns
                        // into IllegalStateException.
                        add(e, "url", ((HttpRepoDescriptor) repo).getUrl());
                    });
            section(root, "virtualRepositories", "virtualRepository", descriptor.getVirtualRepositoriesMap().values(),
                    (e, repo) -> {
                        writeRepo(e, repo);
                        // This element is added even when there are no members. Each member is
                        // written as its key only, so two members "a" and "b" become two
                        // repositoryRef elements holding "a" and "b".
                        Element members = el(e, "repositories");
                        for (RepoDescriptor member : repo.getRepositories()) {
                            add(members, "repositoryRef", member.getKey());
                        }
                    });
            section(root, "federatedRepositories", "federatedRepository",
                    descriptor.getFederatedRepositoriesMap().values(), CentralConfigWriter::writeRepo);
            section(root, "proxies", "proxy", descriptor.getProxies().values(), (e, proxy) -> {
                add(e, "key", proxy.getKey());
                add(e, "host", proxy.getHost());
                // ProxyDescriptor.port is an int, so it is always written, and 0 gives an element
                // with text "0".
                add(e, "port", proxy.getPort());
                add(e, "username", proxy.getUsername());
                add(e, "password", proxy.getPassword());
                add(e, "ntHost", proxy.getNtHost());
                add(e, "domain", proxy.getDomain());
                add(e, "platformDefault", proxy.isPlatformDefault());
            });
            // Property sets come as a collection rather than a map. Each property gets its own
            // property element holding just its name.
            section(root, "propertySets", "propertySet", descriptor.getPropertySets(), (e, propertySet) -> {
                add(e, "name", propertySet.getName());
                Element properties = el(e, "properties");
                propertySet.getProperties().forEach(property -> add(el(properties, "property"), "name",
                        property.getName()));
            });
            section(root, "backups", "backup", descriptor.getBackups().values(), (e, backup) -> {
                add(e, "key", backup.getKey());
                add(e, "enabled", backup.isEnabled());
                add(e, "cronExp", backup.getCronExp());
                add(e, "excludeNewRepositories", backup.isExcludeNewRepositories());
                // An empty exclusion list still gives an empty excludedRepositories element.
                Element excluded = el(e, "excludedRepositories");
                backup.getExcludedRepositories().forEach(repoKey -> add(excluded, "repositoryRef", repoKey));
            });
            // The helm element appears only when its config exists. The huggingfaceml and pypi
            // elements are always added and are empty for empty maps. Both maps must be non-null,
            // because values iterates them directly.
            if (descriptor.getRepositoriesGeneralConfig() != null) {
                Element general = el(root, "repositoriesGeneralConfig");
                if (descriptor.getRepositoriesGeneralConfig().getHelm() != null) {
                    Element helm = el(general, "helm");
                    add(helm, "forceMetadataNameVersion",
                            descriptor.getRepositoriesGeneralConfig().getHelm().isForceMetadataNameVersion());
                    add(helm, "forceNonDuplicateChart",
                            descriptor.getRepositoriesGeneralConfig().getHelm().isForceNonDuplicateChart());
                }
                // Each map entry becomes an element named after its key, so key "a" with value "b"
                // gives an element a with text "b". A key that is not a valid XML name makes
                // createElement throw, which ends in IllegalStateException.
                values(el(general, "huggingfaceml"), descriptor.getRepositoriesGeneralConfig().getHuggingfaceml());
                values(el(general, "pypi"), descriptor.getRepositoriesGeneralConfig().getPypi());
            }
            section(root, "reverseProxies", "reverseProxy", descriptor.getReverseProxies().values(), (e, proxy) -> {
                add(e, "key", proxy.getKey());
                // A null method leaves the element out instead of calling getVal on null.
                add(e, "dockerReverseProxyMethod", proxy.getDockerReverseProxyMethod() == null ? null
                        : proxy.getDockerReverseProxyMethod().getVal());
                Element repoConfigs = el(e, "reverseProxyRepoConfigs");
                proxy.getReverseProxyRepoConfigs().forEach(repoConfig -> {
                    Element repoConfigElement = el(repoConfigs, "repoConfig");
                    add(repoConfigElement, "repoRef", repoConfig.getRepoRef());
                    add(repoConfigElement, "port", repoConfig.getPort());
                });
            });
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT adds the line breaks, and this namespaced property asks for four spaces per
            // nesting level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Wraps checked parser and transformer exceptions and runtime ones, such as DOM
            // errors, the cast above or a null map, keeping the original as the cause.
            throw new IllegalStateException("Cannot write the central configuration XML: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the fields shared by every repository kind, which the remote and virtual writers then
     * extend. The type goes out as its lowercase config name, so RepoType.YUM becomes "yum". The
     * layout and primary key pair go out only as references: the layout's name and the key pair's
     * key. A null type, layout or key pair leaves that element out.
     */
    private static void writeRepo(Element element, RepoBaseDescriptor repo) {
        add(element, "key", repo.getKey());
        add(element, "type", repo.getType() == null ? null : repo.getType().getType());
        add(element, "description", repo.getDescription());
        add(element, "notes", repo.getNotes());
        add(element, "includesPattern", repo.getIncludesPattern());
        add(element, "excludesPattern", repo.getExcludesPattern());
        add(element, "repoLayoutRef", repo.getRepoLayout() == null ? null : repo.getRepoLayout().getName());
        add(element, "primaryKeyPairRef", repo.getPrimaryKeyPairDescriptor() == null ? null
                : repo.getPrimaryKeyPairDescriptor().getKey());
    }

    /**
     * One generic helper serves every collection section. writer receives a fresh, empty entry
     * element that is already attached under the section, and fills it.
     */
    private static <T> void section(Element root, String sectionName, String entryName, Collection<T> entries,
            BiConsumer<Element, T> writer) {
        if (!entries.isEmpty()) {
            Element section = el(root, sectionName);
            entries.forEach(entry -> writer.accept(el(section, entryName), entry));
        }
    }

    private static void values(Element section, Map<String, String> values) {
        // A null value is skipped by add, so no element is created for that key.
        values.forEach((name, value) -> add(section, name, value));
    }

    /**
     * Appends at the end of parent, so document order follows call order.
     */
    private static Element el(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds a leaf element with the value as text, or nothing for a null value.
     */
    private static void add(Element parent, String name, Object value) {
        if (value != null) {
            // The transformer escapes the text on output, so patterns containing < or & stay
            // well-formed.
            el(parent, name).setTextContent(String.valueOf(value));
        }
    }
}

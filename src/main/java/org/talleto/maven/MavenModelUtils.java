/*
 * Static helpers for Maven artifacts. maven-metadata.xml is parsed and written with the Maven Xpp3
 * reader and writer, while POMs are handled as DOM documents. getOrGeneratePomModelFromJarVariant
 * scans an archive for the POM under META-INF/maven/, generating one from pom.properties when
 * needed, and returns its text with a parsed Document. mavenModelToArtifactInfo reads coordinates
 * from that Document through the child and text helpers, which look only at direct child elements.
 */
package org.talleto.maven;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Writer;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.mime.MavenNaming;
import org.talleto.storage.io.InputStreamSupplier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maven model helpers: metadata reading and writing, POMs of archives, and Maven URL/path building.
 */
public final class MavenModelUtils {

    private static final String POM_XML = "pom.xml";
    private static final String POM_PROPERTIES = "pom.properties";
    private static final String MAVEN_META_INF = "META-INF/maven/";

    private MavenModelUtils() {
    }

    /**
     * Cuts a trailing maven-metadata.xml file name off a path or URL, keeping the trailing slash:
     * "http://h/g/a/maven-metadata.xml" becomes "http://h/g/a/". Other values come back unchanged.
     */
    public static String removeMetadataNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        // removeEnd cuts only an exact trailing match, so a path that ends otherwise comes back
        // untouched.
        return StringUtils.removeEnd(path, MavenNaming.MAVEN_METADATA_NAME);
    }

    /**
     * @return the URL of the POM of one version under the artifact folder URL:
     * "&lt;url&gt;/&lt;version&gt;/&lt;artifactId&gt;-&lt;version&gt;.pom"
     */
    public static String getDownloadUrlForPomFile(String artifactId, String version, String artifactFolderUrl) {
        String base = StringUtils.removeEnd(StringUtils.defaultString(artifactFolderUrl), "/");
        return base + "/" + version + "/" + artifactId + "-" + version + ".pom";
    }

    /**
     * Parses maven-metadata.xml content. The stream is read but not closed.
     */
    public static Metadata toMavenMetadata(InputStream metadataStream) throws IOException {
        try {
            // strict=false makes the reader skip unknown elements instead of failing on them.
            return new MetadataXpp3Reader().read(metadataStream, false);
        } catch (XmlPullParserException e) {
            throw new IOException("Failed to parse maven metadata: " + e.getMessage(), e);
        }
    }

    /**
     * @return the metadata written as maven-metadata.xml text
     */
    public static String mavenMetadataToString(Metadata metadata) throws IOException {
        StringWriter writer = new StringWriter();
        new MetadataXpp3Writer().write(writer, metadata);
        return writer.toString();
    }

    /**
     * Checks that metadata names its artifact and that every listed version is non-blank.
     *
     * @throws IllegalArgumentException when the metadata is not usable
     */
    public static void verifyMetadata(Metadata metadata) {
        if (metadata == null) {
            throw new IllegalArgumentException("Metadata is null");
        }
        if (StringUtils.isBlank(metadata.getGroupId())) {
            throw new IllegalArgumentException("Metadata has no groupId");
        }
        if (StringUtils.isBlank(metadata.getArtifactId())) {
            throw new IllegalArgumentException("Metadata has no artifactId");
        }
        // Null versioning or a null versions list passes, and so does an empty list. Checks run in
        // order, so the first missing field is the one reported.
        if (metadata.getVersioning() != null && metadata.getVersioning().getVersions() != null
                && metadata.getVersioning().getVersions().stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Metadata lists a blank version");
        }
    }

    /**
     * Finds the POM that Maven packs into an archive (META-INF/maven/&lt;g&gt;/&lt;a&gt;/pom.xml). When the
     * archive has only pom.properties there, a minimal POM is generated from its coordinates.
     *
     * @throws IllegalStateException when the archive has neither, or cannot be read
     */
    public static PomResult getOrGeneratePomModelFromJarVariant(InputStreamSupplier archive) {
        String pomXml = null;
        Properties pomProperties = null;
        // try-with-resources closes both streams on every path. Each call takes a new stream from
        // the supplier.
        try (InputStream in = archive.get(); JarInputStream jar = new JarInputStream(in)) {
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                String name = entry.getName();
                // Only file entries under META-INF/maven/ are examined; all others are skipped.
                if (entry.isDirectory() || !name.startsWith(MAVEN_META_INF)) {
                    continue;
                }
                // The "/" prefix means only an entry named exactly pom.xml matches, e.g.
                // "META-INF/maven/org.x/lib/pom.xml". Only the first one found is kept, and later
                // ones in other folders are ignored.
                if (pomXml == null && name.endsWith("/" + POM_XML)) {
                    // Reading from the JarInputStream stops at the end of the current entry, so
                    // this gets just that file's bytes.
                    pomXml = IOUtils.toString(jar, StandardCharsets.UTF_8);
                } else if (pomProperties == null && name.endsWith("/" + POM_PROPERTIES)) {
                    pomProperties = new Properties();
                    pomProperties.load(new ByteArrayInputStream(IOUtils.toByteArray(jar)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read archive: " + e.getMessage(), e);
        }
        // pom.xml wins over pom.properties whenever both exist, whatever their order in the
        // archive.
        if (pomXml == null) {
            if (pomProperties == null) {
                throw new IllegalStateException("The archive holds no Maven POM or pom.properties");
            }
            // Missing keys give null, which generatePom rejects.
            pomXml = generatePom(pomProperties.getProperty("groupId"), pomProperties.getProperty("artifactId"),
                    pomProperties.getProperty("version"));
        }
        // A generated POM is parsed too, so both cases return the same shape.
        return new PomResult(pomXml, parseXml(pomXml));
    }

    /**
     * Reads groupId, artifactId, version and packaging of a parsed POM; groupId and version fall
     * back to the parent's, packaging to "jar".
     */
    public static MavenArtifactInfo mavenModelToArtifactInfo(Document pom) {
        Element project = pom.getDocumentElement();
        Element parent = child(project, "parent");
        // With no parent element, child returns null and text(null, …) returns null. For example,
        // a POM with only parent groupId "org.x" gets "org.x".
        String groupId = StringUtils.defaultIfBlank(text(project, "groupId"), text(parent, "groupId"));
        String version = StringUtils.defaultIfBlank(text(project, "version"), text(parent, "version"));
        String artifactId = text(project, "artifactId");
        String packaging = StringUtils.defaultIfBlank(text(project, "packaging"), "jar");
        // artifactId has no parent fallback, so a POM that names it only under parent fails here.
        if (StringUtils.isAnyBlank(groupId, artifactId, version)) {
            throw new IllegalStateException("The POM does not name groupId, artifactId and version");
        }
        return new MavenArtifactInfo(groupId, artifactId, version, packaging);
    }

    /**
     * @return "&lt;artifactId&gt;-&lt;version&gt;.pom"
     */
    public static String getPomFileName(MavenArtifactInfo artifactInfo) {
        return artifactInfo.getArtifactId() + "-" + artifactInfo.getVersion() + ".pom";
    }

    /**
     * @return the group id as a repository path: dots become slashes
     */
    public static String escapeGroupPath(String groupId) {
        // "org.apache.maven" becomes "org/apache/maven".
        return groupId == null ? null : groupId.replace('.', '/');
    }

    private static String generatePom(String groupId, String artifactId, String version) {
        // Blank values are rejected before any text is built, so the generated POM always names
        // all three coordinates.
        if (StringUtils.isAnyBlank(groupId, artifactId, version)) {
            throw new IllegalStateException("pom.properties does not name groupId, artifactId and version");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"
                + "  <modelVersion>4.0.0</modelVersion>\n"
                + "  <groupId>" + groupId + "</groupId>\n"
                + "  <artifactId>" + artifactId + "</artifactId>\n"
                + "  <version>" + version + "</version>\n"
                + "  <description>POM was created from the archive's pom.properties</description>\n"
                + "</project>\n";
    }

    private static Document parseXml(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any document with a DOCTYPE declaration fails to parse, so no external entities or
            // DTDs are processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalStateException("Failed to parse POM: " + e.getMessage(), e);
        }
    }

    private static Element child(Element parent, String name) {
        // A null parent yields null, which lets callers chain lookups on an optional element such
        // as parent.
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // The factory is not namespace-aware, so getLocalName() is null and the full tag name
            // is compared. A prefixed tag such as "m:groupId" then does not match.
            if (node instanceof Element element && name.equals(element.getLocalName() != null ? element.getLocalName() : element.getTagName())) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // trimToNull turns whitespace-only text into null, so defaultIfBlank falls back for it.
        return element == null ? null : StringUtils.trimToNull(element.getTextContent());
    }
}

/*
 * Builds a protobuf PackageIndexEvent that wraps a CreatePackageIndexEvent, taking its data from a
 * MetadataPackage and a map of application properties; a public overload also fills user
 * properties on a delete-event builder. convert creates the outer and create builders, then runs
 * three helpers in a fixed order: package-level fields, application properties, then version data.
 * The create builder is attached to the outer event only after all three have run. Helpers write
 * repo package type, repo name and lead file path on the outer builder and everything else on the
 * create builder. Only the first version and that version's first repo are read.
 */
package org.talleto.metadata.service.indexer;

import com.jfrog.artifactory.packageindexed.CreatePackageIndexEventOuterClass;
import com.jfrog.artifactory.packageindexed.DeletePackageIndexEventOuterClass;
import com.jfrog.artifactory.packageindexed.FileInfoOuterClass;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass;
import com.jfrog.artifactory.packageindexed.QualifierOuterClass;
import com.jfrog.artifactory.packageindexed.UserPropertyOuterClass;

import java.util.Collection;
import java.util.Map;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.talleto.update.md.MetadataConverterUtils;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionRepo;

@UtilityClass
public class PackageIndexEventConverter {

    /**
     * Converts a MetadataPackage to a PackageIndexEvent protobuf message
     * 
     * @param metadataPackage The metadata package to convert
     * @param applicationProperties Application properties to include
     * @return PackageIndexEvent protobuf message
     */
    public static PackageIndexEventOuterClass.PackageIndexEvent convert(
        MetadataPackage metadataPackage,
        Map<String, String> applicationProperties
    ) {
        PackageIndexEventOuterClass.PackageIndexEvent.Builder packageIndexEvent = 
            PackageIndexEventOuterClass.PackageIndexEvent.newBuilder();
        
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent = 
            CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.newBuilder();

        // All three helpers must run before the create builder is attached below. Passing a
        // builder to a generated protobuf setter stores that builder's build() result at the
        // moment of the call, so anything written to the create builder afterwards would be lost.
        setPackageLevelProperties(packageIndexEvent, createEvent, metadataPackage);
        setApplicationProperties(createEvent, applicationProperties);
        setVersionData(packageIndexEvent, createEvent, metadataPackage);
        
        packageIndexEvent.setCreatePackageIndexEvent(createEvent);
        return packageIndexEvent.build();
    }

    private static void setPackageLevelProperties(
        PackageIndexEventOuterClass.PackageIndexEvent.Builder packageIndexEvent,
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataPackage metadataPackage
    ) {
        // Only element 0 of the returned key array is used, as the stored package type.
        String[] uniqueKey = MetadataConverterUtils.getPackageUniqueKey(metadataPackage);
        String storePackageType = uniqueKey[0];
        
        // Generated protobuf string setters throw NullPointerException on null, which is why each
        // optional field here is checked before it is set.
        if (storePackageType != null) {
            createEvent.setStoredPackageType(storePackageType);
        }
        
        if (metadataPackage.getName() != null) {
            createEvent.setName(metadataPackage.getName());
        }
        
        // Empty or whitespace-only descriptions are left unset, whereas name is copied whenever it
        // is non-null, even if empty.
        if (StringUtils.isNotBlank(metadataPackage.getDescription())) {
            createEvent.setDescription(metadataPackage.getDescription());
        }
        
        if (metadataPackage.getPackageType() != null) {
            // Repo package type belongs to the outer event, not to the create event.
            packageIndexEvent.setRepoPackageType(metadataPackage.getPackageType());
        }
        
        // Rating is copied without a presence check.
        createEvent.setRating(metadataPackage.getRating());
        
        setLicenses(createEvent, metadataPackage);
        
        if (metadataPackage.getIssuesUrl() != null) {
            createEvent.setIssuesUrl(metadataPackage.getIssuesUrl());
        }
    }

    private static void setLicenses(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataPackage metadataPackage
    ) {
        if (metadataPackage.getLicenses() != null) {
            // License names are appended in list order, and duplicates are kept. Null licenses and
            // licenses without a name are dropped.
            metadataPackage.getLicenses().forEach(lic -> {
                if (lic != null && lic.getName() != null) {
                    createEvent.addLicenses(lic.getName());
                }
            });
        }
    }

    private static void setApplicationProperties(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        Map<String, String> applicationProperties
    ) {
        // applicationProperties must be non-null, because forEach on null throws. Each entry with
        // a non-null key and value becomes its own internal property with a single value. For
        // example, {"a"="1", "b"=null} yields one property "a" with the values ["1"].
        applicationProperties.forEach((k, v) -> {
            if (k != null && v != null) {
                createEvent.addInternalPropertiesBuilder()
                    .setName(k)
                    .addValues(v);
            }
        });
    }

    private static void setVersionData(
        PackageIndexEventOuterClass.PackageIndexEvent.Builder packageIndexEvent,
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataPackage metadataPackage
    ) {
        // A package with a null or empty version list contributes only its package-level modified
        // time; version, qualifiers, tags, files and repo info stay unset.
        if (metadataPackage.getVersions() == null || metadataPackage.getVersions().isEmpty()) {
            // Fallback to package level modified time if no versions
            if (metadataPackage.getModified() != null) {
                createEvent.setModified(metadataPackage.getModified());
            }
            return;
        }
        
        // Only the first version in list order is used. For a list of versions [1.0, 2.0], nothing
        // from 2.0 reaches the event. A null first element leaves all version-derived fields
        // unset, including modified.
        MetadataVersion version = metadataPackage.getVersions().getFirst();
        if (version == null) {
            return;
        }
        
        setQualifiers(createEvent, version);
        setTags(createEvent, version);
        setUserProperties(createEvent, version);
        setVersionAndModified(createEvent, version, metadataPackage);
        setRepoInfo(packageIndexEvent, createEvent, version);
        setFiles(createEvent, version);
    }

    private static void setQualifiers(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataVersion version
    ) {
        if (version.getQualifiers() == null || version.getQualifiers().isEmpty()) {
            return;
        }
        // A qualifier is added only when it has both a name and a value; partial qualifiers are
        // dropped entirely.
        version.getQualifiers().forEach(q -> {
            if (q != null && q.getName() != null && q.getValue() != null) {
                createEvent.addQualifiers(
                    QualifierOuterClass.Qualifier.newBuilder()
                        .setName(q.getName())
                        .setValue(q.getValue())
                        .build()
                );
            }
        });
    }

    private static void setTags(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataVersion version
    ) {
        if (version.getTags() == null) {
            return;
        }
        // Only the tag's value is sent; tags with a null value are skipped.
        version.getTags().forEach(tag -> {
            if (tag != null && tag.getValue() != null) {
                createEvent.addTags(tag.getValue());
            }
        });
    }

    private static void setUserProperties(
        @NonNull CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        @NonNull MetadataVersion version
    ) {
        if (version.getUserProperties() == null) {
            return;
        }
        
        version.getUserProperties().forEach(userProperty -> {
            // A property with a null value list is skipped. Inside the list, null values are
            // filtered out individually.
            if (userProperty != null && userProperty.getName() != null && userProperty.getValues() != null) {
                UserPropertyOuterClass.UserProperty.Builder propertyBuilder = 
                    UserPropertyOuterClass.UserProperty.newBuilder()
                        .setName(userProperty.getName());
                userProperty.getValues().forEach(val -> {
                    if (val != null) {
                        propertyBuilder.addValues(val);
                    }
                });
                // Omits properties whose values were all null. For example, values [null, "x"]
                // gives ["x"] and is added, while [null] adds nothing.
                if (propertyBuilder.getValuesCount() > 0) {
                    createEvent.addUserProperties(propertyBuilder.build());
                }
            }
        });
    }

    private static void setVersionAndModified(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataVersion version,
        MetadataPackage metadataPackage
    ) {
        if (version.getName() != null) {
            createEvent.setVersion(version.getName());
        }
        
        // The version's modified time takes precedence, and the package's modified time is used
        // only when the version has none.
        if (version.getModified() != null) {
            createEvent.setModified(version.getModified());
        } else if (metadataPackage.getModified() != null) {
            createEvent.setModified(metadataPackage.getModified());
        }
    }

    private static void setRepoInfo(
        PackageIndexEventOuterClass.PackageIndexEvent.Builder packageIndexEvent,
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataVersion version
    ) {
        if (version.getRepos() == null || version.getRepos().isEmpty()) {
            return;
        }
        
        // Only the first repo of the version is used; a null first repo leaves repo name, lead
        // file path and repo type all unset.
        MetadataVersionRepo repo = version.getRepos().getFirst();
        if (repo == null) {
            return;
        }
        
        if (repo.getName() != null) {
            packageIndexEvent.setRepoName(repo.getName());
        }
        
        if (repo.getLeadFilePath() != null) {
            packageIndexEvent.setLeadFilePath(repo.getLeadFilePath());
        }
        
        // Any exception from reading or setting the type leaves repo type unset, but the repo name
        // and lead file path already written to the outer builder are kept.
        try {
            String type = repo.getType();
            if (type != null) {
                createEvent.setRepoType(type);
            }
        } catch (Exception e) {
            // repo type is optional; failures are ignored
        }
    }

    private static void setFiles(
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder createEvent,
        MetadataVersion version
    ) {
        if (version.getFiles() == null) {
            return;
        }
        version.getFiles().forEach(f -> {
            // Files without a name are not added at all.
            if (f.getName() != null) {
                FileInfoOuterClass.FileInfo.Builder fileBuilder = 
                    FileInfoOuterClass.FileInfo.newBuilder()
                        .setName(f.getName());
                
                // Fields are set in order, so an exception partway keeps what came before it. For
                // example, if getSha256 throws, the name, length, lead flag and sha1 are kept,
                // while sha256 and md5 are missing.
                try {
                    long length = f.getLength();
                    fileBuilder.setLength(length);
                    fileBuilder.setLead(f.isLead());
                    
                    String sha1 = f.getSha1();
                    if (sha1 != null) {
                        fileBuilder.setSha1(sha1);
                    }
                    
                    String sha256 = f.getSha256();
                    if (sha256 != null) {
                        fileBuilder.setSha256(sha256);
                    }
                    
                    String md5 = f.getMd5();
                    if (md5 != null) {
                        fileBuilder.setMd5(md5);
                    }
                } catch (Exception e) {
                    // optional file details; the file is added with what was set
                }
                // The file is added even when the try block above failed, carrying at least its
                // name.
                createEvent.addFiles(fileBuilder.build());
            }
        });
    }

    /**
     * Helper to add user properties to a delete event builder
     * 
     * @param deleteEvent The delete event builder
     * @param propsMap Map of property names to values
     */
    public static void setUserProperties(
        @NonNull DeletePackageIndexEventOuterClass.DeletePackageIndexEvent.Builder deleteEvent,
        Map<String, Collection<String>> propsMap
    ) {
        // A null or empty map leaves the delete builder unchanged.
        if (propsMap == null || propsMap.isEmpty()) {
            return;
        }
        
        propsMap.forEach((name, values) -> {
            // Entries with a null name or a null or empty value collection are skipped. Null
            // values are filtered out, and a property is added only if at least one value remains.
            if (name != null && values != null && !values.isEmpty()) {
                UserPropertyOuterClass.UserProperty.Builder propBuilder = 
                    UserPropertyOuterClass.UserProperty.newBuilder().setName(name);
                values.forEach(val -> {
                    if (val != null) {
                        propBuilder.addValues(val);
                    }
                });
                if (propBuilder.getValuesCount() > 0) {
                    deleteEvent.addUserProperties(propBuilder.build());
                }
            }
        });
    }
}

/*
 * Builds a PackageIndexEvent envelope around a CreatePackageIndexEvent from a MetadataPackage plus
 * a map of application-layer properties. convert fills one shared event builder in sequence:
 * package-level fields, then application properties as internal properties, then data taken from
 * the first version only (qualifiers, tags, user properties, version name and modified time, first
 * repo, files). Source values that are null are skipped rather than written, because protobuf
 * builder setters throw NullPointerException on null. The helpers share nothing but the event
 * builder passed to them, and nothing is kept between calls.
 */
package org.talleto.jfbus;

import com.jfrog.artifactory.packageindexed.CreatePackageIndexEventOuterClass;
import com.jfrog.artifactory.packageindexed.FileInfoOuterClass;
import com.jfrog.artifactory.packageindexed.PackageIndexEventOuterClass;
import com.jfrog.artifactory.packageindexed.QualifierOuterClass;
import com.jfrog.artifactory.packageindexed.UserPropertyOuterClass;

import java.util.Map;

import lombok.experimental.UtilityClass;

import org.talleto.update.md.MetadataConverterUtils;
import org.jfrog.metadata.client.model.MetadataPackage;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionRepo;

/**
 * Utility class for converting MetadataPackage to PackageIndexEvent proto messages.
 *
 */
@UtilityClass
public final class PackageIndexEventConverter {

    /**
     * Converts a MetadataPackage to a PackageIndexEvent proto message.
     *
     * @param metadataPackage       The MetadataPackage to convert
     * @param applicationProperties Additional properties from the application layer
     * @return A PackageIndexEvent containing an CreatePackageIndexEvent
     */
    public static PackageIndexEventOuterClass.PackageIndexEvent convert(MetadataPackage metadataPackage,
                                                                       Map<String, String> applicationProperties) {
        PackageIndexEventOuterClass.PackageIndexEvent.Builder envelope = PackageIndexEventOuterClass.PackageIndexEvent.newBuilder();
        CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder = CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.newBuilder();

        setPackageLevelProperties(eventBuilder, metadataPackage);
        setApplicationProperties(eventBuilder, applicationProperties);
        setVersionData(eventBuilder, metadataPackage);

        // Passing the builder builds the nested CreatePackageIndexEvent at this point, so every
        // helper must have run before this line.
        envelope.setCreatePackageIndexEvent(eventBuilder);
        return envelope.build();
    }

    private static void setPackageLevelProperties(
            CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder,
            MetadataPackage metadataPackage
    ) {
        // Only the first element of the unique-key array is used, as the stored package type.
        String storePackageType = MetadataConverterUtils.getPackageUniqueKey(metadataPackage)[0];
        if (storePackageType != null) {
            eventBuilder.setStoredPackageType(storePackageType);
        }

        if (metadataPackage.getName() != null) {
            eventBuilder.setName(metadataPackage.getName());
        }

        if (metadataPackage.getPackageType() != null) {
            eventBuilder.setRepoPackageType(metadataPackage.getPackageType());
        }

        eventBuilder.setRating(metadataPackage.getRating());

        setLicenses(eventBuilder, metadataPackage);

        if (metadataPackage.getIssuesUrl() != null) {
            eventBuilder.setIssuesUrl(metadataPackage.getIssuesUrl());
        }
    }

    private static void setLicenses(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataPackage metadataPackage) {
        if (metadataPackage.getLicenses() != null) {
           // Entries that are null or have no name are dropped, so the event can list fewer
           // licenses than the source package.
           metadataPackage.getLicenses().forEach(lic -> {
               if (lic == null || lic.getName() == null) {
                   return;
               }
               eventBuilder.addLicenses(lic.getName());
           });
        }
    }

    private static void setApplicationProperties(
            CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder,
            Map<String, String> applicationProperties
    ) {
        // Each entry with a non-null key and value becomes one internal property holding exactly
        // one value; for example {"a":"1", "b":null} yields a single property "a" with values
        // ["1"].
        applicationProperties.forEach((k,v) -> {
            if (k != null && v != null) {
                eventBuilder.addInternalPropertiesBuilder()
                        .setName(k)
                        .addValues(v)
                        ;
            }
        });
    }

    private static void setVersionData(
            CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder,
            MetadataPackage metadataPackage
    ){
        // With no versions, the package's modified time is the only version-related field copied;
        // qualifiers, tags, files and repo info stay empty.
        if (metadataPackage.getVersions() == null || metadataPackage.getVersions().isEmpty()) {
            if (metadataPackage.getModified() != null) {
                eventBuilder.setModified(metadataPackage.getModified());
            }
            return;
        }

        // Only the first version is converted and any later versions are ignored; a null first
        // entry returns here, leaving the modified time unset as well.
        MetadataVersion version = metadataPackage.getVersions().getFirst();
        if (version == null) {
            return;
        }

        setQualifiers(eventBuilder, version);
        setTags(eventBuilder, version);
        setUserProperties(eventBuilder, version);
        setVersionAndModified(eventBuilder, version, metadataPackage);
        setRepoInfo(eventBuilder, version);
        setFiles(eventBuilder, version);
    }

    private static void setQualifiers(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version) {
        if (version.getQualifiers() == null || version.getQualifiers().isEmpty()) {
            return;
        }

        version.getQualifiers().forEach(q -> {
            if (q == null || q.getName() == null || q.getValue() == null) {
                return;
            }
            eventBuilder.addQualifiers(
                    QualifierOuterClass.Qualifier.newBuilder()
                            .setName(q.getName())
                            .setValue(q.getValue())
                            .build()
            );
        });
    }
    
    private static void setTags(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version) {
        if (version.getTags() == null) {
            return;
        }

        version.getTags().forEach(tag -> {
            if (tag == null || tag.getValue() == null) {
                return;
            }
            eventBuilder.addTags(tag.getValue());
        });
    }

    private static void setUserProperties(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version) {
        if (version.getUserProperties() == null) {
            return;
        }

        version.getUserProperties().forEach(userProperty -> {
            // A property with no name or no value list is skipped entirely rather than emitted
            // empty.
            if (userProperty == null || userProperty.getName() == null || userProperty.getValues() == null) {
                return;
            }

            UserPropertyOuterClass.UserProperty.Builder userPropBuilder = UserPropertyOuterClass.UserProperty.newBuilder()
                    .setName(userProperty.getName());

            userProperty.getValues().forEach(val -> {
                if (val != null) {
                    userPropBuilder.addValues(val);
                }
            });

            // The property is kept only if at least one non-null value survived; for example
            // values [null, "x"] give a property with ["x"], while [null] gives no property at
            // all.
            if (userPropBuilder.getValuesCount() > 0) {
                eventBuilder.addUserProperties(userPropBuilder.build());
            }
        });
    }

    private static void setVersionAndModified(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version, MetadataPackage metadataPackage) {
        if (version.getName() != null) {
            eventBuilder.setVersion(version.getName());
        }

        // The version's modified time wins, and the package's modified time is used only when the
        // version has none.
        if (version.getModified() != null) {
            eventBuilder.setModified(version.getModified());
        } else if (metadataPackage.getModified() != null) {
            eventBuilder.setModified(metadataPackage.getModified());
        }
    }

    private static void setRepoInfo(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version) {
        if (version.getRepos() == null || version.getRepos().isEmpty()) {
            return;
        }

        // Only the first repo of the version is used, for both the repo name and the repo type.
        MetadataVersionRepo repo = version.getRepos().getFirst();
        if (repo == null) {
            return;
        }

        if (repo.getName() != null) {
            eventBuilder.setRepoName(repo.getName());
        }

        // If reading the type throws, the exception is swallowed, so the event keeps the repo name
        // already set but has no repo type.
        try {
            String type = repo.getType();
            if (type != null) {
                eventBuilder.setRepoType(type);
            }
        } catch (Exception ignored) {
        }
    }

    private static void setFiles(CreatePackageIndexEventOuterClass.CreatePackageIndexEvent.Builder eventBuilder, MetadataVersion version) {
        if (version.getFiles() == null) {
            return;
        }

        version.getFiles().forEach(f -> {
            // Files without a name are left out, since the name is the one field every FileInfo is
            // built with.
            if (f.getName() == null) {
                return;
            }

            FileInfoOuterClass.FileInfo.Builder fb = FileInfoOuterClass.FileInfo.newBuilder().setName(f.getName());

            // If a getter in this block throws, the fields set before it stay on the builder and
            // the file is still added; for example, if getSha256 throws, length, lead and sha1 are
            // kept while sha256 and md5 are absent.
            try {
                long length = f.getLength();
                fb.setLength(length);
                fb.setLead(f.isLead());

                String sha1 = f.getSha1();
                if (sha1 != null) {
                    fb.setSha1(sha1);
                }

                String sha256 = f.getSha256();
                if (sha256 != null) {
                    fb.setSha256(sha256);
                }

                String md5 = f.getMd5();
                if (md5 != null) {
                    fb.setMd5(md5);
                }
            } catch (Exception ignored) {
            }

            eventBuilder.addFiles(fb.build());
        });
    }
}

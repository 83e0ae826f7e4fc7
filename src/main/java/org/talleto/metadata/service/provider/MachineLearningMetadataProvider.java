/*
 * Supplies metadata for machine learning repositories that hold models and datasets. A path ending
 * in model-manifest.json or dataset-manifest.json is a lead artifact. Package-consumption leads
 * also include auxiliary files under an artifacts folder with no model folder before it. A dataset
 * entity type makes the package type machinelearningdataset, and resolvePkgId then rewrites the
 * pkgid the superclass built to carry that type. Name and version come from properties keyed by
 * the repo type plus .name or .version.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MachineLearningMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.MachineLearning;

    final static String MODEL_LEAD_FILE_NAME = "model-manifest.json";
    final static String DATASET_LEAD_FILE_NAME = "dataset-manifest.json";
    final static String PROP_ENTITY_TYPE = ".entity.type";
    final static String MACHINELEARNING_DATASET_TYPE = "machinelearningdataset";
    final static String ARTIFACTS = "artifacts";
    final static String MODEL = "model";
    final static String DATASET = "dataset";


    MachineLearningMetadataProvider() {
        super(RepoType.MachineLearning);
        setTypeSpecificMetadataTemplate(new MachineLearningTypeSpecificMetadataTemplate());
    }


    //lead repoPaths end with either model-manifest.json or dataset-manifest.json
    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        return repoPath.getPath().endsWith(MODEL_LEAD_FILE_NAME) || repoPath.getPath().endsWith(DATASET_LEAD_FILE_NAME);
    }

    // returns true if it is a lead or auxiliary file
    @Override
    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        return isLeadArtifact(repoPath) || isAuxiliaryFile(repoPath);
    }

    // an auxiliary file has /artifacts/ in its repoPath with no /model/ before it
    private boolean isAuxiliaryFile(RepoPath repoPath) {
        String path = repoPath.getPath();

        int artifactsIndex = path.indexOf("/" + ARTIFACTS + "/");
        if (artifactsIndex != -1) {
            // lastIndexOf searches backward from the artifacts index, so only a model folder
            // before artifacts counts. For example, a/model/artifacts/w.bin has /model/ at index 1
            // and is not auxiliary, while data/v1/artifacts/a.csv has no model folder and is
            // auxiliary.
            int modelIndex = path.lastIndexOf("/" + MODEL + "/", artifactsIndex);
            // a path without /model/ before artifacts is taken as a dataset path
            return modelIndex == -1;
        }
        return false;
    }

    @Override
    protected String getType(@Nonnull Properties properties) {
        String entityType = valueForKey(properties, getRepoType().getType() + PROP_ENTITY_TYPE);
        // The comparison ignores case, so dataset or DATASET both select the dataset type. A
        // missing or other value falls through to the repo type.
        if (entityType != null && entityType.equalsIgnoreCase(DATASET)) {
            return MACHINELEARNING_DATASET_TYPE;
        }
        return type.getType();    // Return the repo type for other cases
    }

    @Override
    protected void resolvePkgId(MutableMetadataEntityBOM bom, Properties properties, FileInfo fileInfo) {
        super.resolvePkgId(bom, properties, fileInfo);
        String pkgType = getType(properties);
        // Only dataset packages are rewritten; other types keep the pkgid the superclass built.
        if (!pkgType.equals(MACHINELEARNING_DATASET_TYPE)) {
            return;
        }
        //pkgid will have machinelearningdataset at its start when pkg type is dataset
        String currentPkgId = bom.getPkgid();
        // replaceFirst treats the repo type text as a regular expression and swaps only its first
        // match for machinelearningdataset.
        String newPkgId = currentPkgId.replaceFirst(RepoType.MachineLearning.getType(), MACHINELEARNING_DATASET_TYPE);
        log.debug("MachineLearning PkgId: {} for pkgName: {} pkgVersion: {} and pkgType: {}", newPkgId, bom.getName(), bom.getVersion(), pkgType);
        bom.setPkgid(newPkgId);
    }

    @Data
    class MachineLearningTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        private static final String CREATE_DATE_SUFFIX = ".create.date";

        private Set<String> excludedUserProperties = Set.of(
                getRepoType().getType() + ".name",
                getRepoType().getType() + ".version",
                getRepoType().getType() + CREATE_DATE_SUFFIX,
                getRepoType().getType() + PROP_ENTITY_TYPE
        );

        @Override
        @Nullable
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
          return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(getRepoType().getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(getRepoType().getType() + ".version");
        }


        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            // These are full file names, not extensions, and they match the suffixes that
            // isLeadArtifact tests.
            return Set.of(MODEL_LEAD_FILE_NAME, DATASET_LEAD_FILE_NAME);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Uses the same lookup as getPkgidSuffix, so name and pkgid suffix give the same
            // value.
            return getNameKey().map(key -> valueForKey(properties, key)).orElse(null);
        }


    }
}

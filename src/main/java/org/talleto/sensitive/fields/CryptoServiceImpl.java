/*
 * Encrypts, decrypts, re-encrypts and masks sensitive fields inside configuration objects. Every
 * operation first collects field descriptors with SensitiveFieldCollector and runs each descriptor
 * through its handler's validate before the first change is made. The handler for a descriptor is
 * the first one in the injected list whose supports accepts it. Single-object methods change the
 * given root in place, while the collection methods work on RepoConfig copies and return those
 * copies. The ArtifactoryHome is resolved at startup and looked up again on later calls while it
 * is still null.
 */
package org.talleto.sensitive.fields;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.crypto.CryptoService;
import org.talleto.api.sensitive.SensitiveCustomHttpHeaderValueDecryptor;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigCopyFactory;
import org.talleto.util.LogUtil;
import org.talleto.util.StopWatchUtil;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Slf4j
@Component
public class CryptoServiceImpl implements SensitiveCustomHttpHeaderValueDecryptor, CryptoService {

  /**
   * Order matters, because resolveHandler returns the first match. List.copyOf makes the list
   * unmodifiable and rejects null handlers.
   */
  private final List<SensitiveFieldHandler> sensitiveFieldHandlers;

  private ArtifactoryHome artifactoryHome;

  public CryptoServiceImpl(List<SensitiveFieldHandler> sensitiveFieldHandlers) {
    this.sensitiveFieldHandlers = List.copyOf(sensitiveFieldHandlers);
  }

  /**
   * Prefers the statically bound home, then the application context's home. It returns null when
   * neither exists.
   */
  private static ArtifactoryHome resolveArtifactoryHome() {
    if (ArtifactoryHome.isBound()) {
      return ArtifactoryHome.get();
    }

    ArtifactoryContext context = ContextHelper.get();
    return context != null ? context.getArtifactoryHome() : null;
  }

  @PostConstruct
  public void init() {
    // Can leave the field null if no home is available yet at startup.
    this.artifactoryHome = resolveArtifactoryHome();
  }

  private ArtifactoryHome getArtifactoryHome() {
    // While the home is still null, every call tries to resolve it again. Once found, it is
    // cached.
    if (artifactoryHome == null) {
      artifactoryHome = resolveArtifactoryHome();
    }
    return artifactoryHome;
  }

  @VisibleForTesting
  void validate(Object root) {
    validateDescriptors(discoverSensitiveFields(root));
  }

  @Override
  public void encryptSensitiveFields(Collection<?> objects) {
    // A null collection throws, but null elements are skipped.
    Objects.requireNonNull(objects, "objects");
    for (Object object : objects) {
      if (object != null) {
        encryptSensitiveFields(object);
      }
    }
  }

  public void encryptSensitiveFields(Object root) {
    // Without a key, nothing is validated or encrypted and the fields keep their current values.
    if (!isArtifactoryKeyAvailable()) {
      log.debug("Skipping sensitive-field encryption: no Artifactory key present");
      return;
    }
    List<SensitiveFieldDescriptor> descriptors = discoverSensitiveFields(root);
    // Validation covers every descriptor before the first encryption starts.
    validateDescriptors(descriptors);
    if (descriptors.isEmpty()) {
      return;
    }
    for (SensitiveFieldDescriptor descriptor : descriptors) {
      resolveHandler(descriptor).encrypt(descriptor);
    }
  }

  public void reEncryptSensitiveFields(Object root, EncryptionWrapper newArtifactoryWrapper) {
    List<SensitiveFieldDescriptor> descriptors = discoverSensitiveFields(root);
    validateDescriptors(descriptors);
    if (descriptors.isEmpty()) {
      return;
    }
    // The wrapper is only required when there is something to re-encrypt, so a null wrapper passes
    // for an object without sensitive fields.
    Objects.requireNonNull(newArtifactoryWrapper, "newArtifactoryWrapper");
    for (SensitiveFieldDescriptor descriptor : descriptors) {
      SensitiveFieldHandler handler = resolveHandler(descriptor);
      // Each field is decrypted with the current key first, so that encryptForKeyRotation works
      // from the plain value.
      handler.decrypt(descriptor);
      handler.encryptForKeyRotation(newArtifactoryWrapper, descriptor);
    }
  }

  public void decryptSensitiveFields(Object root) {
    List<SensitiveFieldDescriptor> descriptors = discoverSensitiveFields(root);
    validateDescriptors(descriptors);
    // Unlike encryption, this runs without checking that a key is present.
    for (SensitiveFieldDescriptor descriptor : descriptors) {
      resolveHandler(descriptor).decrypt(descriptor);
    }
  }

  public void maskSensitiveFields(Object root) {
    List<SensitiveFieldDescriptor> descriptors = discoverSensitiveFields(root);
    validateDescriptors(descriptors);
    for (SensitiveFieldDescriptor descriptor : descriptors) {
      resolveHandler(descriptor).mask(descriptor);
    }
  }

  public String decryptStoredValue(String storedValue) {
    // Null, empty and blank values come back unchanged, as does any value when no home can be
    // resolved.
    if (StringUtils.isBlank(storedValue)) {
      return storedValue;
    }
    ArtifactoryHome home = getArtifactoryHome();
    if (home == null) {
      return storedValue;
    }
    return CryptoHelper.decryptIfNeeded(home, storedValue);
  }

  @Override
  public <T> List<T> decrypt(Collection<T> objects) {
    return copyAndProcess(objects, this::decryptSensitiveFields);
  }

  @Override
  public <T> List<T> mask(Collection<T> objects) {
    return copyAndProcess(objects, this::maskSensitiveFields);
  }

  public <T> List<T> reEncrypt(Collection<T> objects, EncryptionWrapper encryptionWrapper) {
    Objects.requireNonNull(encryptionWrapper, "encryptionWrapper");
    // This requires the statically bound home; the context fallback used elsewhere is not
    // consulted here.
    if (!ArtifactoryHome.isBound() || !CryptoHelper.hasArtifactoryKey(ArtifactoryHome.get())) {
      throw new IllegalStateException("Cannot reEncrypt: Artifactory encryption key not available");
    }
    StopWatch stopWatch = new StopWatch();
    final List<T> result;
    try {
      // The whole copy-and-re-encrypt pass is timed. Any failure is rethrown as
      // IllegalStateException carrying the affected repository keys.
      result = StopWatchUtil.measureTime(
          stopWatch,
          () -> copyAndProcess(objects, obj -> reEncryptSensitiveFields(obj, encryptionWrapper)));
    } catch (Exception e) {
      String errMsg = "ReEncrypt failed for objects: " + keysSummary(objects);
      log.error(errMsg, e);
      throw new IllegalStateException(errMsg, e);
    }
    LogUtil.log(log, Level.DEBUG, "Sensitive object re-encrypt took: {}ms", stopWatch.getTotalTimeMillis());
    return result;
  }

  /**
   * The output keeps the input's size and order, with nulls passed through. [a, null] becomes
   * [processed copy of a, null], and a null collection gives an empty list.
   */
  private <T> List<T> copyAndProcess(Collection<T> objects, Consumer<T> processor) {
    if (objects == null) {
      return List.of();
    }
    List<T> result = new ArrayList<>(objects.size());
    for (T object : objects) {
      if (object == null) {
        result.add(null);
        continue;
      }
      T copy = copyForCrypto(object);
      processor.accept(copy);
      result.add(copy);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T> T copyForCrypto(T object) {
    Objects.requireNonNull(object, "object");
    if (object instanceof RepoConfig rc) {
      RepoConfig repoCopy = RepoConfigCopyFactory.copy(rc);
      if (repoCopy == null) {
        throw new IllegalStateException("RepoConfigCopyFactory.copy returned null for key: " + rc.getKey());
      }
      return (T) repoCopy;
    }
    throw new IllegalArgumentException(
        "Crypto copy is only supported for "
            + RepoConfig.class.getName()
            + ", got: "
            + object.getClass().getName());
  }

  private static String keysSummary(Collection<?> objects) {
    if (objects == null) {
      return "[]";
    }
    // Keys of RepoConfig elements only, so configs "a" and "b" plus a non-RepoConfig give "[a,
    // b]".
    return objects.stream()
        .filter(o -> o instanceof RepoConfig)
        .map(o -> ((RepoConfig) o).getKey())
        .collect(Collectors.joining(", ", "[", "]"));
  }

  public List<SensitiveFieldDescriptor> discoverSensitiveFields(Object root) {
    return SensitiveFieldCollector.collect(root);
  }

  private void validateDescriptors(List<SensitiveFieldDescriptor> descriptors) {
    for (SensitiveFieldDescriptor descriptor : descriptors) {
      resolveHandler(descriptor).validate(descriptor);
    }
  }

  private SensitiveFieldHandler resolveHandler(SensitiveFieldDescriptor descriptor) {
    // A descriptor that no handler supports fails with IllegalStateException naming its class and
    // field.
    for (SensitiveFieldHandler handler : sensitiveFieldHandlers) {
      if (handler.supports(descriptor)) {
        return handler;
      }
    }
    throw new IllegalStateException(
        "No handler registered for sensitive descriptor "
            + descriptor.getClass().getName()
            + " on field "
            + descriptor.getField());
  }

  private boolean isArtifactoryKeyAvailable() {
    ArtifactoryHome home = getArtifactoryHome();
    // Needs both a resolvable home and a key in that home.
    return home != null && CryptoHelper.hasArtifactoryKey(home);
  }
}

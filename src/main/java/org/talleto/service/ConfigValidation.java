/*
 * Runs Bean Validation on an object, and first on each element when the object is Iterable,
 * turning any constraint violations into one IllegalStateException. validate and
 * validateCollection call each other, so nested iterables are checked at every level, and a
 * validator is requested from the constructor's factory on each call.
 */
package org.talleto.service;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ValidatorFactory;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidation {
  private static final Logger log = LoggerFactory.getLogger(ConfigValidation.class);
  private final ValidatorFactory validatorFactory;

  public ConfigValidation(ValidatorFactory factory) {
    this.validatorFactory = factory;
  }

  public void validateCollection(Iterable itr) {
    if (itr != null) {
      for (Object obj : itr) {
        validate(obj);
      }
    }
  }

  public ValidatorFactory getValidatorFactory() {
    return validatorFactory;
  }

  public void validate(Object object) {
    if (object != null) {
      // Elements are checked before the container itself, so the first failing element throws and
      // the container's own constraints are never checked.
      if (object instanceof Iterable) {
        validateCollection((Iterable) object);
      }
      long timer = System.currentTimeMillis();
      Set<ConstraintViolation<Object>> violations = validatorFactory.getValidator().validate(object);
      log.trace("validated Diff in {} milliseconds", System.currentTimeMillis() - timer);
      if (violations.size() > 0) {
        // A set keeps each distinct message once, and the joined order follows the set's iteration
        // order, not the order of the violations.
        Set<String> violationMessages = new HashSet<>();
        for (ConstraintViolation<Object> violation : violations) {
          violationMessages.add(violation.getMessage());
        }
        throw new IllegalStateException("Found config violations: " + String.join(", ", violationMessages));
      }
    }
  }
}

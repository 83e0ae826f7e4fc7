/*
 * Spring service that wraps one ConfigValidation and forwards validate and validateCollection to
 * it only while the centralConfigValidation setting is true.
 */
package org.talleto.service;

import jakarta.validation.Validation;

import org.talleto.common.ConstantValues;
import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.springframework.stereotype.Service;

@Service
public class ConfigValidationService {
  private final ConfigValidation configValidation;

  /**
   * ParameterMessageInterpolator fills in message parameters without evaluating expression
   * language, so the factory needs no expression-language implementation.
   */
  public ConfigValidationService() {
    this.configValidation = new ConfigValidation(
            Validation.byProvider(HibernateValidator.class).configure()
                    .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory());
  }

  public void validate(Object object){
    // The flag is read on every call, so validation can be switched on or off at runtime, and
    // while it is false nothing is checked and nothing throws.
    if (ConstantValues.centralConfigValidation.getBoolean()){
      configValidation.validate(object);
    }
  }

  public void validateCollection(Iterable itr) {
    if (ConstantValues.centralConfigValidation.getBoolean()){
      configValidation.validateCollection(itr);
    }
  }

}

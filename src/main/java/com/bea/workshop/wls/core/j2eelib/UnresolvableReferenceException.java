package com.bea.workshop.wls.core.j2eelib;

/**
 * No registered library module fits a reference.
 */
public final class UnresolvableReferenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnresolvableReferenceException(String message) {
    super(message);
  }
}

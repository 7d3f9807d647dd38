package com.bea.workshop.wls.core.j2eelib;

/**
 * Two registered library modules fit a reference equally well.
 */
public final class AmbiguousReferenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public AmbiguousReferenceException(String message) {
    super(message);
  }
}

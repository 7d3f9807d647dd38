package com.bea.workshop.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the providers that META-INF/services registers for a type, in their registered order.
 */
public final class ServiceProviderUtil {

  private ServiceProviderUtil() {
  }

  /**
   * Looks with the type's own class loader, which is the one that loaded this library inside Ant.
   */
  public static <T> Collection<T> getServiceProviders(Class<T> type) {
    List<T> providers = new ArrayList<T>();
    for (T provider : ServiceLoader.load(type, type.getClassLoader()))
      providers.add(provider);
    return providers;
  }
}

/*
 * Wraps one fixed object as a ComponentFactory whose create ignores the container and returns that
 * same instance on every call.
 */
package com.google.firebase.components;

/**
 * A factory that just returns a given value.
 */
final class ComponentValueFactory implements ComponentFactory {

  private final Object value;

  private ComponentValueFactory(Object value) {
    this.value = value;
  }

  public static ComponentFactory of(Object value) {
    return new ComponentValueFactory(value);
  }

  @Override
  public final Object create(ComponentContainer container) {
    return value;
  }
}

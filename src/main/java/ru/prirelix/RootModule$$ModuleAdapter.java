/*
 * Dagger adapter for RootModule. It injects nothing itself and only includes AndroidModule and
 * BootstrapModule. It is marked complete and not a library, so the graph built from those includes
 * is checked as a whole.
 */
package ru.prirelix;

import dagger.internal.ModuleAdapter;

/**
 * A manifest of {@link Module}s, {@link Injects}ed types, and static injections.
 *
 */
public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
      AndroidModule.class,
      BootstrapModule.class,
  };

  public RootModule$$ModuleAdapter() {
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override protected RootModule newModule() {
    return new RootModule();
  }
}

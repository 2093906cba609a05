/*
 * Dagger adapter for BootstrapModule. It declares PrirelixApplication as the only injected type,
 * creates the module, and registers the Otto Bus binding, whose provider calls provideOttoBus().
 */
package ru.prirelix;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

/**
 * A manifest of {@link Module}s, {@link Injects}ed types, and static injections.
 *
 */
public final class BootstrapModule$$ModuleAdapter extends ModuleAdapter<BootstrapModule> {
  private static final String[] INJECTS = { "members/ru.prirelix.PrirelixApplication" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public BootstrapModule$$ModuleAdapter() {
    // No overrides, not complete and a library module, matching the flags on BootstrapModule's
    // @Module annotation.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override protected BootstrapModule newModule() {
    return new BootstrapModule();
  }

  @Override public void getBindings(Map<String, Binding<?>> map) {
    // The binding is keyed by the Bus class name, which is the key the graph uses to find this
    // provider.
    map.put("com.squareup.otto.Bus", new ProvideOttoBusProvidesAdapter(module));
  }

  /**
   * Provides a linked binding for {@link com.squareup.otto.Bus}.
   */
  public static final class ProvideOttoBusProvidesAdapter extends Binding<Bus> implements Provider<Bus> {
    private final BootstrapModule module;

    public ProvideOttoBusProvidesAdapter(BootstrapModule module) {
      // The third argument marks the binding as a singleton, so the graph calls provideOttoBus()
      // once and reuses that Bus; the last argument names the provider method in error messages.
      super("com.squareup.otto.Bus", null, true, "ru.prirelix.BootstrapModule.provideOttoBus()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Bus get() {
      return module.provideOttoBus();
    }
  }
}

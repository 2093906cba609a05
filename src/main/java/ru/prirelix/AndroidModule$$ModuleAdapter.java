package ru.prirelix;

import android.app.Application;
import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

/**
 * A manifest of {@link Module}s, {@link Injects}ed types, and static injections.
 *
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AndroidModule$$ModuleAdapter() {
    // Injects, static injections, overrides false, includes, complete false and library true,
    // matching the @Module annotation.
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override protected AndroidModule newModule() {
    return new AndroidModule();
  }

  @Override public void getBindings(Map<String, Binding<?>> map) {
    // Keys are the fully qualified class names requested at injection sites, e.g. Ln.BaseConfig
    // asks for "android.app.Application".
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideAppContextProvidesAdapter(module));
  }

  /**
   * Provides a linked binding for {@link android.app.Application}.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final AndroidModule module;

    public ProvideApplicationProvidesAdapter(AndroidModule module) {
      super("android.app.Application", null, true, "ru.prirelix.AndroidModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * Provides a linked binding for {@link android.content.Context}.
   */
  public static final class ProvideAppContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final AndroidModule module;

    public ProvideAppContextProvidesAdapter(AndroidModule module) {
      super("android.content.Context", null, true, "ru.prirelix.AndroidModule.provideAppContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideAppContext();
    }
  }
}

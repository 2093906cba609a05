/*
 * Dagger binding that supplies Ln.BaseConfig through its Application constructor. attach obtains
 * the Application binding from the Linker, and each later get builds a new BaseConfig from it, so
 * get needs attach to have run first.
 */
package ru.prirelix.util;

import android.app.Application;

import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

public final class Ln$BaseConfig$$InjectAdapter extends Binding<Ln.BaseConfig> implements Provider<Ln.BaseConfig> {
  private Binding<Application> context;

  public Ln$BaseConfig$$InjectAdapter() {
    super("ru.prirelix.util.Ln$BaseConfig", "members/ru.prirelix.util.Ln$BaseConfig", false, ru.prirelix.util.Ln.BaseConfig.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Application>) linker.requestBinding("android.app.Application", ru.prirelix.util.Ln.BaseConfig.class);
  }

  @Override public ru.prirelix.util.Ln.BaseConfig get() {
    ru.prirelix.util.Ln.BaseConfig result = new ru.prirelix.util.Ln.BaseConfig(context.get());
    return result;
  }
}

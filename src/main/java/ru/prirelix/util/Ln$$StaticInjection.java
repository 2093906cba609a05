/*
 * Dagger adapter that fills Ln's static config and print fields: attach requests both bindings
 * from the Linker by their binary names, and inject later copies each binding's value into Ln, so
 * attach must run first.
 */
package ru.prirelix.util;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Ln$$StaticInjection extends StaticInjection {
  private Binding<Ln.BaseConfig> config;
  private Binding<Ln.Print> print;

  @Override public void attach(Linker linker) {
    config = (Binding<Ln.BaseConfig>) linker.requestBinding("ru.prirelix.util.Ln$BaseConfig", ru.prirelix.util.Ln.class);
    print = (Binding<Ln.Print>) linker.requestBinding("ru.prirelix.util.Ln$Print", ru.prirelix.util.Ln.class);
  }

  @Override public void inject() {
    ru.prirelix.util.Ln.config = config.get();
    ru.prirelix.util.Ln.print = print.get();
  }
}

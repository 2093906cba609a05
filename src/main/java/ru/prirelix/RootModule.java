/*
 * Root Dagger module; its only job is to include AndroidModule and BootstrapModule.
 */
package ru.prirelix;

import dagger.Module;

@Module(
        includes = {
                AndroidModule.class,
                BootstrapModule.class
        }
)
public class RootModule {

}

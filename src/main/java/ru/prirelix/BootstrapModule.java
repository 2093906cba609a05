/*
 * Dagger module that provides one graph-wide Otto Bus, with PrirelixApplication as its injection
 * target.
 */
package ru.prirelix;

import com.squareup.otto.Bus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(library = true,
		complete = false,
		injects = {
				PrirelixApplication.class
		}
)
public class BootstrapModule {

	@Provides
	@Singleton
	Bus provideOttoBus() {
		return new Bus();
	}

}

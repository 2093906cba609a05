package ru.prirelix;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Provides the Android objects of the graph. The graph is built in PrirelixApplication.onCreate
 * after the instance is set, so the application is known here.
 */
@Module(library = true,
		complete = false
)
public class AndroidModule {

	@Provides
	@Singleton
	Application provideApplication() {
		return PrirelixApplication.getInstance();
	}

	@Provides
	@Singleton
	Context provideAppContext() {
		return PrirelixApplication.getInstance().getApplicationContext();
	}

}

package ru.prirelix.nav;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;

public class CrashReportTest extends NavHost {

	/** A crash caught by ACRA goes, through the sender the app installed at its start, to the crash-report service. */
	@Test
	public void crashReportReachesTheServer() throws Exception {
		launch();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash 42"));
		waitFor(() -> server.lastCrashReport() != null);
		String report = server.lastCrashReport();
		assertTrue(report, report.contains("STACK_TRACE="));
		assertTrue(report, report.contains("test+crash+42"));
	}
}

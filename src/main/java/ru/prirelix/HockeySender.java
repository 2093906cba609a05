package ru.prirelix;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import ru.prirelix.api.PrirelixAPI;

/**
 * Sends each ACRA crash report to the crash-report service as an HTTP POST form, one field per
 * report field (STACK_TRACE, APP_VERSION_NAME, ...). The address is the system property
 * "prirelix.crash.url"; without it the report goes to /crash/report on the API host.
 */
public class HockeySender implements ReportSender {

	private static final String URL_PROPERTY = "prirelix.crash.url";

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		Map<String, String> form = new HashMap<String, String>();
		for (Map.Entry<ReportField, String> entry : report.entrySet()) {
			form.put(entry.getKey().name(), entry.getValue());
		}
		try {
			int code = HttpRequest.post(getUrl()).connectTimeout(10000).readTimeout(20000).form(form).code();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ReportSenderException("Crash report refused with HTTP " + code);
			}
		} catch (HttpRequest.HttpRequestException e) {
			throw new ReportSenderException("Crash report not sent", e);
		}
	}

	private String getUrl() throws ReportSenderException {
		String url = System.getProperty(URL_PROPERTY);
		if (url != null && url.length() > 0) {
			return url;
		}
		// ACRA keeps an unsent report and tries again on the next start.
		if (PrirelixApplication.getInstance() == null) {
			throw new ReportSenderException("Application not started yet");
		}
		return "https://" + PrirelixAPI.getInstance(PrirelixApplication.getInstance()).getHost() + "/crash/report";
	}
}

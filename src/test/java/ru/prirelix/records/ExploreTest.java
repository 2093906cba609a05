package ru.prirelix.records;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;

public class ExploreTest extends RecordsHost {
	@Test
	public void explore() throws Exception {
		Activity best = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.RECORDS_BEST);
		ListView l = waitForRecords(best, 101);
		l.getChildAt(0).findViewById(R.id.sleepy_avatar).performClick();
		Activity prof = open(nextStarted(best));
		System.out.println("PROF " + prof);
		Thread.sleep(3000);
		waitFor(() -> true);
		idle();
		System.out.println(texts(prof.getWindow().getDecorView()));
		screenshot(prof, new File("target/prof.png"));
	}
}

package ru.prirelix;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;

/**
 * The start ({@code mvn test -Dtest=Start}): launches the app as its host would, follows the screens
 * it opens, prints each with its visible texts and saves each as target/screen-N.png.
 */
public class Start extends Host {

	@Test
	public void start() throws Exception {
		Activity a = open(launcherIntent());
		int n = show(a, 1);
		Intent next;
		while ((next = nextStarted(a)) != null) {
			a = open(next);
			n = show(a, n);
		}
	}

	private int show(Activity a, int n) throws Exception {
		idle();
		System.out.println("== Screen " + n + ": " + a.getClass().getName());
		System.out.print(texts(a.getWindow().getDecorView()));
		File png = new File("target/screen-" + n + ".png");
		screenshot(a, png);
		System.out.println("(saved " + png.getPath() + ")");
		return n + 1;
	}
}

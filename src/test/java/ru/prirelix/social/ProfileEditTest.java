/*
 * Robolectric tests of the profile edit screen, reached from the signed-in user's own profile
 * through edit(). edit() keeps that profile screen in own, so each test can go back to it after
 * saving. Tests change fields or pick an avatar, save, and then check what the profile, its action
 * bar and the drawer show once the server's answers arrive, waiting on conditions rather than on
 * fixed delays. The avatar tests fake what a phone offers: a camera activity registered in the
 * package manager, or an image stream in the content resolver. Colours are compared at the centre
 * pixel with a tolerance, so scaled or re-encoded images still match.
 */
package ru.prirelix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.profile.ProfileEditActivity;

public class ProfileEditTest extends SocialHost {

	/**
	 * Set by edit(), so a test must call edit() before back(edit, own) or saveAndSeeAvatar, both
	 * of which return to this screen.
	 */
	private Activity own;

	/** The own profile from the drawer, then its edit button. */
	private Activity edit() throws Exception {
		own = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.PROFILE);
		// The edit button is tapped only after the records section has shown, so the profile has
		// loaded from the server first.
		waitForTexts(own, "Ваши опубликованные разговоры");
		own.findViewById(R.id.edit_profile_button).performClick();
		Activity edit = follow(own);
		// Fails here, on the class, if the button opens some other screen, rather than later on a
		// missing view.
		assertEquals(ProfileEditActivity.class, edit.getClass());
		return edit;
	}

	/** The drawer's profile row, opened a second after a save (when the drawer is told of it). */
	private View drawerProfileRow(Activity a) {
		// idleFor moves the main looper's clock on by a second and runs the tasks due by then, so
		// nothing waits in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
		// Lets the drawer open and its list lay out; before that the list may have no children to
		// read.
		idle();
		ListView menu = ((ListFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.left_menu)).getListView();
		// getChildAt counts the views now on screen, not adapter positions, so child 1 is the
		// profile row only while the menu is unscrolled.
		return menu.getChildAt(1);
	}

	/** Saves, returns to the profile and waits until the drawer shows the avatar of this colour. */
	private void saveAndSeeAvatar(final Activity edit, int color) throws Exception {
		// The edit screen finishes itself once the save is done; back then stops the profile,
		// hands it the edit screen's result and resumes it.
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> edit.isFinishing());
		back(edit, own);
		final ImageView icon = (ImageView) drawerProfileRow(own).findViewById(R.id.menu_icon);
		// The instanceof test comes first so that the cast holds; until the new avatar loads, the
		// icon can hold another drawable or none.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && near(color, centre(((BitmapDrawable) icon.getDrawable()).getBitmap())));
		Bitmap uploaded = BitmapFactory.decodeStream(new URL("http://service.example/user/1/avatar/200").openStream());
		// The picture was 640 by 480, so a width of 400 shows the avatar was scaled before the
		// server stored it.
		assertEquals(400, uploaded.getWidth());
		assertTrue(near(color, centre(uploaded)));
	}

	private static int centre(Bitmap b) {
		// For a 640 by 480 picture this reads pixel (320, 240).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Alpha is ignored, and each channel must differ by less than 30: pure red (255, 0, 0) matches
	 * (230, 20, 10), as 25, 20 and 10 are all under 30, but it does not match (220, 0, 0).
	 */
	private static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 30 && Math.abs(Color.green(a) - Color.green(b)) < 30
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 30;
	}

	private static Bitmap picture(int color) {
		// ARGB_8888 keeps each channel in 8 bits, so the filled colour is stored exactly.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Name, e-mail, sex and birth date are saved; the profile and the drawer show them. */
	@Test
	public void editedProfileIsSavedAndShown() throws Exception {
		final Activity edit = edit();
		((EditText) edit.findViewById(R.id.name)).setText("Алёша");
		((EditText) edit.findViewById(R.id.email)).setText("alyosha@mail.example");
		// The wait below expects the feminine forms разбудила and проснулась, where ProfileTest
		// sees разбудил and проснулся for this same user.
		edit.findViewById(R.id.gender_female).performClick();
		edit.findViewById(R.id.birthdate_button).performClick();
		// Lets the date dialog appear before shownDialog looks for it.
		idle();
		AlertDialog picker = shownDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1980, 0, 15);
		// The positive button hands the chosen date to the edit screen; idle then lets the dialog
		// close.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> edit.isFinishing());
		back(edit, own);

		// Sex, birth date and name as the server now tells them.
		waitFor(() -> screen(own).startsWith("2\nразбудила\n2\nпроснулась\n" + age(1980, 1, 15) + ", "));
		assertEquals("Алёша", ((AppCompatActivity) own).getSupportActionBar().getTitle().toString());
		// drawerProfileRow first lets a second pass, so the drawer has been told of the new name
		// before its label is read.
		assertEquals("Алёша", ((TextView) drawerProfileRow(own).findViewById(R.id.label)).getText().toString());
	}

	/** A malformed e-mail is refused on the screen and nothing is saved. */
	@Test
	public void malformedEmailIsRefused() throws Exception {
		Activity edit = edit();
		((EditText) edit.findViewById(R.id.email)).setText("alyosha@");
		// The e-mail has nothing after the @.
		edit.findViewById(R.id.save).performClick();
		idle();
		// The errors come as the items of a list dialog, with the e-mail message first.
		AlertDialog errors = shownDialog();
		assertEquals("Формат e-mail не правильный", errors.getListView().getAdapter().getItem(0).toString());
		assertFalse(edit.isFinishing());
		// The screen neither closes nor opens another, so the refusal stays on the edit screen.
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	/** A photo taken with the camera becomes the avatar: uploaded, and shown in the drawer. */
	@Test
	public void cameraPhotoBecomesTheAvatar() throws Exception {
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// An activity with a default-category filter for ACTION_IMAGE_CAPTURE lets a query for
		// camera apps find one, and that puts "Сделать снимок" first in the chooser; the gallery
		// test registers none and sees only one item.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
		Activity edit = edit();
		edit.findViewById(R.id.avatar_background).performClick();
		idle();
		AlertDialog chooser = shownDialog();
		assertEquals("Сделать снимок", chooser.getListView().getAdapter().getItem(0).toString());
		chooser.getListView().performItemClick(null, 0, 0);
		// Taking a photo must start an activity for a result; the next one started is read here,
		// and it must ask for an image capture.
		ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Answers as a camera does when it is given no output file: RESULT_OK, with the picture as
		// a Bitmap in the "data" extra, here a red 640 by 480 one.
		shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
		final ImageView avatar = (ImageView) edit.findViewById(R.id.avatar);
		// The edit screen's own avatar must turn red first, so saving starts only once the taken
		// picture is in place.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && near(Color.RED, centre(((BitmapDrawable) avatar.getDrawable()).getBitmap())));
		saveAndSeeAvatar(edit, Color.RED);
	}

	/** Without a camera, a picture from the gallery becomes the avatar. */
	@Test
	public void galleryPictureBecomesTheAvatar() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality of 100, so the decoded blue is exact.
		picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] bytes = png.toByteArray();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The supplier makes a new stream on each open, so the app can read the content URI more
		// than once and still get every byte.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		Activity edit = edit();
		edit.findViewById(R.id.avatar_background).performClick();
		idle();
		AlertDialog chooser = shownDialog();
		// No camera is registered here, so the chooser offers the gallery alone.
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		assertEquals("Загрузить из галереи", chooser.getListView().getAdapter().getItem(0).toString());
		chooser.getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The gallery request is wrapped in a chooser intent, and the result is delivered against
		// that intent.
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// The result carries the registered URI as its data; the blue avatar below shows that the
		// app read it through the content resolver.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		final ImageView avatar = (ImageView) edit.findViewById(R.id.avatar);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && near(Color.BLUE, centre(((BitmapDrawable) avatar.getDrawable()).getBitmap())));
		saveAndSeeAvatar(edit, Color.BLUE);
	}
}

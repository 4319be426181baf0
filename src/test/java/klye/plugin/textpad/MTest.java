/*
 * Robolectric tests that drive activity M through setup, recreation, teardown and resume, then
 * check its views, preferences, menu intents, notifications, toasts and log lines. The static
 * helpers start an activity, read a view's text, convert sp to pixels, read a solid background
 * colour and unwrap chooser intents. Most tests call start(), which returns a fully laid-out
 * activity. Tests that check persisted state keep an ActivityController so they can pause, destroy
 * or recreate the same activity.
 */
package klye.plugin.textpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MTest {

	/**
	 * lastLog and the speech test read lines logged under this tag, so it has to match the tag M's
	 * log helpers use.
	 */
	static final String TAG = "oh!!!!!!!!!!!!!!!!!!!!";

	static M start() {
		// setup() runs create, start, resume and makes the window visible, so views are laid out
		// and have real sizes.
		return Robolectric.buildActivity(M.class).setup().get();
	}

	static String text(M m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	static float sp(M m, int sp) {
		// Converts with the display's scaled density, giving pixels comparable to getTextSize().
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, m.getResources().getDisplayMetrics());
	}

	static int background(android.view.View v) {
		// Throws ClassCastException if the view's background is not a plain colour.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** Chooses the menu item and returns the intent inside the chooser it started. */
	static Intent chosen(M m, int id) {
		// clickMenuItem returns false when the activity does not handle the item, so the assertion
		// fails before any intent is read.
		assertTrue(shadowOf(m).clickMenuItem(id));
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void startShowsSwatchesSizeBarAndKeyboardHint() {
		M m = start();
		LinearLayout bp = m.findViewById(R.id.bp);
		assertEquals(7, bp.getChildCount());
		for (int i = 0; i < 7; i++)
			assertEquals(m.cs[i], background(bp.getChildAt(i)));
		DisplayMetrics dm = m.getResources().getDisplayMetrics();
		// The strip's height is one seventh of the shorter screen side, e.g. 45 px when the
		// shorter side is 320 px.
		assertEquals(Math.min(dm.widthPixels, dm.heightPixels) / 7, bp.getHeight());
		assertEquals(100, ((SeekBar) m.findViewById(R.id.sz)).getMax());
		assertEquals("Please install Multiling O Keyboard", text(m, R.id.T2));

		PackageInfo keyboard = new PackageInfo();
		keyboard.packageName = "kl.ime.oh";
		shadowOf(m.getPackageManager()).installPackage(keyboard);
		// A fresh activity is started so it checks the newly installed package again.
		assertEquals("", text(start(), R.id.T2));
	}

	@Test
	public void sizeBarSetsTextSize() {
		M m = start();
		((SeekBar) m.findViewById(R.id.sz)).setProgress(33);
		// The expected sizes come from M's mapping, which turns progress 33 into 31 sp here and
		// progress 70 into 61 sp in the resume test.
		assertEquals(sp(m, 31), m.et.getTextSize(), 0.01);
	}

	@Test
	public void swatchColoursEditor() {
		ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
		M m = c.get();
		((LinearLayout) m.findViewById(R.id.bp)).getChildAt(4).performClick();
		assertEquals(m.cs[4], background(m.et));

		m.et.setText("abc");
		// recreate() builds a new instance the way a configuration change does, and that instance
		// must show the same text and swatch colour.
		M turned = c.recreate().get();
		assertEquals("abc", turned.et.getText().toString());
		assertEquals(m.cs[4], background(turned.et));
	}

	@Test
	public void stateComesBackOnResumeUnlessEditorHasText() {
		ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
		M m = c.get();
		m.et.setText("abc");
		((LinearLayout) m.findViewById(R.id.bp)).getChildAt(5).performClick();
		((SeekBar) m.findViewById(R.id.sz)).setProgress(70);
		// After full teardown, the next activity is a new instance that can only get back what M
		// persisted.
		c.pause().stop().destroy();

		c = Robolectric.buildActivity(M.class).setup();
		M n = c.get();
		assertEquals("abc", n.et.getText().toString());
		// The cursor is placed at the end of the restored text, offset 3 for "abc".
		assertEquals(3, n.et.getSelectionStart());
		assertEquals(3, n.et.getSelectionEnd());
		assertEquals(m.cs[5], background(n.et));
		assertEquals(sp(n, 61), n.et.getTextSize(), 0.01);
		assertEquals(70, ((SeekBar) n.findViewById(R.id.sz)).getProgress());

		c.pause();
		// A different value is stored under the "text" key while paused. Because the editor
		// already holds text, resume must keep "abc" and not load "stored".
		n.getPreferences(Context.MODE_PRIVATE).edit().putString("text", "stored").commit();
		c.resume();
		assertEquals("abc", n.et.getText().toString());
	}

	@Test
	public void optionsMenuHasSevenItems() {
		M m = start();
		RoboMenu menu = new RoboMenu(m);
		assertTrue(m.onCreateOptionsMenu(menu));
		assertEquals(7, menu.size());
		for (int id : new int[] { R.id.sai, R.id.sat, R.id.cp, R.id.paste, R.id.delete, R.id.search, R.id.web })
			assertNotNull(menu.findItem(id));
	}

	@Test
	public void shareAsImageServesPngOfEditor() throws Exception {
		M m = start();
		m.et.setText("hello");
		shadowOf(m).clickMenuItem(R.id.sai);
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(m.getString(R.string.sai), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The authority and name match ImageProvider, so the content resolver serves the bytes
		// through its openFile.
		assertEquals("content://kl.ta/txt.png", uri.toString());
		BitmapFactory.Options o = new BitmapFactory.Options();
		try (InputStream in = m.getContentResolver().openInputStream(uri)) {
			// The decode fills o.outMimeType, outWidth and outHeight, which are read below.
			BitmapFactory.decodeStream(in, null, o);
		}
		assertEquals("image/png", o.outMimeType);
		// The picture is exactly the editor's laid-out size.
		assertEquals(m.et.getWidth(), o.outWidth);
		assertEquals(m.et.getHeight(), o.outHeight);

		// Not laid out yet: the share is dropped.
		M bare = Robolectric.buildActivity(M.class).create().start().resume().get();
		// Without setup() the window is never made visible and the editor has no size. The click
		// is still handled, but no chooser starts.
		assertTrue(shadowOf(bare).clickMenuItem(R.id.sai));
		assertNull(shadowOf(bare).getNextStartedActivity());
	}

	@Test
	public void shareAsTextSendsEditorText() {
		M m = start();
		m.et.setText("hello");
		Intent share = chosen(m, R.id.sat);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copyAndPaste() {
		M m = start();
		m.et.setText("kept");
		// With an empty clipboard, paste reports unhandled and leaves the editor as it was.
		assertFalse(shadowOf(m).clickMenuItem(R.id.paste));
		assertEquals("kept", m.et.getText().toString());

		assertTrue(shadowOf(m).clickMenuItem(R.id.cp));
		ClipboardManager cm = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("kept", cm.getText().toString());
		m.et.setText("other");
		assertTrue(shadowOf(m).clickMenuItem(R.id.paste));
		assertEquals("kept", m.et.getText().toString());
	}

	@Test
	public void deleteClearsEditor() {
		M m = start();
		m.et.setText("gone");
		assertTrue(shadowOf(m).clickMenuItem(R.id.delete));
		assertEquals("", m.et.getText().toString());
	}

	@Test
	public void searchQueriesEditorText() {
		M m = start();
		m.et.setText("find me");
		Intent search = chosen(m, R.id.search);
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("find me", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void homePageOpensInNewTask() {
		M m = start();
		assertTrue(shadowOf(m).clickMenuItem(R.id.web));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://homepage.example/1/1.html", i.getDataString());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void hintLineMirrorsTypedAndRestoredText() {
		ActivityController<M> c = Robolectric.buildActivity(M.class).setup();
		c.get().et.onCreateInputConnection(new EditorInfo()).commitText("typed", 1);
		assertEquals("typed", text(c.get(), R.id.T2));
		c.pause().stop().destroy();
		assertEquals("typed", text(start(), R.id.T2));
	}

	@Test
	public void errorReportPostsMailNotificationAndToast() {
		M m = start();
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		M.err(new Exception("a b&c\nd"));
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		String mail = shadowOf(n.contentIntent).getSavedIntent().getDataString();
		int body = mail.indexOf("&body=");
		// The subject percent-encodes the message: a space becomes %20, & becomes %26 and a
		// newline becomes %0A.
		assertEquals("mailto:developer@mail.example?subject=[OKeyboard Bug] a%20b%26c%0Ad", mail.substring(0, body));
		// No raw space, & or newline may appear in the body, or it would break the mailto query.
		assertFalse(mail.substring(body + 6).matches("(?s).*[ &\n].*"));
		assertTrue(Uri.decode(mail.substring(body + 6)).contains("klye.plugin.textpad\n"));
		assertEquals("Error! Please let the developer know about this issue. msg=a b&c\nd",
				ShadowToast.getTextOfLatestToast());

		// Passing nulls and false removes notification 1.
		M.noti(m, null, null, false);
		assertNull(shadowOf(nm).getNotification(1));

		// nz(1) and as(true) report nothing, so the toast count stays at the single toast from
		// err. The zero and false cases each toast with their own msg= suffix.
		M.nz(1);
		M.as(true);
		assertEquals(1, ShadowToast.shownToastCount());
		M.nz(0);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("msg=NZ"));
		M.as(false);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("msg=assert"));
	}

	static String lastLog() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
		// Fails with an index exception when nothing has been logged under TAG.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void logHelpers() {
		M.l2("x", new int[400]);
		// Only the first 301 of the 400 values appear, so long arrays are cut off.
		assertEquals("x " + "0,".repeat(301), lastLog());
		M.l2("y", new int[] { 0x10041, 0, 66 });
		// 0x10041 is split into 0x10000 plus the character 'A'; 66 prints as L'B' and 0 prints as
		// a plain number.
		assertEquals("y 0x10000+L'A',0,L'B',", lastLog());

		int[] rows = new int[12];
		rows[8] = 'a';
		rows[11] = 'd';
		// Row 2 with row length 4 starts at index 2*4 = 8, so entries 8 to 11 ('a', 0, 0, 'd') are
		// logged.
		M.l3("z", rows, 2, 4);
		assertEquals("z L'a',0,0,L'd',", lastLog());

		assertEquals("0,-1,L'A',", M.l(new int[] { 0, -1, 'A' }));
	}

	@Test
	public void speechResultsAreLoggedOnlyWhenOk() {
		M m = start();
		Intent data = new Intent();
		data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("one", "two")));
		// Request code 10 with RESULT_OK logs three lines, the last being the final result, "two".
		m.onActivityResult(10, Activity.RESULT_OK, data);
		assertEquals("results two", lastLog());
		assertEquals(3, ShadowLog.getLogsForTag(TAG).size());
		m.onActivityResult(10, Activity.RESULT_CANCELED, data);
		// A cancelled result still adds one line, but no results line.
		assertEquals(4, ShadowLog.getLogsForTag(TAG).size());
	}
}

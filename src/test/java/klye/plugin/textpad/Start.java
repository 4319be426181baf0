/*
 * Renders activity M in Robolectric with native graphics and saves a picture of its whole window.
 * After setup() lays out the views, the decor view is drawn onto an ARGB_8888 bitmap of the same
 * size and written as PNG to target/screen.png, relative to the working directory.
 */
package klye.plugin.textpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host, Robolectric, and draws its window into target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		M m = Robolectric.buildActivity(M.class).setup().get();
		View v = m.getWindow().getDecorView();
		// The view has a size only because setup() ran layout; createBitmap throws on a zero width
		// or height.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}
}

/*
 * Tests InternetImageInflater. A user portrait is written to the app cache under its image name,
 * and a second row shows the image at once even after that file is deleted. An image from a URL
 * with a query string is cached under the name from the path alone.
 */
package com.selsara.medicineguide.tool;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.ArticleActivityTest;
import com.selsara.medicineguide.widget.ImageView;

import java.io.File;

import org.junit.Test;

public class ImageInflaterTest extends AppTest {
    @Test
    public void portraitCachedByNameThenFromMemory() {
        // Sets the first user's portrait in the mock server's data before the article opens.
        server.content().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("portrait", "img1.png");
        ListView list = ArticleActivityTest.open(12).findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        ImageView first = ArticleActivityTest.rows(list).getView(0, null, list).findViewById(R.id.userPortrait);
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
        File cached = new File(context().getCacheDir(), "user_portrait/img1.png");
        assertTrue(cached.exists());
        // Once the file is gone, the second row can get its bitmap only from memory.
        assertTrue(cached.delete());
        View second = ArticleActivityTest.rows(list).getView(1, null, list);
        // No waitFor here, so the bitmap must already be set when getView returns.
        assertTrue(((ImageView) second.findViewById(R.id.userPortrait)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void nameFromUrlWithoutPattern() {
        File folder = new File(context().getCacheDir(), "images");
        ImageView view = new ImageView(context(), 1, 1);
        // The query string after the name is dropped, so the cached file is img2.png.
        new InternetImageInflater(false, false, folder, null).inflate(view, "http://res.images.example/img2.png?imageView2/1/w/100");
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(folder, "img2.png").exists());
    }
}

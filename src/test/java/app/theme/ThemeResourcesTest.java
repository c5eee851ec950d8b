/*
 * Scans the app's Java sources for every ColorKey, IconDrawableKey and ViewDrawableKey constant
 * they use. Then, for each of the two colour themes stored in preferences, it resolves each key
 * through ThemeResolver and loads the resource. A name missing from its enum, or a resource that
 * fails to load, fails the test with the theme and key named.
 */
package app.theme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import streamplayer.AppTestCase;

public class ThemeResourcesTest extends AppTestCase {
    /** Job: with each theme chosen, every key the code looks up resolves to a colour or drawable that loads. */
    @Test
    public void everyUsedKeyLoadsInBothThemes() throws IOException {
        TreeSet<String> used = new TreeSet<>();
        Pattern key = Pattern.compile("(ColorKey|IconDrawableKey|ViewDrawableKey)\\.(\\w+)");
        // The path is relative to the working directory, so the test must run from the module root
        // that holds src/main/java.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = key.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) used.add(m.group(1) + "." + m.group(2));
            }
        }
        // Guards against a scan that finds next to nothing, as with a wrong working directory,
        // which would let the loop pass without checking anything.
        assertTrue(used.size() > 100);
        for (int theme = 0; theme < 2; theme++) {
            // commit() writes synchronously, so the theme value is stored before any lookup below.
            app.getSharedPreferences("DeviceSettingTag", 0).edit().putInt("ColorTheme", theme).commit();
            for (String k : used) {
                String name = k.substring(k.indexOf('.') + 1);
                try {
                    assertNotNull(k.startsWith("ColorKey") ? ContextCompat.getColorStateList(app, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.valueOf(name)))
                            : ContextCompat.getDrawable(app, k.startsWith("Icon") ? ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.valueOf(name))
                            : ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.valueOf(name))));
                } catch (RuntimeException e) {
                    // valueOf throws IllegalArgumentException for an unknown name, and resource
                    // loading throws NotFoundException. Both are RuntimeExceptions, caught here so
                    // the message names the theme and the key.
                    throw new AssertionError("theme " + theme + ": " + k, e);
                }
            }
        }
    }
}

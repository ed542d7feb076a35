/*
 * Stand-in for HoloEverywhere's FontLoader (org.holoeverywhere), which is published nowhere: fonts
 * are registered by family name, raw fonts are loaded from the app's raw resources, and the
 * default font and TextView.setFontStyle look the families up.
 */
package org.holoeverywhere;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * getTypeface looks for the family among the default font set by setDefaultFont, a FontCollector
 * checking its own family first and then its members in registration order, and loads the match; a
 * RawFont copies its raw resource to the cache directory once and keeps the typeface, using the
 * platform default for its style if the copy fails.
 */
public final class FontLoader {
    public static final int TEXT_STYLE_NORMAL = Typeface.NORMAL;
    public static final FontCollector ROBOTO = new FontCollector();
    private static Font defaultFont;

    private FontLoader() {
    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    /** The typeface of the default font's family, or null when no font has that family. */
    public static Typeface getTypeface(Context context, String family) {
        Font font = defaultFont == null ? null : defaultFont.find(family);
        return font == null ? null : font.load(context);
    }

    public static class Font {
        private String fontFamily;
        private int fontStyle;

        public Font setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
            return this;
        }

        public Font setFontStyle(int fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }

        Font find(String family) {
            return family != null && family.equals(fontFamily) ? this : null;
        }

        Typeface load(Context context) {
            return Typeface.defaultFromStyle(fontStyle);
        }
    }

    public static class RawFont extends Font {
        private final int rawResId;
        private Typeface typeface;

        public RawFont(int rawResId) {
            this.rawResId = rawResId;
        }

        @Override
        synchronized Typeface load(Context context) {
            if (typeface == null) {
                File file = new File(context.getCacheDir(), "font_" + rawResId + ".ttf");
                try (InputStream in = context.getResources().openRawResource(rawResId);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (java.io.IOException e) {
                    return super.load(context);
                }
                typeface = Typeface.createFromFile(file);
            }
            return typeface;
        }
    }

    /** A family of fonts; as a font it stands for its default member. */
    public static class FontCollector extends Font {
        private final List<Font> fonts = new ArrayList<>();
        private Font defaultMember;

        public FontCollector register(Font font) {
            fonts.add(font);
            return this;
        }

        public FontCollector asDefaultFont() {
            defaultMember = fonts.isEmpty() ? null : fonts.get(fonts.size() - 1);
            return this;
        }

        @Override
        Font find(String family) {
            Font found = super.find(family);
            for (int i = 0; found == null && i < fonts.size(); i++) {
                found = fonts.get(i).find(family);
            }
            return found;
        }

        @Override
        Typeface load(Context context) {
            return defaultMember == null ? super.load(context) : defaultMember.load(context);
        }
    }
}

/*
 * Loads typefaces from the assets' fonts folder on first request and caches one per enum value for
 * the rest of the process.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;

/**
 * The app's own fonts, loaded once from assets/fonts.
 */
public final class CustomFonts {

    public enum CustomFontsType {
        OSWALD_REGULAR_FONT("Oswald-Regular.ttf"),
        SOURCE_SANS_PRO_REGULAR("SourceSansPro-Regular.ttf"),
        SOURCE_SANS_PRO_BLACK("SourceSansPro-Black.ttf"),
        SOURCE_SANS_PRO_BOLD("SourceSansPro-Bold.ttf"),
        SOURCE_SANS_PRO_ITALIC("SourceSansPro-Italic.ttf"),
        ANDADA_REGULAR("Andada-Regular.ttf"),
        ANDADA_BOLD("Andada-Bold.ttf"),
        LATO_REGULAR("Lato-Regular.ttf"),
        THREE_DZ_FONT("3dz-font.ttf");

        private final String mFileName;

        CustomFontsType(String fileName) {
            mFileName = fileName;
        }
    }

    private static final EnumMap<CustomFontsType, Typeface> sFonts = new EnumMap<>(CustomFontsType.class);

    private CustomFonts() {
    }

    /**
     * Synchronized so two threads asking for the same font at once create it only once; the
     * context is used only for that first load. For example, LATO_REGULAR is read from
     * fonts/Lato-Regular.ttf, and every later call returns the same Typeface.
     */
    public static synchronized Typeface getCustomFont(Context context, CustomFontsType type) {
        Typeface typeface = sFonts.get(type);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + type.mFileName);
            sFonts.put(type, typeface);
        }
        return typeface;
    }
}

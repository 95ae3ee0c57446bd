/*
 * Prepares fonts for report output. prepareService registers a directory's fonts with Java (when
 * javaVer is at least 1.6) and adds the same directory to the PDF font mapper. It then builds a
 * sorted list of font family names that both Java and the mapper can use, and checks the default
 * and Unicode fonts, recording the result in errorCode. getAvailableFontNames serves that list for
 * the prepared locale and rebuilds it for any other locale. getFontCacheMap exposes the
 * family-to-Font map filled only during prepareService. errorCode stays -1 when no problem is
 * found.
 */
package valtator.server.admin.report;

import valtator.server.AIServer;

import ai.com.lowagie.text.pdf.BaseFont;
import ai.com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Manages the report's font. */
public class ReportFontManager {

    private final DefaultFontMapper fontMapper;
    /**
     * -1 until prepareService sets 0 for a missing directory or testDefaultFont sets 1 to 4.
     */
    private int errorCode = -1;
    private final File userFontDir;
    private final float javaVer;
    private final String defaultFontName;
    private final String unicodeFontName;

    private String localeLang;
    private String[] fontNames;
    // for embedding font
    private Map<String, Font> fontCacheMap;

    public ReportFontManager(File userFontDir, final float javaVer, String defaultFontName, String unicodeFontName) {
        this.userFontDir = userFontDir;
        this.javaVer = javaVer;
        this.fontMapper = new DefaultFontMapper();
        // Null names fall back to built-in default family names.
        this.defaultFontName = (defaultFontName == null) ? "\uB098\uB214\uACE0\uB515" : defaultFontName; // NanumGothic
        this.unicodeFontName = (unicodeFontName == null) ? "Code2000" : unicodeFontName;
    }

    public DefaultFontMapper getFontMapper() { return fontMapper; }
    public String getDefaultFontName() { return defaultFontName; }
    public String getUnicodeFontName() { return unicodeFontName; }

    /** Prepares font-information on JDK(font-files). */
    public void prepareService(File fontDir, String locale) {
        // Falls back to the directory given at construction; if neither is a directory, errorCode
        // becomes 0 and nothing else is prepared.
        if(fontDir == null) {
            fontDir = userFontDir;
        }
        if(fontDir == null || ! fontDir.isDirectory()) {
            errorCode = 0; return;
        }
        if(javaVer >= 1.6f) {
            new FontRegister().loadFonts(fontDir);
        }
        fontMapper.insertDirectory(fontDir.getPath());
        // Builds the cached name list and font map for this locale, after both registration steps
        // so the new fonts are included.
        fontNames = acquireAvailableFontNames(locale, true);
        localeLang = locale;

        testDefaultFont();
    }

    /** 0:No font directory, 1-4:Default/Unicode font problem. */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Checks stop at the first failure. 1 or 3 means the mapper has no parameters for the default
     * or Unicode font. 2 or 4 means Java resolved that name to a different family.
     */
    private void testDefaultFont() {
        if(fontMapper.getBaseFontParameters(defaultFontName) == null) {
            errorCode = 1; return;
        }
        Font font = new Font(defaultFontName, Font.PLAIN, 10);
        if(! font.getFamily().equals(defaultFontName)) {
            errorCode = 2; return;
        }

        if(fontMapper.getBaseFontParameters(unicodeFontName) == null) {
            errorCode = 3; return;
        }
        font = new Font(unicodeFontName, Font.PLAIN, 10);
        if(! font.getFamily().equals(unicodeFontName)) {
            errorCode = 4; return;
        }
    }

    public String[] getAvailableFontNames(final String localeLang) {
        // A null locale or the prepared locale returns the cached list, which is null if
        // prepareService never built it. Other locales are recomputed without touching the cache.
        if(localeLang == null ||
            (localeLang != null && localeLang.equals(this.localeLang)) ) {
            return fontNames;
        }
        return acquireAvailableFontNames(localeLang, false);
    }

    public Map<String, Font> getFontCacheMap() { return fontCacheMap; }

    /** The font created through the os will be automatically included. */
    private String[] acquireAvailableFontNames(String localeLang, boolean updateCache) {
        GraphicsEnvironment gEnv;
        try {
            gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        } catch (Throwable e) {
            System.err.println("None LocalGraphicsEnvironment; "+ e.toString());
            return null;
        }

        // A language code builds a Locale for the localized family and font names; null uses the
        // JVM default.
        Locale locale = (localeLang == null) ? Locale.getDefault() : new Locale(localeLang);

        Map<String, Font> map = null;
        if (updateCache) {
            map = new HashMap<String, Font>();
        }
        Set<String> fontSet = new TreeSet<String>();
        String fName;
        DefaultFontMapper.BaseFontParameters bfParam;

        // styled variants, used only when no plain font of the family is usable
        Map<String, Font> considerMap = new HashMap<String, Font>();
        for (Font font : gEnv.getAllFonts()) {
            boolean cnsdr = false;
            fName = font.getFamily(locale);
            String fNamePS = font.getFontName(locale);

            // A font whose name differs from its family name and contains "bold", "italic",
            // "heavy" or "oblique" is a styled variant. It is skipped if its family is already
            // listed; otherwise it is held as a candidate.
            if (! fName.equals(fNamePS)) {
                String fNamePsLc = fNamePS.toLowerCase();
                if (fNamePsLc.indexOf("bold") != -1 || fNamePsLc.indexOf("italic") != -1 ||
                    fNamePsLc.indexOf("heavy") != -1 || fNamePsLc.indexOf("oblique") != -1) {
                    if (fontSet.contains(fName)) {
                        continue; //for gEnv.gA
                    }
                    cnsdr = true;
                }
            }

            // Looks up mapper parameters by the localized font name, then by the PostScript name.
            bfParam = fontMapper.getBaseFontParameters(fNamePS);
            if (bfParam == null) {
                bfParam = fontMapper.getBaseFontParameters(font.getPSName());
            }
            try{

                if (bfParam != null) {
                    bfParam.embedded = true;
                    bfParam.encoding = "Identity-H";
                    bfParam.cached = true;
                    // The font is listed only if the PDF library can create it embedded with
                    // Identity-H encoding. A failure throws and is logged as restricted.
                    if (BaseFont.createFont(bfParam.fontName, bfParam.encoding, bfParam.embedded, bfParam.cached, bfParam.ttfAfm, bfParam.pfb) != null) {

                        if (cnsdr) {
                            considerMap.put(fName, font);
                        } else {
                            fontSet.add(fName);
                            if (updateCache) {
                                map.put(fName, font);
                            }
                            // A usable plain font supersedes any styled candidate of the same
                            // family. For example, if "Foo Bold" then "Foo" are both usable, "Foo"
                            // is listed once with the plain Font.
                            if (considerMap.containsKey(fName)) {
                                considerMap.remove(fName);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // A failing plain font also drops the family's styled candidate.
                if (! cnsdr) {
                    if (considerMap.containsKey(fName)) {
                        considerMap.remove(fName);
                    }
                }
                AIServer.serverLogger().info("ReportFontManager Font restricted by licensing ; "+ fName);
            }

        }

        // Families whose only usable fonts were styled variants are listed with the variant stored
        // for them.
        if (! considerMap.isEmpty()) {
            Font fnt;

            for (String considerFontName : considerMap.keySet()) {
                fnt = considerMap.get(considerFontName);
                fontSet.add(considerFontName);
                if (updateCache) {
                    map.put(considerFontName, fnt);
                }
            }
        }

        if (updateCache) {
            this.fontCacheMap = map;
        }

        // The TreeSet keeps the names unique and sorted.
        return fontSet.toArray(new String[fontSet.size()]);
    }

}

/*
 * Registers the TrueType fonts and font collections found in one directory with the local graphics
 * environment, so that Java font lookups can find them. Single .ttf files are registered directly.
 * Collections are split with the sfntly library into single fonts, each serialized to bytes and
 * registered from a stream. Failures are logged per file or per font and skipped, and the names of
 * the fonts registered are logged at the end, separated by ';'.
 */
package valtator.server.admin.report;

import valtator.server.AIServer;
import valtator.server.logging.AILogger;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

class FontRegister {
    /** Loads from fontFiles, and register Fonts. */
    void loadFonts(File fontDir) {
        // Selects names ending in ".ttf" or ".ttc", ignoring case. listFiles returns null when
        // fontDir is not a readable directory, and the method then returns without logging.
        File[] fontFiles = fontDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                return name.endsWith(".ttf") || name.endsWith(".ttc");
            }
        });
        if(fontFiles == null || fontFiles.length == 0) {
            return;
        }

        AILogger logger = AIServer.serverLogger();
        GraphicsEnvironment gEnv;
        try {
            // Throwable is caught because obtaining the environment can fail with errors, not only
            // exceptions; in that case nothing is registered.
            gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        } catch(Throwable e) {
            logger.info("ReportFontManager failed(GraphicsEnvironment error); "+ e.toString());
            return;
        }

        StringBuilder buf = new StringBuilder(256);
        for(File file : fontFiles) {
            // Files that are not .ttf are, by the filter, .ttc collections.
            if(file.getName().toLowerCase().endsWith(".ttf")) {
                String fName = registerFont(file, null, gEnv, logger);
                if(fName != null) {
                    buf.append(fName); buf.append(';');
                }
            } else {
                // a font collection: split into single fonts and register each
                com.google.typography.font.sfntly.Font[] fontGoog;
                com.google.typography.font.sfntly.FontFactory fontFactory;
                InputStream ttf = null;
                try {
                    fontFactory = com.google.typography.font.sfntly.FontFactory.getInstance();
                    ttf = new FileInputStream(file);
                    // The finally block closes the stream even when loading fails and the loop
                    // continues with the next file.
                    fontGoog = fontFactory.loadFonts(ttf);
                } catch(Throwable e) {
                    logger.info("ReportFontManager failed to load font("+ file.getName() +"); "+ e.toString());
                    continue; //for(fontFiles)
                } finally {
                    try {
                        if(ttf != null) { ttf.close(); }
                    } catch(java.io.IOException e) {
                    }
                }

                // One buffer of 0x0002_0000 (131072) initial bytes is reused for every font of the
                // collection. reset clears it before each font, so each stream holds one font
                // only.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(0x0002_0000);
                for(com.google.typography.font.sfntly.Font one : fontGoog) {
                    try {
                        baos.reset();
                        fontFactory.serializeFont(one, baos);
                        String fName = registerFont(null,
                            new ByteArrayInputStream(baos.toByteArray()), gEnv, logger);
                        if(fName != null) {
                            buf.append(fName); buf.append(';');
                        }
                    } catch(Throwable e) {
                        logger.info("ReportFontManager failed to reg. font; "+ e.toString());
                    }
                }
            }
        }

        logger.info("ReportFontManager registered fonts in <"+ fontDir.getPath() +">: "+ buf.toString());
    }

    /**
     * Exactly one of fontFile and ttfStream is used: a null stream means register from the file.
     * Returns the registered font's name, or null when registration is refused or fails.
     */
    private String registerFont(File fontFile, InputStream ttfStream,
        GraphicsEnvironment gEnv, AILogger logger) {
        // Stays "" for stream-based fonts, so their failure logs name no file.
        String fontFileName = "";
        try {
            java.awt.Font font;
            if(ttfStream == null) {
                fontFileName = fontFile.getName();
                font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontFile);
            } else {
                font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, ttfStream);
            }
            if(gEnv.registerFont(font)) {
                return font.getFontName();
            }
        } catch(SecurityException e) {
            logger.info("ReportFontManager.registerFont fail(permission):"+ fontFileName +"; "+ e.getMessage());
        } catch(java.awt.FontFormatException e) {
            logger.info("ReportFontManager.registerFont fail(fontFormat):"+ fontFileName +"; "+ e.getMessage());
        } catch(java.io.IOException e) {
            logger.info("ReportFontManager.registerFont fail(IO):"+ fontFileName +"; "+ e.getMessage());
        } catch(Throwable e) {
            logger.info("ReportFontManager.registerFont fail:"+ fontFileName +"; "+ e.toString());
        }
        return null;
    }
}

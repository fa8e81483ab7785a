/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfResources, the fonts and images one page uses, each under a resource name (F1, Im1...). */
package com.itextpdf.kernel.pdf;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.font.PdfFont;

import java.util.LinkedHashMap;
import java.util.Map;

public class PdfResources {

    private final Map<PdfFont, String> fonts = new LinkedHashMap<>();
    private final Map<ImageData, String> images = new LinkedHashMap<>();

    public String addFont(PdfDocument document, PdfFont font) {
        String name = fonts.get(font);
        if (name == null) {
            name = "F" + (fonts.size() + 1);
            fonts.put(font, name);
            if (document != null) {
                document.registerFont(font);
            }
        }
        return name;
    }

    public String addImage(PdfDocument document, ImageData image) {
        String name = images.get(image);
        if (name == null) {
            name = "Im" + (images.size() + 1);
            images.put(image, name);
            if (document != null) {
                document.registerImage(image);
            }
        }
        return name;
    }

    Map<PdfFont, String> getFonts() {
        return fonts;
    }

    Map<ImageData, String> getImages() {
        return images;
    }
}

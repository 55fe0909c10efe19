/*
 * Keeps two tables built from one brand XML: lower-cased engine name to translation, and
 * translation back to engine name. load rebuilds both tables. filterCnBrands uses the first table
 * to show translated names and adds to the second. resolve uses the second table to map a client's
 * name back to the engine's name. Every method is synchronized on the cache, so a reload cannot
 * interleave with a lookup.
 */
package com.elvora.control.core;

import com.elvora.logging.Logger;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Brand-name translations for one language, read from the brand XML asset
 * (R.string.BrandXMLAssetName + "_" + language, the same bytes clients get from getBrandXml):
 * <pre>
 * &lt;BRANDS LANG="zh"&gt;
 *     &lt;BRAND N="Gree" T="(translated name)"/&gt;
 * &lt;/BRANDS&gt;
 * </pre>
 * N is the brand name as the engine lists it (matched ignoring case), T its translation.
 * Brand lists shown in that language carry the translated names (filterCnBrands); resolve turns
 * a name a client sends back into the engine's name.
 */
class CodesetCache {
    private static final String BRAND_TAG = "BRAND";
    private static final String LANGUAGE_ATTR = "LANG";
    private static final String NAME_ATTR = "N";
    private static final String TEXT_ATTR = "T";

    private final Hashtable<String, String> translations = new Hashtable<String, String>(); // lower-cased engine name -> translation
    private final Hashtable<String, String> originals = new Hashtable<String, String>();    // translation -> engine name

    /**
     * Replaces the cache with the translations of the given XML. Nothing is loaded when the XML
     * is empty, when no language is asked for, or when the file is for another language.
     */
    synchronized void load(byte[] xml, String lang) {
        // Cleared first, so a skipped, rejected or failed load leaves no translations from an
        // earlier language.
        clear();
        if (xml == null || xml.length == 0 || lang == null || lang.length() == 0) {
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the pull parser take it from the XML declaration or use its
            // default.
            xpp.setInput(new ByteArrayInputStream(xml), null);

            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Depth 1 is the root element. A root whose LANG differs from lang (ignoring
                    // case) aborts the load, while a root without LANG is accepted.
                    if (xpp.getDepth() == 1) {
                        String fileLanguage = xpp.getAttributeValue(null, LANGUAGE_ATTR);
                        if (fileLanguage != null && fileLanguage.length() > 0
                                && fileLanguage.compareToIgnoreCase(lang) != 0) {
                            Logger.getInstance().warn("Brand XML is for " + fileLanguage + ", not " + lang);
                            // The tables stay empty here because clear ran at the start.
                            return;
                        }
                    } else if (BRAND_TAG.equalsIgnoreCase(xpp.getName())) {
                        String name = xpp.getAttributeValue(null, NAME_ATTR);
                        String text = xpp.getAttributeValue(null, TEXT_ATTR);
                        // Entries missing N or T, or blank after trimming, are skipped. For a
                        // repeated name, the last entry wins in translations.
                        if (name != null && text != null && name.trim().length() > 0 && text.trim().length() > 0) {
                            // Lower-cased with Locale.US, so "GREE" and "gree" reach the same
                            // entry whatever the device locale is.
                            translations.put(name.trim().toLowerCase(Locale.US), text.trim());
                            originals.put(text.trim(), name.trim());
                        }
                    }
                }
                event = xpp.next();
            }
            Logger.getInstance().info("Brand translations loaded (" + lang + "): " + translations.size());
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            clear();
        }
    }

    /**
     * The engine's name of a brand a client sends: a translated name gives the engine name it
     * was shown for, any other name is returned as it is (null for null).
     */
    synchronized String resolve(String brand) {
        if (brand == null) {
            return null;
        }
        // Looked up trimmed, but a name that is not a translation is returned untrimmed: " X "
        // comes back as " X ".
        String original = originals.get(brand.trim());
        return (original != null) ? original : brand;
    }

    synchronized void clear() {
        translations.clear();
        originals.clear();
    }

    /**
     * Brand list for clients of the loaded language: each brand with a translation is shown
     * under it, the others keep their names; the order is kept. Without translations the list
     * is returned unchanged.
     */
    synchronized String[] filterCnBrands(String[] brands) {
        // Null input or an empty translation table returns the same array object, not a copy.
        if (brands == null || translations.isEmpty()) {
            return brands;
        }
        String[] shown = new String[brands.length];
        for (int i = 0; i < brands.length; i++) {
            String brand = brands[i];
            // Null entries stay null in the result.
            String text = (brand != null) ? translations.get(brand.trim().toLowerCase(Locale.US)) : null;
            if (text != null) {
                // remember the engine's own spelling for resolve
                originals.put(text, brand);
                shown[i] = text;
            } else {
                shown[i] = brand;
            }
        }
        // Same length and order as the input; {"Brand1", "Brand2"} with only Brand1 translated
        // gives {translation, "Brand2"}.
        return shown;
    }
}

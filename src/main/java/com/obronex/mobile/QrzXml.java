/*
 * Parses a QRZ XML reply into a flat map of selected Session and Callsign field values. It rejects
 * oversized bodies, document type declarations, a root other than QRZDatabase and unknown entity
 * references. A stack of open element names decides which text belongs to a kept field.
 */
package com.obronex.mobile;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Entity-free, DTD-less QRZ parser retaining only required fields. */
public final class QrzXml {
  public static Map<String, String> parse(byte[] body) throws Exception {
    if (body.length > 1_000_000) throw new IOException("QRZ yanıtı çok büyük.");
    XmlPullParser parser = Xml.newPullParser();
    // DTD processing is turned off here, and any DOCDECL token that still appears is rejected in
    // the loop.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new ByteArrayInputStream(body), "UTF-8");
    ArrayDeque<String> names = new ArrayDeque<>();
    HashMap<String, String> fields = new HashMap<>();
    boolean root = false;
    // nextToken reports entity and CDATA tokens separately, so "A&amp;B" arrives as "A", "&" and
    // "B"; merging with concat restores "A&B".
    for (int type = parser.nextToken(); type != XmlPullParser.END_DOCUMENT; type = parser.nextToken()) {
      if (type == XmlPullParser.DOCDECL) throw new IOException("QRZ yanıtında DTD kabul edilmez.");
      if (type == XmlPullParser.START_TAG) {
        if (names.isEmpty()) {
          // The root flag also rejects a second top-level element after the first one closes.
          if (root || !parser.getName().equals("QRZDatabase")) throw new IOException("QRZ yanıt kökü geçersiz.");
          root = true;
        }
        names.push(parser.getName());
      } else if (type == XmlPullParser.END_TAG) {
        if (!names.isEmpty()) names.pop();
      } else if (type == XmlPullParser.ENTITY_REF) {
        // Only the five predefined XML entities and character references such as &#351; are allowed.
        if (!parser.getName().startsWith("#") && !Arrays.asList("amp", "lt", "gt", "apos", "quot").contains(parser.getName()))
          throw new IOException("QRZ yanıtında harici varlık kabul edilmez.");
        if (wanted(names)) fields.merge(names.peek(), parser.getText() == null ? "" : parser.getText(), String::concat);
      } else if ((type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT) && wanted(names))
        fields.merge(names.peek(), parser.getText(), String::concat);
    }
    // A body with no elements at all produces no root and is rejected.
    if (!root) throw new IOException("QRZ yanıtı boş.");
    return fields;
  }

  private static boolean wanted(ArrayDeque<String> names) {
    // Depth 3 means QRZDatabase, then Session or Callsign, then the field; the iterator starts at
    // the most recently pushed name, so the current element comes first and its parent second.
    if (names.size() != 3) return false;
    Iterator<String> iterator = names.iterator();
    String name = iterator.next();
    String parent = iterator.next();
    if (parent.equals("Session"))
      return Arrays.asList("Key", "Error", "Message").contains(name);
    return parent.equals("Callsign") && Arrays.asList(
        "call", "fname", "name", "addr2", "country", "grid").contains(name);
  }

  private QrzXml() {}
}

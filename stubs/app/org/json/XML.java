/*
 * Stand-in for org.json.XML (XML text → JSONObject), of which AppManifestManager calls toJSONObject(String).
 * The registry's org.json builds its XML on its own JSONObject/JSONTokener, which Android's org.json classes do not
 * match, so this one reads the XML with Android's XmlPullParser: an element becomes a key, repeated elements an
 * array, attributes keys of their element, and an element with only text its text (with attributes or children,
 * the text goes under "content").
 */
package org.json;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

public class XML {

	public static JSONObject toJSONObject(String string) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(string));
			JSONObject root = new JSONObject();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					root.accumulate(name, readElement(parser));
				}
			}
			return root;
		} catch (Exception e) {
			throw new IllegalArgumentException("XML: " + e.getMessage(), e);
		}
	}

	// parser 는 START_TAG 에 있다. END_TAG 까지 읽어 값(JSONObject 또는 text)을 돌려준다
	private static Object readElement(XmlPullParser parser) throws Exception {
		JSONObject element = new JSONObject();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.accumulate(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				element.accumulate(name, readElement(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		String content = text.toString().trim();
		if (element.length() == 0) {
			return content;
		}
		if (content.length() > 0) {
			element.accumulate("content", content);
		}
		return element;
	}
}

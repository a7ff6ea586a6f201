/*
 * Turns an XML response into a list of string maps, one per entry element, or one for the root
 * when no entry exists. Parsing happens once in the constructor. Any parse failure is logged and
 * leaves the list empty, so getMaps then returns a zero-length array.
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML 形式の API レスポンスを解析します。<br>
 * "entry" 要素ごとに、子要素の名前と文字列を Map にします
 * ("entry" が無い場合はルート要素を 1 件として扱います)。
 */
public class XmlParser {
	private static final String ENTRY = "entry";

	private final List<Map<String, String>> mMaps = new ArrayList<Map<String, String>>();

	/**
	 * コンストラクタ (解析できない XML は 0 件になります)
	 *
	 * @param xml XML 文字列
	 */
	public XmlParser(String xml) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			Element root = document.getDocumentElement();
			// Searches all descendants, not only direct children, so nested entry elements are
			// collected too.
			NodeList entries = root.getElementsByTagName(ENTRY);
			if (entries.getLength() == 0) {
				mMaps.add(toMap(root));
			} else {
				for (int i = 0; i < entries.getLength(); i++) {
					mMaps.add(toMap((Element) entries.item(i)));
				}
			}
		} catch (ParserConfigurationException e) {
			Log.println("XmlParser: " + e);
		} catch (SAXException e) {
			Log.println("XmlParser: " + e);
		} catch (IOException e) {
			Log.println("XmlParser: " + e);
		}
	}

	private static Map<String, String> toMap(Element element) {
		Map<String, String> map = new HashMap<String, String>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Only direct child elements count; their text is trimmed, and a repeated name
				// keeps the last value.
				map.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return map;
	}

	/**
	 * @return entry ごとの Map
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String>[] getMaps() {
		// Each call returns a fresh array, so changing it does not alter the parsed list.
		return mMaps.toArray(new Map[0]);
	}
}

package com.bea.workshop.common.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML metadata. Element names are matched without their namespace, so a file that declares
 * a default namespace reads like one that does not.
 */
public final class DomUtil {

  private DomUtil() {
  }

  public static Element root(File file) {
    return root(new InputSource(file.toURI().toString()), file.getPath());
  }

  public static Element root(String xml) {
    return root(new InputSource(new StringReader(xml)), "XML text");
  }

  private static Element root(InputSource source, String what) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(source).getDocumentElement();
    }
    catch (ParserConfigurationException | SAXException | IOException e) {
      throw new IllegalArgumentException("Unable to read " + what + ": " + e.getMessage(), e);
    }
  }

  /**
   * The direct child elements of that name, in document order.
   */
  public static List<Element> elements(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()))
        result.add((Element) n);
    }
    return result;
  }

  /**
   * The first direct child element of that name, or null.
   */
  public static Element element(Element parent, String name) {
    List<Element> elements = elements(parent, name);
    return elements.isEmpty() ? null : elements.get(0);
  }
}

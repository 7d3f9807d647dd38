package com.bea.workshop.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A read-only view of an XML element: its child elements and its attributes.
 */
public final class TreeNode {

  private final Element element;

  public TreeNode(Element element) {
    this.element = element;
  }

  /**
   * The first child of that name, or null.
   */
  public TreeNode getChildNode(String name) {
    Element child = DomUtil.element(element, name);
    return child == null ? null : new TreeNode(child);
  }

  public List<TreeNode> getChildNodes() {
    List<TreeNode> children = new ArrayList<TreeNode>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        children.add(new TreeNode((Element) n));
    }
    return children;
  }

  /**
   * The attribute's value, or null when the element does not have it.
   */
  public Object getAttribute(String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }
}

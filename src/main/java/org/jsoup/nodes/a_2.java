package org.jsoup.nodes;

import java.util.List;

import org.jsoup.helper.Validate;
import org.jsoup.helper.W3CDom;
import org.jsoup.parser.HtmlTreeBuilder;
import org.jsoup.parser.Parser;

public final class a_2 {

    /**
     * @param node a node
     * @return its Document output settings, if available (otherwise, a new OutputSettings object)
     */
    public static Document.OutputSettings a(Node node) {
        // A detached node has no owner document, so an empty throwaway Document supplies default
        // output settings and the result is never null.
        Document document = node.ownerDocument();
        if (document == null) document = new Document("");
        return document.outputSettings();
    }

    /**
     * Runs an XPath query against a W3C DOM built from the given element and returns the matching jsoup nodes.
     * @param xpath xpath query
     * @param node element to select from
     * @param nodeType Node type to return
     * @return list of matching nodes
     */
    public static <T extends Node> List<T> c(String xpath, Element node, Class<T> nodeType) {
        Validate.notEmpty(xpath);
        Validate.notNull(node);
        Validate.notNull(nodeType);

        // The W3C copy is built without namespaces, so XPath steps match element names as written.
        W3CDom w3CDom = new W3CDom().namespaceAware(false);
        org.w3c.dom.Document w3c = w3CDom.fromJsoup(node);
        org.w3c.dom.Node contextNode = w3CDom.contextNode(w3c);
        org.w3c.dom.NodeList nodeList = w3CDom.selectXpath(xpath, contextNode);
        return w3CDom.sourceNodes(nodeList, nodeType);
    }

    public static Parser b(Node node) {
        Document doc = node.ownerDocument();
        // Falls back to a new HTML parser when the node is detached or its document has no parser
        // set.
        if (doc != null && doc.parser() != null) return doc.parser();
        else return new Parser(new HtmlTreeBuilder());
    }
}

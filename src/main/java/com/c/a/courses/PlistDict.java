/*
 * Reads an XML property list dictionary, in which each key element is followed by a sibling
 * element holding its value. The constructor moves root to the first dict element. getString scans
 * only root's direct children for a matching key, while getDict and getDictArray search the whole
 * subtree through findKeyNode. The fields found, value, valueNode and keys carry results from the
 * private helpers back to the public methods, so every public call resets the ones it uses first,
 * and calls on one instance share that state.
 */
package com.c.a.courses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.app.core.HtmlUtils;
import com.c.a.util.StringList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlistDict extends XmlModel {

    /**
     * Holds a title, its list of URLs and a private flag, as built by getShortcut.
     */
    public static class Shortcut {
        private String title;
        private ArrayList<String> urls = new ArrayList<>();
        private boolean isPrivate;

        Shortcut(String title, ArrayList<String> urls, boolean isPrivate) {
            this.title = title;
            // The passed list replaces the default one, so addUrl appends to the caller's list.
            this.urls = urls;
            this.isPrivate = isPrivate;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void addUrl(String url) {
            this.urls.add(url);
        }

        public boolean isPrivate() {
            return isPrivate;
        }
    }

    /**
     * Points at the dict element that lookups search, which need not be the node passed to the
     * constructor.
     */
    public Node root;
    private StringList keys;
    private String value;
    private Node valueNode;
    private boolean found;

    public PlistDict(Node root) {
        super(root);
        this.root = root;
        // Moves past one leading non-element node only, such as the whitespace text before a tag.
        this.root = skipText(this.root);

        // When the start node is not itself a dict, the first dict descendant is used, for example
        // the dict inside a plist element. If there is no such descendant, item(0) gives null and
        // root becomes null.
        if(this.root.getNodeName() != null &&
                !"dict".equals(this.root.getNodeName())) {
            this.root = ((Element) this.root).getElementsByTagName("dict").item(0);
        }
    }

    public static PlistDict cast(Payload p) {
        if(p instanceof PlistDict) {
            return (PlistDict) p;
        } else {
            return null;
        }
    }

    /**
     * Returns n itself for an element, its next sibling for any other node, and null for null
     * input. Only one step is ever taken.
     */
    private static Node skipText(Node n) {
        if(n != null) {
            if(n.getNodeType() != Node.ELEMENT_NODE) {
                n = n.getNextSibling();
            }
        } else {
            n = null;
        }

        return n;
    }

    /**
     * Searches depth first for a key element whose text equals key. On a match it records the
     * key's raw next sibling in valueNode, which is often whitespace text, and sets found so that
     * the callers up the recursion stop.
     */
    private void findKeyNode(String key, Node n) {
        String nodeName = n.getNodeName();
        String value = getTextValue(n);

        String match = HtmlUtils.KEY_TAG;

        if(nodeName != null && match.equals(nodeName)) {
            if(key.equals(value)) {
                found = true;
                valueNode = n.getNextSibling();
                return;
            }
        }

        NodeList nl = n.getChildNodes();

        for(int i = 0; i < nl.getLength(); i++) {
            // This is checked before each child, so the loop ends as soon as any deeper call has
            // matched.
            if(found) {
                break;
            }

            Node nn = nl.item(i);

            if(nn != null && nn.getNodeType() == Node.ELEMENT_NODE) {
                findKeyNode(key, nn);
            }
        }
    }

    /**
     * Looks only at this level of siblings. Once a key with matching text is seen, the next node,
     * skipping one non-element, supplies the value. Plist booleans are empty true or false
     * elements, so their tag name becomes the value, while other values come from their first text
     * child. For example, key title followed by string Home gives "Home", and key private followed
     * by a true element gives "true".
     */
    private void findValueAfterKey(String key, NodeList nl) {
        if(nl != null) {
            // This local flag, not the field of the same name, marks that the key was seen, and
            // the field is left untouched.
            boolean found = false;

            for(int i = 0; i < nl.getLength(); i++) {
                Node nn = nl.item(i);

                if(nn != null) {
                    if(found) {
                        if(nn.getNodeType() != Node.ELEMENT_NODE) {
                            nn = nn.getNextSibling();
                        }

                        String m = nn.getNodeName();

                        if(m != null && ("false".equals(m) || "true".equals(m))) {
                            this.value = m;
                        } else {
                            this.value = getTextValue(nn);
                        }

                        // Returns after the first value it finds, so when a key is duplicated the
                        // first one wins.
                        return;
                    } else {
                        String n = nn.getNodeName();
                        String o = HtmlUtils.KEY_TAG;

                        if(n != null) {
                            if(o.equals(n)) {
                                String value = getTextValue(nn);
                                if(key.equals(value)) {
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the text of every key element in the given nodes to the keys field, looking at one
     * level only.
     */
    private void collectKeys(NodeList nl) {
        if(nl != null) {
            for(int i = 0; i < nl.getLength(); i++) {
                Node nn = nl.item(i);

                if(nn != null && nn.getNodeName() != null) {
                    String n = nn.getNodeName();
                    String o = HtmlUtils.KEY_TAG;

                    if(o.equals(n)) {
                        this.keys.add(getTextValue(nn));
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first text child, so an element with no text, such as an empty
     * string tag, gives null.
     */
    private String getTextValue(Node n) {
        if(n != null) {
            if (n != null && n.hasChildNodes()) {
                NodeList nl = n.getChildNodes();

                for (int i = 0; i < nl.getLength(); i++) {
                    Node nn = nl.item(i);

                    if(nn.getNodeType() == Node.TEXT_NODE) {
                        return nn.getNodeValue();
                    }
                }
            }
        }

        return null;
    }

    public String getString(String key) {
        // Resets the shared state before the scan. A null key or a missing key returns null.
        this.found = false;
        this.value = null;

        if(key != null) {
            NodeList nl = root.getChildNodes();
            findValueAfterKey(key, nl);
        }

        return this.value;
    }

    public String[] getKeys() {
        // keys exists only for the length of this call and is cleared again before returning.
        this.keys = new StringList();

        NodeList nl = root.getChildNodes();
        collectKeys(nl);
        String[] result = keys.toArray(false);

        this.keys = null;

        return result;
    }

    public Shortcut getShortcut() {
        String title = getString("title");
        String url = getString("url");
        String privateShortcut = getString("private");

        // The url goes into a mutable one-item list so that addUrl can append more later. private
        // is true only for the text "true" in any letter case: a true element gives true, and a
        // missing key gives null and so false.
        return new Shortcut(title, new ArrayList<>(Collections.singletonList(url)), "true".equalsIgnoreCase(privateShortcut));
    }

    /**
     * Finds key anywhere below root and accepts the value only when the element after it is a
     * dict. Otherwise it returns null.
     */
    public PlistDict getDict(String key) {
        found = false;
        valueNode = null;

        if(key != null) {
            findKeyNode(key, root);
        }

        // The sibling recorded by findKeyNode is usually whitespace between tags, and skipText
        // moves it to the element.
        Node n = skipText(valueNode);

        if(n != null) {
            if(! "dict".equals(n.getNodeName())) {
                valueNode = null;
            }
        } else {
            valueNode = null;
        }

        if(valueNode == null) {
            return null;
        } else {
            // This passes the raw sibling rather than n. The constructor's own skipText then moves
            // it onto the dict.
            return new PlistDict(valueNode);
        }
    }

    /**
     * Only the dicts that are direct children of the array are returned, one per array item.
     * Returns null when the key is missing or its value is not an array.
     */
    public PlistDict[] getDictArray(String key) {
        found = false;
        valueNode = null;

        if(key != null) {
            findKeyNode(key, root);

            if(valueNode != null) {
                valueNode = skipText(valueNode);

                if(valueNode.getNodeName() != null &&
                        "array".equals(valueNode.getNodeName())) {
                    NodeList nn = valueNode.getChildNodes();

                    if(nn != null) {
                        List<PlistDict> result = new ArrayList<>();

                        for(int i = 0; i < nn.getLength(); i++) {
                            // Strings, whitespace text and other non-dict items are skipped, so an
                            // array holding no dicts gives an empty array rather than null.
                            if("dict".equals(nn.item(i).getNodeName())) {
                                result.add(new PlistDict(nn.item(i)));
                            }
                        }

                        return result.toArray(new PlistDict[0]);
                    }
                }
            }
        }

        return null;
    }
}

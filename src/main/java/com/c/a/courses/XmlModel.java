package com.c.a.courses;

import org.w3c.dom.Node;

/**
 * Placeholder payload for XML responses.
 */
public class XmlModel implements Payload {
    // The node content is not parsed
    public XmlModel(Node aNode) {
    }
}

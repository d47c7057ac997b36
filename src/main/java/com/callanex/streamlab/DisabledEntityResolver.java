/*
 * SAX entity resolver that refuses every external entity by throwing SAXException, so a parser
 * using it stops instead of loading one.
 */
package com.callanex.streamlab;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DisabledEntityResolver implements EntityResolver {
    public final InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        throw new SAXException("External entities disabled");
    }
}

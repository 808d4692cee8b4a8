/*
 * Minimal SAX front end. Callers register SimpleTag patterns with Handlers, then parse an XML
 * stream. For each start element, every matching registration is called with a fresh SimpleTag
 * holding that element's attributes. Text and end tags are never reported.
 */
package org.tortador.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.tortador.event.Handler;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleSAXParser {

  /**
   * tags and handlers are parallel lists: index i in one belongs to index i in the other, and
   * addListener keeps them aligned by adding to both.
   */
  private List tags = new ArrayList();

  private List handlers = new ArrayList();

  public void addListener(SimpleTag tag, Handler handler) {
    this.tags.add(tag);
    this.handlers.add(handler);
  }

  public void parse(InputStream is) {
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
          for (int i = 0; i < tags.size(); i++) {
            // Matching compares qName, so prefixed names must be registered with their prefix.
            // Registrations are checked in the order they were added, and one element can fire
            // several handlers.
            if (((SimpleTag)tags.get(i)).matches(uri, qName)) {
              // A new SimpleTag for each element leaves the registered pattern unchanged. Each
              // handler gets only this element's attributes, keyed by qualified name.
              SimpleTag tag = new SimpleTag(uri, qName);
              for (int j = 0; j < attributes.getLength(); j++) {
                tag.attributes.put(attributes.getQName(j), attributes.getValue(j));
              }
              ((Handler)handlers.get(i)).action(tag);
            }
          }
        }
      });
    } catch (RuntimeException e) {
      // Runtime exceptions are rethrown unchanged, while checked ones, such as SAXException or
      // IOException, are wrapped in IllegalStateException.
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

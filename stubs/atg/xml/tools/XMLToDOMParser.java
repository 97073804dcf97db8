// Stand-in for the portal framework's XML parser: it hands on to the JDK's JAXP.
package atg.xml.tools;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class XMLToDOMParser {

  private EntityResolver mEntityResolver;

  public void setEntityResolver(EntityResolver pEntityResolver) {
    mEntityResolver = pEntityResolver;
  }

  /**
   * Parses the stream into a document; when pValidate is set, it is validated against its DTD.
   * Problems go to pHandler, and a document that is not well-formed also throws.
   */
  public Document parse(InputStream pStream, boolean pValidate, ErrorHandler pHandler)
    throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(pValidate);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setEntityResolver(mEntityResolver);
    builder.setErrorHandler(pHandler);
    return builder.parse(pStream);
  }
}

// Stand-in for the portal framework's default XML tools factory: it hands on to the JDK's JAXP.
package atg.xml.tools;

import javax.xml.transform.TransformerFactory;

public class DefaultXMLToolsFactory implements XMLToolsFactory {

  private static final XMLToolsFactory sInstance = new DefaultXMLToolsFactory();

  public static XMLToolsFactory getInstance() {
    return sInstance;
  }

  public TransformerFactory createXSLProcessor() {
    return TransformerFactory.newInstance();
  }

  public XMLToDOMParser createXMLToDOMParser() {
    return new XMLToDOMParser();
  }
}

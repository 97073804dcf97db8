// Stand-in for the portal framework's XML tools factory.
package atg.xml.tools;

import javax.xml.transform.TransformerFactory;

public interface XMLToolsFactory {

  TransformerFactory createXSLProcessor();

  XMLToDOMParser createXMLToDOMParser();
}

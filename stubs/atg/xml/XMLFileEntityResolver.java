// Stand-in for the portal framework's entity resolver: a DTD is found by its file name among the
// DTDs shipped in stubs/atg/xml/dtds, so validation needs no network.
package atg.xml;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLFileEntityResolver implements EntityResolver {

  /** Gives the shipped DTD of the system id's file name, or null to leave it to the parser. */
  public InputSource resolveEntity(String pPublicId, String pSystemId) {
    if (pSystemId == null)
      return null;
    String fileName = pSystemId.substring(pSystemId.lastIndexOf('/') + 1);
    InputStream dtd = getClass().getResourceAsStream("dtds/" + fileName);
    if (dtd == null)
      return null;
    InputSource source = new InputSource(dtd);
    source.setSystemId(pSystemId);
    return source;
  }
}

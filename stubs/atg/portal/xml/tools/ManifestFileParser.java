// Stand-in for the portal server's manifest parser: only what ManifestLoader calls.
package atg.portal.xml.tools;

import org.w3c.dom.Document;

public class ManifestFileParser {

  /** True when the manifest declares a gear definition. */
  public boolean manifestContainsGearDefs(Document pManifest) {
    return pManifest.getElementsByTagName("gear-definition").getLength() > 0;
  }
}

// Stand-in for the portal framework's utilities: only what ManifestLoader calls.
package atg.portal.framework;

import atg.nucleus.Nucleus;
import atg.portal.admin.PortalRepositoryTools;

public class Utilities {

  /**
   * Gives the portal of the global Nucleus's repository. The stand-in's repository holds a single
   * portal, so every name gives that one.
   */
  public static PortalRepositoryTools getPortal(String pName) {
    return (PortalRepositoryTools)
      Nucleus.getGlobalNucleus().resolveName("/atg/portal/admin/PortalRepositoryTools");
  }
}

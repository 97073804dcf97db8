// Stand-in for the portal server's remote community creation service; CommunitySpawnServer serves it.
package atg.portal.admin;

import atg.portal.admin.exceptions.CommunitySpawnException;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.w3c.dom.Document;

public interface CommunitySpawn extends Remote {

  /** Creates a community from the template; a null option is left unset. */
  void spawnCommunity(Document pTemplate, String pName, String pUrl, String pParentFolder,
                      Boolean pEnabled, String pDescription, String pMembership,
                      String pPageTemplate, String pStyle, String pGearTemplate,
                      String pCustomization, Integer pAccess, Boolean pCloneSharedGears)
    throws RemoteException, CommunitySpawnException;
}

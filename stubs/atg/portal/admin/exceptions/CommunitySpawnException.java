// Stand-in for the portal server's exception for a community that cannot be created.
package atg.portal.admin.exceptions;

public class CommunitySpawnException extends Exception {

  public CommunitySpawnException(String pMessage) {
    super(pMessage);
  }
}

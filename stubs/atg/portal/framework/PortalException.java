// Stand-in for the portal framework's exception.
package atg.portal.framework;

public class PortalException extends Exception {

  public PortalException(String pMessage) {
    super(pMessage);
  }
}

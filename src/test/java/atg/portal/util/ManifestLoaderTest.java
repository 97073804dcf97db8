/*
 * Runs the bin/InstallManifest and bin/SpawnCommunity scripts as child processes and checks their
 * exit codes, their stdout and stderr, and the portal repository file they leave behind. Before
 * each test, a fresh temporary config directory gets a copy of
 * stubs/config/portalRepository.properties, so tests never see each other's changes. install
 * always passes that directory as -configpath. repository() then reads the file the child wrote.
 * Paths such as bin/ and stubs/ are relative, so the tests must run from the project root.
 */
package atg.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.portal.admin.CommunitySpawnServer;
import atg.portal.admin.PortalRepositoryTools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the bin/ scripts on a copy of stubs/config, as a user would. */
public class ManifestLoaderTest {

  private static final String GEARS = "stubs/examples/gearsManifest.xml";
  private static final String LOOKS = "stubs/examples/looksManifest.xml";

  /**
   * TemporaryFolder is created before each test and deleted after it, together with the config
   * copy and the captured output files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File config;

  /**
   * What one script run gave: its exit code and everything it wrote to stdout and to stderr.
   */
  private static class Run {
    int exit;
    String out;
    String err;
  }

  @Before
  public void copyConfig() throws IOException {
    config = tmp.newFolder("config");
    Files.copy(new File("stubs/config/portalRepository.properties").toPath(),
               new File(config, "portalRepository.properties").toPath());
  }

  /**
   * Output goes to temporary files rather than pipes, so the child cannot stall on a full pipe
   * before waitFor returns, and both streams are complete when they are read.
   */
  private Run run(String script, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("bin/" + script));
    command.addAll(Arrays.asList(args));
    File out = tmp.newFile();
    File err = tmp.newFile();
    Run run = new Run();
    run.exit = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
    run.out = Files.readString(out.toPath());
    run.err = Files.readString(err.toPath());
    return run;
  }

  private Run install(String... args) throws Exception {
    // The -configpath pair goes first, ahead of the caller's arguments.
    List<String> all = new ArrayList<>(Arrays.asList("-configpath", config.getPath()));
    all.addAll(Arrays.asList(args));
    return run("InstallManifest", all.toArray(new String[0]));
  }

  /**
   * Builds new tools on each call, so the properties file is read again and shows what the last
   * child process saved.
   */
  private PortalRepositoryTools repository() throws IOException {
    return new PortalRepositoryTools(config);
  }

  @Test
  public void installRegistersManifestsAndDropsUnknownFolders() throws Exception {
    Run run = install("-manifests", GEARS, LOOKS, "-parentFolders", "Portal Gears", "Nowhere");

    assertEquals(0, run.exit);
    // The -1 limit keeps trailing empty strings, so two occurrences always give three parts.
    // Without it, a message at the very end of the output would leave no trailing part and be
    // undercounted.
    assertEquals(2, run.out.split("The manifest contents were registered.", -1).length - 1);
    assertTrue(run.out.contains("There is no gear definition folder named \"Nowhere\""));
    PortalRepositoryTools repository = repository();
    String calendar = repository.findItem("gearDefinition", "Calendar").getRepositoryId();
    // Only one folder id is stored, because the unknown folder "Nowhere" is reported and dropped
    // rather than added.
    assertEquals("1", repository.getProperty("gearDefinition", calendar, "folders"));
    assertTrue(repository.findItem("pageTemplate", "Standard Page") != null);
  }

  @Test
  public void listShowsEachTypeIncludingEarlierRegistrations() throws Exception {
    install("-manifests", GEARS, LOOKS, "-parentFolders", "Portal Gears");
    // Each row gives the -list argument, the expected heading and the expected names, one per
    // line. geardefs and gearDefinitions are expected to print the same thing.
    String[][] expected = {
      {"colors", "Color Schemes Already Defined", "Ocean\nSand\n"},
      {"layouts", "Page Layouts Already Defined", "Two Columns\n"},
      {"styles", "Styles Already Defined", "Plain\n"},
      {"folders", "Gear Definition Folders", "Portal Gears\nShared Gears\n"},
      {"geardefs", "Gear Definitions", "Calendar\nDiscussion\nDocuments\n"},
      {"gearDefinitions", "Gear Definitions", "Calendar\nDiscussion\nDocuments\n"},
      {"titletemplates", "Gear Title Templates", "Boxed Title\n"},
      {"pagetemplates", "Page Templates", "Standard Page\n"}};
    for (String[] type : expected) {
      Run run = install("-list", type[0]);
      assertEquals(type[0], 0, run.exit);
      // The underline has as many dashes as the heading has characters; for example, "Styles
      // Already Defined" has 22 characters and so gets 22 dashes.
      assertEquals(type[1] + "\n" + "-".repeat(type[1].length()) + "\n" + type[2], run.out);
    }

    Run unknown = install("-list", "gadgets");
    assertEquals(1, unknown.exit);
    assertTrue(unknown.err.contains("InstallManifest -configpath DIR -list TYPE"));
  }

  @Test
  public void usageIsTheCallingScriptsOnStderr() throws Exception {
    Run help = run("InstallManifest", "-help");
    assertEquals(1, help.exit);
    assertTrue(help.err.contains("InstallManifest -configpath DIR -list TYPE"));

    Run spawnHelp = run("SpawnCommunity", "-?");
    assertEquals(1, spawnHelp.exit);
    assertTrue(spawnHelp.err.contains("SpawnCommunity -template FILE -name NAME -url URL"));
    // The SpawnCommunity usage must not mention InstallManifest: each script shows only its own
    // usage.
    assertTrue(! spawnHelp.err.contains("InstallManifest"));

    Run unknown = run("InstallManifest", "-bogus");
    assertEquals(1, unknown.exit);
    // The unknown option is reported on stdout, while the usage goes to stderr.
    assertEquals("Unrecognized option: -bogus\n", unknown.out);
    assertTrue(unknown.err.contains("InstallManifest -configpath DIR"));

    // Without -configpath, the run fails with usage even though the arguments are otherwise
    // complete.
    Run noConfig = run("InstallManifest", "-list", "layouts");
    assertEquals(1, noConfig.exit);
    assertTrue(noConfig.err.contains("InstallManifest -configpath DIR -list TYPE"));

    // -name is left out, so the required options are incomplete.
    Run spawnIncomplete = run("SpawnCommunity", "-template", "t.xml", "-url", "/x");
    assertEquals(1, spawnIncomplete.exit);
    assertTrue(spawnIncomplete.err.contains("SpawnCommunity -template FILE"));
  }

  @Test
  public void installReportsBadManifests() throws Exception {
    Run noFolder = install("-manifests", GEARS);
    assertEquals(1, noFolder.exit);
    assertTrue(noFolder.err.contains("-parentFolders"));

    Run missing = install("-manifests", "missing.xml");
    // A manifest file that cannot be found still exits with 0; the problem is reported only in the
    // output.
    assertEquals(0, missing.exit);
    assertTrue(missing.out.startsWith("Errors occurred while processing:\nmissing.xml"));

    File broken = tmp.newFile("broken.xml");
    Files.writeString(broken.toPath(), "<portal-manifest><style name=\"Bold\">");
    Run notXml = install("-manifests", broken.getPath());
    assertTrue(notXml.out.contains("Errors occurred while processing:"));
    assertTrue(notXml.out.endsWith("The manifest was processed with errors.\n"));

    File invalid = tmp.newFile("invalid.xml");
    Files.writeString(invalid.toPath(), "<!DOCTYPE portal-manifest SYSTEM \"portal-manifest.dtd\">"
                      + "<portal-manifest><widget name=\"Clock\"/></portal-manifest>");
    Run notValid = install("-manifests", invalid.getPath());
    assertTrue(notValid.out.contains("Element type \"widget\" must be declared."));
    assertTrue(notValid.out.contains("Errors occurred while processing:"));
    // The style in the malformed manifest must not reach the repository.
    assertEquals(null, repository().findItem("style", "Bold"));
  }

  @Test
  public void spawnCreatesCommunityThroughTheRemoteService() throws Exception {
    install("-manifests", GEARS, LOOKS, "-parentFolders", "Portal Gears");
    int port;
    // Binding port 0 lets the system pick a free loopback port, which is closed again at once so
    // the registry can take it.
    try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // The registry and service run in this JVM and write to the same config directory that the
    // child SpawnCommunity process uses.
    Registry registry = CommunitySpawnServer.start(config, port);
    try {
      String[] args = {"-template", "stubs/examples/communityTemplate.xml", "-name", "Sales",
                       "-url", "/sales", "-port", String.valueOf(port), "-enabled", "true",
                       "-style", "Plain", "-access", "2", "-cloneSharedGears", "\"true\""};
      Run run = run("SpawnCommunity", args);
      // stdout is given as the assertion message, so a failing run shows what it printed.
      assertEquals(run.out, 0, run.exit);
      assertEquals("", run.out);

      PortalRepositoryTools repository = repository();
      String id = repository.findItem("community", "Sales").getRepositoryId();
      assertEquals("/sales", repository.getProperty("community", id, "url"));
      assertEquals("true", repository.getProperty("community", id, "enabled"));
      assertEquals(repository.findItem("style", "Plain").getRepositoryId(),
                   repository.getProperty("community", id, "style"));
      assertEquals("2", repository.getProperty("community", id, "access"));
      assertEquals("true", repository.getProperty("community", id, "cloneSharedGears"));
      String library = repository.findItem("page", "Library").getRepositoryId();
      assertEquals(id, repository.getProperty("page", library, "community"));
      assertEquals(repository.findItem("gearDefinition", "Documents").getRepositoryId(),
                   repository.getProperty("page", library, "gears"));

      // Index 5 holds the -url value. Giving a new url leaves the duplicate name as the only
      // clash, and the server checks names before urls.
      args[5] = "/other";
      Run again = run("SpawnCommunity", args);
      assertEquals("Errors occurred while processing:\nA community named Sales already exists.\n", again.out);
    }
    finally {
      // Unexporting the registry closes its port and stops it from keeping the test JVM's RMI
      // threads busy.
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}

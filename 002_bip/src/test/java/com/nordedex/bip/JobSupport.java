package com.nordedex.bip;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.config.StorageConstants;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.server.BioregisterServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jsoup.Jsoup;

/**
 * What the job tests share: the Bioregister server stand-in on a free port, the plug-in started as
 * the host starts it, and a user's hands on its Swing windows.
 */
public final class JobSupport {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    private JobSupport() {
    }

    /**
     * Starts a server stand-in with one user and gives its URL.
     */
    public static String startServer(boolean projectsRequired) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> args = new ArrayList<>(List.of(String.valueOf(port), USER + ":" + PASSWORD));
        if (projectsRequired) {
            args.add(0, "--projects-required");
        }
        BioregisterServer.main(args.toArray(String[]::new));
        return "http://127.0.0.1:" + port;
    }

    /**
     * Starts the plug-in as the host does, set to the given server, and gives its state.
     */
    public static StateHolder startPlugin(String serverUrl) throws Exception {
        new BioregisterIntegrationPlugin().initialize(null, null);
        new PreferenceProvider().getPluginPreferences().put(StorageConstants.BIOREGISTER_URL_KEY, serverUrl);
        new PreferenceProvider().getPluginPreferences().remove(StorageConstants.TOKEN_KEY);
        return InjectorHolder.get().getInstance(StateHolder.class);
    }

    /**
     * Logs in over HTTP, as the login page does, and gives the new token.
     */
    public static String login(String serverUrl) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        String form = "username=" + USER + "&password=" + PASSWORD + "&url="
                + URLEncoder.encode("/browser/custom/authenticationSuccess.jsp", StandardCharsets.UTF_8);
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(serverUrl + "/browser/login.jsp"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return Jsoup.parse(page.body()).getElementById("token").attr("value");
    }

    /**
     * Registers a sequence over the REST API: its GenBank record (one feature, "NAME start" on 1..4)
     * uploaded, then registered as the kind ("dna", "protein", "nc-dna"... or "vector") in the
     * project. Gives its Bioregister ID.
     */
    public static String register(String serverUrl, String token, String kind, String name, String residues,
                                  boolean circular, long project) throws Exception {
        boolean protein = kind.equals("protein");
        StringBuilder genbank = new StringBuilder(String.format("LOCUS       %-16s %11d %s    %-6s  %-8s     01-JAN-2025\n"
                + "DEFINITION  %s.\nFEATURES             Location/Qualifiers\n     misc_feature    1..4\n"
                + "                     /label=\"%s start\"\nORIGIN\n", name, residues.length(), protein ? "aa" : "bp",
                protein ? "" : "DNA", circular ? "circular" : "linear", name, name));
        for (int i = 0; i < residues.length(); i += 60) {
            genbank.append(String.format("%9d %s\n", i + 1, residues.substring(i, Math.min(i + 60, residues.length()))));
        }
        String form = "--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + ".gb\"\r\n\r\n"
                + genbank + "//\n\r\n--part--\r\n";
        ObjectMapper json = new ObjectMapper();
        long uploadId = json.readTree(post(serverUrl + "/bioregister/api/vector/fileUpload?token=" + token,
                "multipart/form-data; boundary=part", form)).path("uploadId").asLong();
        String path = kind.equals("vector") ? "vector/genbank" : "clone/" + kind + "/genbank";
        return json.readTree(post(serverUrl + "/bioregister/api/" + path + "?token=" + token, "application/json",
                "{\"uploadId\": " + uploadId + ", \"project\": " + project + "}")).path(0).path("bioregId").asText();
    }

    private static String post(String url, String type, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Logs in on the login page in the browser dialog, as a user types and clicks.
     */
    public static void logIn(String user, String password) throws Exception {
        JDialog dialog = dialogWith(JPasswordField.class, component -> true);
        find(dialog, JPasswordField.class, component -> true).orElseThrow().setText(password);
        find(dialog, JTextField.class, component -> !(component instanceof JPasswordField)).orElseThrow().setText(user);
        click(dialog, "Log in");
    }

    /**
     * Polls until the probe gives something other than null or false, for 20 seconds at most.
     */
    public static <T> T waitFor(String what, Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * A shown dialog that holds a component of the given kind.
     */
    public static JDialog dialogWith(Class<? extends Component> type, Predicate<Component> test) throws InterruptedException {
        return waitFor("a dialog with " + type.getSimpleName(), () -> Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof JDialog && window.isShowing())
                .map(window -> (JDialog) window)
                .filter(dialog -> find(dialog, type, test).isPresent())
                .findFirst().orElse(null));
    }

    public static <C extends Component> Optional<C> find(Container root, Class<C> type, Predicate<Component> test) {
        return all(root).filter(type::isInstance).filter(test).map(type::cast).findFirst();
    }

    public static Stream<Component> all(Component root) {
        Stream<Component> children = root instanceof Container container
                ? Arrays.stream(container.getComponents()).flatMap(JobSupport::all) : Stream.empty();
        return Stream.concat(Stream.of(root), children);
    }

    public static Predicate<Component> text(String text) {
        return component -> component instanceof AbstractButton button && text.equals(button.getText());
    }

    /**
     * Clicks the button with this text in the dialog, on the Swing thread, without waiting for
     * what the click opens.
     */
    public static void click(JDialog dialog, String text) throws InterruptedException {
        AbstractButton button = waitFor(text, () -> find(dialog, AbstractButton.class, text(text).and(Component::isEnabled)).orElse(null));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a message box with this title, closes it (waiting till it is gone) and gives its message.
     */
    public static String closeMessage(String title) throws InterruptedException {
        JDialog dialog = waitFor("message " + title, () -> Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
                .map(window -> (JDialog) window)
                .filter(window -> find(window, JOptionPane.class, component -> true).isPresent())
                .findFirst().orElse(null));
        Object message = find(dialog, JOptionPane.class, component -> true).orElseThrow().getMessage();
        SwingUtilities.invokeLater(dialog::dispose);
        waitFor("message " + title + " to close", () -> !dialog.isShowing());
        // A message shown in a text pane gives its text, with non-breaking spaces as spaces.
        return message instanceof Object[] parts
                ? Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" "))
                : message instanceof JTextComponent pane ? Jsoup.parse(pane.getText()).text().replace('\u00a0', ' ') : String.valueOf(message);
    }

    /**
     * Picks the file in the shown file chooser and approves it, as the user does, on the Swing thread.
     */
    public static void chooseFile(File file) throws InterruptedException {
        JFileChooser chooser = find(dialogWith(JFileChooser.class, component -> true), JFileChooser.class, component -> true).orElseThrow();
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}

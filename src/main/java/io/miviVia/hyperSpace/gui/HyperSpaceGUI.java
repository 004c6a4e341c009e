/*
 * The desktop agent's main window is a single JFrame that first shows a splash animation and then
 * swaps its central panel between startup panels, a reused overview panel and detail panels. The
 * choice depends on system status reports and hamburger menu actions. Reports arrive on a monitor
 * thread and are handed to the Swing event thread. There they pick a panel by firewall detection,
 * initialization, core address and login state. The window size and position are written as JSON
 * under the user's home folder by a deferred write-back on one scheduled thread, and read back
 * during construction.
 */
package io.miviVia.hyperSpace.gui;

import com.formdev.flatlaf.intellijthemes.materialthemeuilite.FlatMTAtomOneLightIJTheme;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import io.miviVia.common.WriteBack;
import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.GUIState;
import io.miviVia.hyperSpace.gui.swingExtensions.hamburger.AbstractHamburgerMenuItem;
import io.miviVia.hyperSpace.gui.swingExtensions.hamburger.HamburgerHelper;
import io.miviVia.hyperSpace.gui.swingExtensions.hamburger.HamburgerMenu;
import io.miviVia.hyperSpace.gui.swingExtensions.hamburger.HamburgerMenuListener;
import io.miviVia.hyperSpace.service.AgentConfiguration;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.json.JSONObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public final class HyperSpaceGUI extends JFrame implements SystemStatusReportListener
{
    private static final Logger LOG = Logger.getLogger(HyperSpaceGUI.class.getName());

    /**
     * Resolved against user.home both when writing and when reading; the parent directory is
     * created on demand.
     */
    private static final String GUI_STATE_FILE = ".hyperSpace/io.miviVia.hyperSpace.GUIState";
    private static final String SUPPORT_URL_SETTING_KEY = "io.miviVia.supportURL";
    private static final String SUPPORT_PHONE_SETTING_KEY = "io.miviVia.supportPhoneNumber";
    /**
     * Used only when the settings lack the support URL key; a key that is present but blank hides
     * the support link instead.
     */
    private static final String DEFAULT_SUPPORT_URL =
            "https://support.example/servicedesk/customer/portal/1";


    private final JPanel mainViewPanel;
    private OverviewPanel overviewPanel;

    private FirewallPanel firewallPanel;

    private EditCoreNetworkPanel editCoreNetworkPanel;

    private ValidateIdentityPanel validateIdentityPanel;

    private final HamburgerMenu hamburgerMenu;
    private final HamburgerHelper.HamburgerNavigator hamburgerNavigator;

    /**
     * ZXing decode hints, set in the constructor, that limit decoding to QR codes and ask for a
     * more thorough scan.
     */
    private final Map<DecodeHintType, Object> hintMap = new  HashMap<>();

    /**
     * Created on the first getInstance call, and that construction also makes the frame visible.
     */
    private static HyperSpaceGUI INSTANCE;

    /**
     * True only while the overview panel is in the centre; showStartupPanel checks it so a startup
     * panel always replaces the overview.
     */
    private boolean showingOverview;
    private LottieIcon splashIcon;
    /**
     * The class of the startup panel on screen; splash and overview reset it to null, which lets
     * showStartupPanel skip a repeated request for the same panel.
     */
    private Class<? extends JComponent> currentStartupPanel;
    /**
     * Set by the overview and detail panels and cleared by splash and startup panels; a logged-in
     * report shows the overview only when this is false, so it never pulls the user out of a
     * detail panel.
     */
    private boolean inOverviewFlow;

    /**
     * Returns the single frame, building and showing it on the first call.
     */
    public static HyperSpaceGUI getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new HyperSpaceGUI();

        }
        return INSTANCE;
    }

    /**
     * Runs the deferred GUI state writes one at a time off the event thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The task reads size and position when it runs, not when the write was requested. mkdirs
     * returns true only if it created the directory, so the INFO line is logged just once.
     */
    private final WriteBack guiStateWriteBack = new WriteBack(executor, 20, 2, TimeUnit.SECONDS, () ->
    {
        GUIState guiState = new GUIState(getWidth(), getHeight(), getX(), getY());
        File guiStateFile = new File(System.getProperty("user.home"), GUI_STATE_FILE);
        if(guiStateFile.getParentFile().mkdirs())
            LOG.log(Level.INFO, "GUI state directory created at {0}", guiStateFile.getParentFile().getAbsolutePath());

        // The file is overwritten each time, and restoreGuiState parses only the first line it
        // reads back.
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(guiStateFile, false)))
        {
            writer.write(guiState.toJSON().toString(0, true));
            LOG.log(Level.FINER, "GUI state written to {0}", guiStateFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            // A failed write is only logged and the window keeps working.
            LOG.log(Level.WARNING, "Unable to write GUI state to " + guiStateFile.getAbsolutePath(), e);
        }
    });

    /**
     * Menu and panels are built first, the saved bounds restored and the splash shown before
     * setVisible. The status listener is registered last, so no report can land before the splash
     * panel exists.
     */
    private HyperSpaceGUI()
    {
        // Runs shutdown on any JVM exit, including EXIT_ON_CLOSE and the System.exit in
        // systemStatusReportUpdated.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            LOG.log(Level.INFO, "HyperSpace GUI Shutting Down");
            shutdown();
        }));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        hintMap.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hintMap.put(DecodeHintType.TRY_HARDER, true);
        mainViewPanel = new JPanel(new BorderLayout());

        hamburgerMenu = new HamburgerMenu(this, mainViewPanel);
        hamburgerMenu.setCloseOnIconify(true);
        hamburgerMenu.setListCoveringPercent(0.25f);
        hamburgerMenu.setMinListWidth(170);
        // By default the back button returns to the overview; detail panels can swap this through
        // setBackAction.
        hamburgerNavigator = HamburgerHelper.createHamburgerMenuNavigator(hamburgerMenu, false);
        hamburgerNavigator.setBackAction(this::showOverviewPanel);

        //add the hamburger menu items
        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createAgentIcon(AgentConfiguration.getAgentName(),
                ImageUtils.getMyApplicationImageIcon()));

        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createHeader("Account Settings"));

        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createButton("Account Details", ImageUtils.showEmailIcon,
                AccountDetailsPanel::new));
        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createButton("Change HyperNet Name", ImageUtils.editIcon,
                () -> new ChangeHyperNetNamePanel(hamburgerMenu)));
        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createButton("Set Power Policy", ImageUtils.powerPolicyIcon,
                SetPowerPolicyPanel::new));
        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createButton("Set Log Level", ImageUtils.logLevelIcon,
                SetLogLevelPanel::new));
        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createButton("Delete Account", ImageUtils.zeroizeIcon,
                DeleteAccountPanel::new));


        hamburgerMenu.addItem(AbstractHamburgerMenuItem.createHeader("Links"));

        // Support links come from the server settings, with the fallbacks applied in
        // resolveConfiguredValue.
        addSupportMenuItems(ServerCommand.getSettings());
        // The account link is added only for non-federation agents whose report is already
        // initialized. Email and endpoint name are URL-encoded as UTF-8, so a space in the name
        // becomes '+'.
        if(!AgentConfiguration.FEDERATION_AGENT)
        {
            SystemStatusReport systemStatusReport = ServerCommand.getSystemStatusReport();
            if(systemStatusReport != null && systemStatusReport.isInitialized)
            {
                String url = "https://dashboard.example/dashboard/add?type=" + AgentConfiguration.getApplicationTypeAsString() +
                        "&email=" + URLEncoder.encode(systemStatusReport.emailAddress, StandardCharsets.UTF_8) +
                        "&name=" + URLEncoder.encode(systemStatusReport.endpointName, StandardCharsets.UTF_8);
                hamburgerMenu.addItem(AbstractHamburgerMenuItem.createHyperLink("Link Agent to Account", url));
            }
        }


        getContentPane().add(hamburgerNavigator.getComponent(), BorderLayout.NORTH);

        getContentPane().add(mainViewPanel, BorderLayout.CENTER);
        // Restoring before setVisible makes the window appear straight away at its saved bounds.
        restoreGuiState();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        updateTitle();
        // The splash stays up until the first status report, or a menu action, picks a panel.
        showSplashPanel();

        setVisible(true);

        SentinelAgent.getInstance();

        // From here on, reports can arrive on the monitor's thread and drive
        // handleSystemStatusReport.
        SystemStatusMonitor.getInstance().addListener(this);

        // Each resize or move asks the write-back to save the current bounds.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                super.componentResized(e);
                guiStateWriteBack.writeBack();
            }

            @Override
            public void componentMoved(ComponentEvent e)
            {
                super.componentMoved(e);
                guiStateWriteBack.writeBack();
            }
        });
    }

    /**
     * "Get Support" falls back to the default URL when the key is absent and is hidden when the
     * key is present but blank. "Call support" appears only when a non-blank phone number is
     * configured.
     */
    private void addSupportMenuItems(Map<String, String> settings)
    {
        String supportURL = resolveConfiguredValue(settings, SUPPORT_URL_SETTING_KEY, DEFAULT_SUPPORT_URL);
        if(!supportURL.isBlank())
            hamburgerMenu.addItem(AbstractHamburgerMenuItem.createHyperLink("Get Support", supportURL));

        String supportPhoneNumber = resolveConfiguredValue(settings, SUPPORT_PHONE_SETTING_KEY, "");
        if(!supportPhoneNumber.isBlank())
            hamburgerMenu.addItem(AbstractHamburgerMenuItem.createHyperLink("Call support",
                    toPhoneURL(supportPhoneNumber)));
    }

    /**
     * Tells an absent key from a present one: a null map or a missing key gives the default, while
     * a present key gives its trimmed value, even if that is empty. For example, a value of "  "
     * returns "", which hides the item.
     */
    private String resolveConfiguredValue(Map<String, String> settings, String key, String defaultValue)
    {
        if(settings != null && settings.containsKey(key))
            return settings.getOrDefault(key, "").trim();
        return defaultValue;
    }

    /**
     * Example: " 12 34 56 " trims to "12 34 56" and becomes "tel:123456". "TEL:123" comes back
     * unchanged because the prefix check ignores case, and whitespace inside a value that already
     * has the prefix is kept.
     */
    private String toPhoneURL(String phoneNumber)
    {
        String trimmedPhoneNumber = phoneNumber.trim();
        if(trimmedPhoneNumber.regionMatches(true, 0, "tel:", 0, 4))
            return trimmedPhoneNumber;
        return "tel:" + trimmedPhoneNumber.replaceAll("\\s+", "");
    }

    /**
     * A successful read returns early, so the minimum size and default bounds below apply only on
     * first launch or after a bad file.
     */
    private void restoreGuiState()
    {
        File guiStateFile = new File(System.getProperty("user.home"), GUI_STATE_FILE);
        if(guiStateFile.exists())
        {
            try(BufferedReader reader = new BufferedReader(new FileReader(
                    new File(System.getProperty("user.home"), GUI_STATE_FILE))))
            {
                String line = reader.readLine();
                JSONObject json = new JSONObject(line);
                GUIState guiState = GUIState.fromJSON(json);
                setSize(guiState.width, guiState.height);
                setLocation(guiState.x, guiState.y);
                return;
            }
            // A truncated or empty file fails to parse; it is dropped like an unreadable one
            catch (IOException | RuntimeException e)
            {
                LOG.log(Level.WARNING, "Unable to read GUI state from disk", e);
                // The bad file is removed so the next launch does not fail on it again; the
                // defaults below then take over.
                guiStateFile.delete();
            }
        }


        // The fallback bounds are centred on screen and written at once, so a state file exists
        // for the next launch.
        setMinimumSize(new Dimension(600, 350));
        setSize(800, 580);
        setLocationRelativeTo(null);
        guiStateWriteBack.writeBack();
    }

    /**
     * Stops the sentinel, then the status monitor, then the GUI state write-back.
     */
    private synchronized void shutdown()
    {
        SentinelAgent.getInstance().shutdown();
        SystemStatusMonitor.getInstance().shutdown();
        guiStateWriteBack.shutdown();
    }

    /**
     * Used for panels opened from the menu or the overview: it enables the navigator and turns on
     * back mode, and setting inOverviewFlow keeps later logged-in reports from replacing the
     * panel.
     */
    void showDetailPanel(JComponent panel)
    {
        closeHamburgerMenuIfOpen();
        hamburgerNavigator.setEnabled(true);
        mainViewPanel.removeAll();
        mainViewPanel.add(panel, BorderLayout.CENTER);
        mainViewPanel.revalidate();
        mainViewPanel.repaint();
        hamburgerNavigator.setBackMode(true);
        showingOverview = false;
        inOverviewFlow = true;
    }

    /**
     * Lets a detail panel send the back button somewhere other than the overview, for example to
     * an earlier step.
     */
    void setBackAction(Runnable action)
    {
        hamburgerNavigator.setBackAction(action);
    }

    /**
     * Puts back the default back action chosen in the constructor.
     */
    void setBackActionToOverview()
    {
        hamburgerNavigator.setBackAction(this::showOverviewPanel);
    }

    /**
     * Stops the splash animation first; the overview is built once and reused on every later
     * visit.
     */
    private void showOverviewPanel()
    {
        stopSplashPanel();
        if(overviewPanel == null)
            overviewPanel = new OverviewPanel();
        closeHamburgerMenuIfOpen();
        hamburgerNavigator.setEnabled(true);
        mainViewPanel.removeAll();
        mainViewPanel.add(overviewPanel, BorderLayout.CENTER);
        mainViewPanel.revalidate();
        mainViewPanel.repaint();
        hamburgerNavigator.setBackMode(false);
        showingOverview = true;
        currentStartupPanel = null;
        inOverviewFlow = true;
    }

    void showOverviewPanelFromExternal()
    {
        showOverviewPanel();
    }


    /**
     * Stops the animation and detaches its target label so the icon stops driving repaints; the
     * null check makes repeated calls harmless.
     */
    private void stopSplashPanel()
    {
        if(splashIcon != null)
        {
            splashIcon.stop();
            splashIcon.setTargetComponent(null);
            splashIcon = null;
        }
    }

    /**
     * The navigator is disabled so the menu cannot be used during loading. The glue rows above and
     * below the label centre the animation vertically.
     */
    private void showSplashPanel()
    {
        stopSplashPanel();

        splashIcon = ImageUtils.getLottieIcon("SplashLoadingScreen.json", 750);
        JLabel label = new JLabel(splashIcon);
        splashIcon.setTargetComponent(label);
        closeHamburgerMenuIfOpen();
        hamburgerNavigator.setEnabled(false);
        hamburgerNavigator.setBackMode(false);

        JPanel centeredPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow][]"));
        centeredPanel.add(Box.createVerticalGlue(), "growy, wrap");
        centeredPanel.add(label, "center, wrap, grow");
        centeredPanel.add(Box.createVerticalGlue(), "growy, wrap");
        mainViewPanel.removeAll();
        mainViewPanel.add(centeredPanel, BorderLayout.CENTER);
        mainViewPanel.revalidate();
        mainViewPanel.repaint();
        splashIcon.play();
        showingOverview = false;
        currentStartupPanel = null;
        inOverviewFlow = false;
    }

    /**
     * The early return drops repeated requests. For example, two uninitialized reports in a row
     * both ask for ValidateIdentityPanel, and the second leaves the panel that is already shown
     * alone.
     */
    private void showStartupPanel(JComponent panel)
    {
        stopSplashPanel();

        if(!showingOverview && currentStartupPanel == panel.getClass())
            return;

        currentStartupPanel = (Class<? extends JComponent>) panel.getClass();
        closeHamburgerMenuIfOpen();
        hamburgerNavigator.setEnabled(false);
        mainViewPanel.removeAll();
        mainViewPanel.add(panel, BorderLayout.CENTER);
        mainViewPanel.revalidate();
        mainViewPanel.repaint();
        hamburgerNavigator.setBackMode(false);
        showingOverview = false;
        inOverviewFlow = false;
    }

    /**
     * The startup panels are created lazily and cached, so repeated reports reuse the same
     * instance and its state.
     */
    private FirewallPanel getFirewallPanel()
    {
        if(firewallPanel == null)
            firewallPanel = new FirewallPanel();
        return firewallPanel;
    }

    private ValidateIdentityPanel getValidateEmailPanel()
    {
        if(validateIdentityPanel == null)
            validateIdentityPanel = new ValidateIdentityPanel();
        return validateIdentityPanel;
    }

    private EditCoreNetworkPanel getCoreNetworkPanel()
    {
        if(editCoreNetworkPanel == null)
            editCoreNetworkPanel = new EditCoreNetworkPanel();
        return editCoreNetworkPanel;
    }

    void showValidateEmailPanelFromExternal()
    {
        showStartupPanel(getValidateEmailPanel());
    }

    /**
     * Closes the open menu list, or, if it is hidden, closes whatever item panel is active.
     */
    private void closeHamburgerMenuIfOpen()
    {
        if(hamburgerMenu.isShowing())
            hamburgerMenu.close();
        else if(hamburgerMenu.activeItem() != null)
            hamburgerMenu.closeItem();
    }


    void addHamburgerMenuListener(HamburgerMenuListener listener)
    {
        hamburgerMenu.addHamburgerMenuListener(listener);
    }


    void removeHamburgerMenuListener(HamburgerMenuListener listener)
    {
        hamburgerMenu.removeHamburgerMenuListener(listener);
    }


    private void updateTitle()
    {
        setTitle("HyperSpace™ " + AgentConfiguration.getAgentName());
    }

    /**
     * Sets up the look and feel before the frame is built. Any exception there only prints a
     * message, and the frame is still created with whatever defaults are in effect.
     */
    static void main(String[] args)
    {
        //initialize Laf
        try
        {
            FlatMTAtomOneLightIJTheme.setup();
            UIManager.put( "FileChooser.readOnly", true);
            UIManager.put("SplitPaneDivider.border", new CompoundBorder(new EmptyBorder(1, 1, 1, 1),
                    new LineBorder(Constants.DIVIDER_COLOR, 15)));
            UIManager.put("FileChooser.noPlacesBar", Boolean.TRUE);


            UIManager.put( "Button.borderWidth", 3 );
            UIManager.put( "Button.arc", 15 );
            UIManager.put("Button.borderColor", Constants.WHITE_STAR_BLUE);


            UIManager.put( "TextComponent.arc", 15 );
            UIManager.put( "TextComponent.borderColor", Constants.WHITE_STAR_BLUE);

            UIManager.put( "ComboBox.borderCornerRadius", 15 );

            UIManager.put( "Component.arc", 15 );

            // The root logger is set to INFO, so FINER messages such as the state-written line are
            // not logged by default.
            LogManager.getLogManager().getLogger("").setLevel(Level.INFO);
        }
        catch(Exception ex)
        {
            System.err.println("Failed to initialize LaF");
        }
        getInstance();
    }


    /**
     * Called on the monitor's thread: a shutdown report exits at once, which also runs the
     * shutdown hook, and any other report is handed to the event thread.
     */
    @Override
    public void systemStatusReportUpdated(SystemStatusReport report)
    {
        if(report.shutdown)
            System.exit(0);
        SwingUtilities.invokeLater(() -> handleSystemStatusReport(report));
    }

    /**
     * Checks run in priority order: a detected firewall first, then an uninitialized report (core
     * network or identity validation), then not logged in, which leaves the view as it is. Only
     * then is the overview shown, and only when no overview or detail panel is already up.
     */
    private void handleSystemStatusReport(SystemStatusReport report)
    {
        if(SentinelAgent.getInstance().isFirewallDetected())
        {
            showStartupPanel(getFirewallPanel());
            return;
        }

        if(!report.isInitialized)
        {
            if(AgentConfiguration.FEDERATION_AGENT)
            {
                // Reads the field rather than the getter, so no panel is created just to ask; an
                // ongoing verification keeps the current view.
                if(editCoreNetworkPanel != null && editCoreNetworkPanel.isCoreAddressVerificationInProgress())
                    return;

                if(!ServerCommand.isCoreAddressConfigured())
                {
                    showStartupPanel(getCoreNetworkPanel());
                    return;
                }
            }
            showStartupPanel(getValidateEmailPanel());
            return;
        }

        if(!report.isLoggedIn)
            return;

        if(!inOverviewFlow)
            showOverviewPanel();
    }

    /**
     * Going offline returns to the splash and clears inOverviewFlow, so the next logged-in report
     * shows the overview again.
     */
    @Override
    public void systemOffline()
    {
        SwingUtilities.invokeLater(this::showSplashPanel);
    }
}

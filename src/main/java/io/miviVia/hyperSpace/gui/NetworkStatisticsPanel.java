/*
 * Builds a four-column table of conduit traffic from one SystemStatusReport, read once at
 * construction with no later refresh. A header row is always added. Then, for each conduit that
 * has matching NetworkStatistics, a row shows the status icon, a host-name button that copies the
 * name to the clipboard, and the sent and received packet counts.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.service.HyperSpaceConduit;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.networking.NetworkStatistics;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public final class NetworkStatisticsPanel extends JPanel {

  private Font font;
  private Font boldFont;

  public NetworkStatisticsPanel(final SystemStatusReport systemStatusReport) {
    init(systemStatusReport);
  }

  /**
   * Linear search for the first statistics entry whose destination equals the conduit's
   * destinationEndpointID; null means no match, and the conduit's row is skipped.
   */
  private NetworkStatistics getNetworkStatistics(SystemStatusReport systemStatusReport, HyperSpaceConduit hyperSpaceConduit) {
    for (NetworkStatistics networkStatistics : systemStatusReport.networkStatistics)
      if (hyperSpaceConduit.destinationEndpointID.equals(networkStatistics.getDestination()))
        return networkStatistics;
    return null;
  }

  private void init(final SystemStatusReport systemStatusReport) {
    // The status column is fixed at 20 pixels and both count columns at 64; each "wrap" below ends
    // a row after the fourth cell.
    setLayout(new MigLayout("", "[center width 20!] 20 [left] 20 [center width 64!] 20 [center width 64!]", "[] [] []"));

    // Fonts must be set before the header labels are created, because createHeaderElement reads
    // boldFont.
    this.font = new Font("Arial", Font.PLAIN, 14);
    this.boldFont = new Font("Arial", Font.BOLD, 18);

    add(createHeaderElement("Status"));
    add(createHeaderElement("Host Name"));
    add(createHeaderElement("Packets Sent"));
    add(createHeaderElement("Packets Received"), "wrap");

    // A null report leaves a panel with the header row only.
    if (systemStatusReport == null) {
      return;
    }

    systemStatusReport.conduits.forEach(hyperSpaceConduit -> {
      NetworkStatistics networkStatistics = getNetworkStatistics(systemStatusReport, hyperSpaceConduit);
      if (networkStatistics != null) {
        add(new JLabel(ImageUtils.getConduitStatusIcon(networkStatistics.getConnectionType(), hyperSpaceConduit.isActive())));
        add(createButtonElement(hyperSpaceConduit.dnsEntryName != null ? hyperSpaceConduit.dnsEntryName : "unknown",
            ImageUtils.getIconForApplicationType(hyperSpaceConduit.applicationType)));
        // The "%,d" format adds grouping separators, e.g. 1234567 becomes "1,234,567" in the
        // default locale.
        add(createBodyElement(String.format("%,d", networkStatistics.getTx())));
        add(createBodyElement(String.format("%,d", networkStatistics.getRx())), "wrap");
      }
    });
  }

  private JLabel createHeaderElement(String text) {
    JLabel header = new JLabel(text);
    header.setFont(boldFont);
    header.setForeground(ImageUtils.WHITE_STAR_BLUE);
    return header;
  }

  private JLabel createBodyElement(String text) {
    JLabel header = new JLabel(text);
    header.setFont(font);
    return header;
  }

  private JButton createButtonElement(String text, Icon icon) {
    // The icon can be null because icon constants may fail to load, so a text-only button is
    // created in that case.
    JButton element = icon != null ? new JButton(text, icon) : new JButton(text);
    element.setFont(font);
    element.addActionListener(e -> {
      // Copies the captured text, then shows a modal confirmation centered on this panel.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
      JOptionPane.showMessageDialog(this, text + " copied");
    });
    element.setToolTipText("Click to copy host name to clipboard");
    return element;
  }

}

/*
 * Prompts the user for credentials in a modal option dialog, reading from and writing back to an
 * AuthenticationModel that must be set before popup is called. popup first runs loadUI, which
 * copies the model into the nested AuthenticationPanel, drops rows that do not apply to the
 * model's protocol and proxy kind, and installs custom Yes/No buttons plus an Enter-key binding.
 * popup then builds a title from the protocol and attempt number and shows the dialog, which
 * blocks until a button or the window closes it. It finally copies every field back into the
 * model, whatever was chosen, and returns one of the AUTH_* codes.
 */
package javazoom.transfer.client.mdesign;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import javazoom.transfer.client.util.Conf;

public class AuthenticationPane extends JOptionPane
{
    /**
     * Return codes of popup, kept apart from JOptionPane's own option codes, which run from -1 to
     * 2.
     */
    public static final int AUTH_CLOSED_OPTION = 99;
    public static final int AUTH_OK_OPTION = 100;
    public static final int AUTH_CANCEL_OPTION = 101;

    private Conf conf = null;
    private AuthenticationPanel message = null;
    private AuthenticationModel model = null;
    /**
     * Assigned in popup before the dialog is shown; the button actions created in loadUI read it
     * only when clicked, so it is set by then.
     */
    JDialog dialog = null;
    /**
     * Shown as the second title argument, so callers that retry can raise it to display e.g.
     * "attempt 2"; it starts at 1.
     */
    private int attempt = 1;

    public AuthenticationPane(Conf conf)
    {
        this.conf = conf;
        // conf must be assigned before this line, because the panel's constructor reads the pane's
        // conf to label its rows.
        this.message = new AuthenticationPanel(this);
    }

    public void setAuthenticationModel(AuthenticationModel model)
    {
        this.model = model;
    }

    public AuthenticationModel getAuthenticationModel()
    {
        return this.model;
    }

    public int getAttempt()
    {
        return attempt;
    }

    public void setAttempt(int attempt)
    {
        this.attempt = attempt;
    }

    /**
     * The server text field starts hidden in the panel, so by default the server appears only as a
     * read-only label; passing true swaps that label for the editable field.
     */
    public void setServerEditable(boolean value)
    {
        message.getServerTextField().setVisible(value);
        message.getServerLabelValue().setVisible(!value);
    }

    /**
     * Requires a model; every getter below is called without a null check on the model itself.
     */
    protected void loadUI()
    {
        // Both the label and the text field get the server, so popup, which always reads the text
        // field back, returns the unchanged server when the field was never shown or edited.
        message.getServerLabelValue().setText(model.getServer());
        message.getServerTextField().setText(model.getServer());
        message.getRealmLabelValue().setText(model.getRealm());
        message.getSchemeLabelValue().setText(model.getScheme());
        message.getUsernameTextField().setText(model.getUsername());
        // Checked because the password is wrapped in a new String only when present.
        if (model.getPassword() != null)
        {
            message.getPasswordTextField().setText(new String(model.getPassword()));
        }
        message.getHostTextField().setText(model.getHost());
        message.getDomainTextField().setText(model.getDomain());
        // Domain and host stay only for an NTLM proxy; any non-proxy or non-NTLM prompt drops both
        // rows. Removal acts on the shared panel, so a row removed here is also absent from later
        // popups of this pane.
        if (!model.isProxy())
        {
            message.removeDomain();
            message.removeHost();
        }
        else if (!model.isNTLM())
        {
            message.removeDomain();
            message.removeHost();
        }
        else if ((model.getHost() != null) && (model.getHost().length() > 0))
        {
            message.removeHost();
        }
        // Scheme and realm rows only apply to HTTP; for any other protocol both are dropped.
        if (!model.isHttp())
        {
            message.removeScheme();
            message.removeRealm();
        }
        // Setting the pane value to an Integer code is how popup learns which button ended the
        // dialog; dispose then releases the modal wait in popup.
        AbstractAction yesAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                AuthenticationPane.this.setValue(new Integer(AUTH_OK_OPTION));
                dialog.dispose();
            }
        };
        // Binds Enter anywhere in the focused window to the same action as the Yes button, so
        // pressing Enter confirms.
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "AUTH_YES_OPTION");
        this.getActionMap().put("AUTH_YES_OPTION", yesAction);
        JButton yesButton = new JButton(conf.getResource("authentication.confirm.yes"));
        yesButton.addActionListener(yesAction);
        JButton noButton = new JButton(conf.getResource("authentication.confirm.no"));
        noButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AuthenticationPane.this.setValue(new Integer(AUTH_CANCEL_OPTION));
                dialog.dispose();
            }
        });
        // Passing real buttons as options makes JOptionPane show them as-is, leaving the value to
        // be set only by their listeners above.
        Object[] options = {yesButton, noButton};
        setMessage(message);
        setOptions(options);
        setMessageType(JOptionPane.QUESTION_MESSAGE);
        setOptionType(JOptionPane.DEFAULT_OPTION);
    }

    /**
     * Blocks until the dialog ends, then returns AUTH_OK_OPTION, AUTH_CANCEL_OPTION or, when
     * neither button set a code, AUTH_CLOSED_OPTION.
     */
    public int popup()
    {
        loadUI();
        int result = AUTH_CLOSED_OPTION;
        String msg = "";
        // The protocol name is "HTTP" only when the model says HTTP; every other model is labelled
        // "FTP".
        String protocol = "FTP";
        if (model.isHttp())
        {
            protocol = "HTTP";
        }
        // These become {0} and {1} of the title pattern; e.g. an HTTP proxy prompt on attempt 2
        // formats the proxy title resource with "HTTP" and 2.
        Object[] args = {protocol, new Integer(attempt)};
        if (model.isProxy())
        {
            msg = MessageFormat.format(conf.getResource("authentication.title.proxy"), args);
        }
        else
        {
            msg = MessageFormat.format(conf.getResource("authentication.title"), args);
        }
        // createDialog yields a modal dialog, so setVisible below does not return until the dialog
        // is disposed or closed.
        dialog = createDialog(this.getParent(), msg);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        // Only an Integer value counts as a choice; closing the window without a button leaves the
        // result at AUTH_CLOSED_OPTION.
        if ((getValue() != null) && (getValue() instanceof Integer))
        {
            result = ((Integer)getValue()).intValue();
        }
        // Field contents are written back even after cancel or close, so callers must check the
        // returned code before using the model's credentials.
        model.setUsername(message.getUsernameTextField().getText());
        model.setPassword(message.getPasswordTextField().getPassword());
        model.setDomain(message.getDomainTextField().getText());
        model.setHost(message.getHostTextField().getText());
        model.setServer(message.getServerTextField().getText());
        return result;
    }

    /**
     * Lays out the prompt in a two-column grid: labels on the left, values or input fields on the
     * right, with rows for server, scheme, realm, username, password, domain and host.
     */
    public static class AuthenticationPanel extends JPanel
    {
        /**
         * Kept only to read the pane's conf for the row labels during initComponents.
         */
        private final AuthenticationPane pane;

        public AuthenticationPanel(AuthenticationPane pane)
        {
            this.pane = pane;
            initComponents();
        }

        public void removeScheme()
        {
            remove(schemeLabel);
            remove(schemeLabelValue);
        }

        public void removeRealm()
        {
            remove(realmLabel);
            remove(realmLabelValue);
        }

        public void removeDomain()
        {
            remove(domainLabel);
            remove(domainTextField);
        }

        public void removeHost()
        {
            remove(hostLabel);
            remove(hostTextField);
        }

        public JTextField getDomainTextField()
        {
            return domainTextField;
        }

        public JTextField getHostTextField()
        {
            return hostTextField;
        }

        public JPasswordField getPasswordTextField()
        {
            return passwordTextField;
        }

        public JLabel getRealmLabelValue()
        {
            return realmLabelValue;
        }

        public JLabel getSchemeLabelValue()
        {
            return schemeLabelValue;
        }

        public JLabel getServerLabelValue()
        {
            return serverLabelValue;
        }

        public JTextField getServerTextField()
        {
            return serverTextField;
        }

        public JTextField getUsernameTextField()
        {
            return usernameTextField;
        }

        public void setSchemeLabelValue(JLabel schemeLabelValue)
        {
            this.schemeLabelValue = schemeLabelValue;
        }

        public JLabel getServerLabel()
        {
            return serverLabel;
        }

        public void setServerLabel(JLabel serverLabel)
        {
            this.serverLabel = serverLabel;
        }

        public void setServerLabelValue(JLabel serverLabelValue)
        {
            this.serverLabelValue = serverLabelValue;
        }

        public JLabel getUsernameLabel()
        {
            return usernameLabel;
        }

        public void setUsernameLabel(JLabel usernameLabel)
        {
            this.usernameLabel = usernameLabel;
        }

        public void setUsernameTextField(JTextField usernameTextField)
        {
            this.usernameTextField = usernameTextField;
        }

        /**
         * Builds every label and field, then places them by explicit grid row, so the order of the
         * add calls does not decide the row order: scheme is row 1, realm 2, username 3, password
         * 4, domain 5 and host 6.
         */
        private void initComponents()
        {
            serverLabel = new JLabel();
            serverLabelValue = new JLabel();
            serverTextField = new JTextField();
            schemeLabel = new JLabel();
            schemeLabelValue = new JLabel();
            usernameLabel = new JLabel();
            usernameTextField = new JTextField();
            passwordLabel = new JLabel();
            passwordTextField = new JPasswordField();
            hostLabel = new JLabel();
            hostTextField = new JTextField();
            domainLabel = new JLabel();
            domainTextField = new JTextField();
            realmLabel = new JLabel();
            realmLabelValue = new JLabel();
            setLayout(new GridBagLayout());
            serverLabel.setText(this.pane.conf.getResource("authentication.server"));
            // The server row uses relative placement, so the label, the value label and the hidden
            // text field go side by side on the first row, before any explicit row.
            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.anchor = GridBagConstraints.WEST;
            labelConstraints.insets = new Insets(0, 2, 2, 2);
            add(serverLabel, labelConstraints);
            GridBagConstraints valueConstraints = new GridBagConstraints();
            valueConstraints.fill = GridBagConstraints.HORIZONTAL;
            valueConstraints.insets = new Insets(0, 2, 2, 2);
            add(serverLabelValue, valueConstraints);
            serverTextField.setVisible(false);
            // The same constraints object can be reused because GridBagLayout keeps its own copy
            // of the constraints for each added component.
            add(serverTextField, valueConstraints);
            schemeLabel.setText(this.pane.conf.getResource("authentication.scheme"));
            GridBagConstraints constraints = null;
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(2, 2, 2, 2);
            add(schemeLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(2, 2, 2, 2);
            add(schemeLabelValue, constraints);
            usernameLabel.setText(this.pane.conf.getResource("authentication.username"));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.anchor = GridBagConstraints.WEST;
            // The larger top inset sets the credential rows apart from the server, scheme and
            // realm rows above.
            constraints.insets = new Insets(12, 4, 4, 4);
            add(usernameLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 3;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // The only non-zero horizontal weight, so extra width goes to the value column.
            constraints.weightx = 1.0;
            constraints.insets = new Insets(12, 4, 4, 4);
            add(usernameTextField, constraints);
            passwordLabel.setText(this.pane.conf.getResource("authentication.password"));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 4;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(passwordLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 4;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(passwordTextField, constraints);
            hostLabel.setText(this.pane.conf.getResource("authentication.host"));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 6;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(hostLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 6;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(hostTextField, constraints);
            domainLabel.setText(this.pane.conf.getResource("authentication.domain"));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 5;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(domainLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(4, 4, 4, 4);
            add(domainTextField, constraints);
            // Realm is added last but placed on row 2, between scheme and username.
            realmLabel.setText(this.pane.conf.getResource("authentication.realm"));
            constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(2, 2, 2, 2);
            add(realmLabel, constraints);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(2, 2, 2, 2);
            add(realmLabelValue, constraints);
        }

        private JLabel domainLabel;
        private JTextField domainTextField;
        private JLabel hostLabel;
        private JTextField hostTextField;
        private JLabel passwordLabel;
        private JPasswordField passwordTextField;
        private JLabel realmLabel;
        private JLabel realmLabelValue;
        private JLabel schemeLabel;
        private JLabel schemeLabelValue;
        private JLabel serverLabel;
        private JLabel serverLabelValue;
        private JTextField serverTextField;
        private JLabel usernameLabel;
        private JTextField usernameTextField;

    }
}

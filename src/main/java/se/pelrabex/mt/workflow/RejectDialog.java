/*
 * Asks for a rejection message and records which button closed the dialog. Callers show it, then
 * read getResult and getMessage. Reject is enabled only while the trimmed text is non-empty, so a
 * REJECT result always comes with a non-empty message. The text area uses a UIBoundedPlainDocument
 * constructed with 500.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class RejectDialog extends JDialog {

    /**
     * Possible values of getResult.
     */
    public static final int REJECT = 0;
    public static final int CANCEL = 1;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Starts as CANCEL, so closing the window without pressing a button reads as a cancel.
     */
    private int result = CANCEL;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnReject;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea txtMessage;

    public RejectDialog(JDialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Gives the message text the label's font rather than the text area's default font.
        txtMessage.setFont(jLabel1.getFont());
        // This listener is added after initComponents has installed the bounded document. Adding
        // it earlier would attach it to the document that setDocument replaces.
        txtMessage.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Re-evaluated on every insert or removal, so whitespace-only text keeps Reject
                // disabled.
                btnReject.setEnabled(!txtMessage.getText().trim().isEmpty());
            }
        });
        // Disabled at start because the text begins empty and the listener fires only on changes.
        btnReject.setEnabled(false);
    }

    public int getResult() {
        return result;
    }

    /**
     * Trimmed the same way as the enable check, so after REJECT this is never empty.
     */
    public String getMessage() {
        return txtMessage.getText().trim();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtMessage = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        btnReject = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(langBundle.getString("RejectDialog.message")); // NOI18N

        // Replaces the text area's default document before any listener is attached.
        txtMessage.setDocument(new se.pelrabex.mt.ui.text.UIBoundedPlainDocument(500));
        txtMessage.setColumns(20);
        txtMessage.setLineWrap(true);
        txtMessage.setRows(5);
        txtMessage.setWrapStyleWord(true);
        jScrollPane1.setViewportView(txtMessage);

        btnReject.setText(langBundle.getString("ViewDraftPopup.reject")); // NOI18N
        btnReject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRejectActionPerformed(evt);
            }
        });
        jPanel1.add(btnReject);

        btnCancel.setText(langBundle.getString("RejectDialog.cancel")); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel1.add(btnCancel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the dialog from preferred sizes: the message scroll pane defaults to 108 px high
        // and the button row to 393 px wide.
        pack();
    }// </editor-fold>

    /**
     * Both handlers set result before dispose, so the value is ready once a modal show returns.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        result = CANCEL;
        dispose();
    }

    private void btnRejectActionPerformed(java.awt.event.ActionEvent evt) {
        result = REJECT;
        dispose();
    }

}

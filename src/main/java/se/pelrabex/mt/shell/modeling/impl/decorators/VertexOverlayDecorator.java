/*
 * Overlays a vertex under the mouse with translucent grey, adds a tooltip explaining why it cannot
 * be edited, and on double-click can start a new revision of a revision-locked symbol. mouseMoved
 * tracks the hovered vertex, the point where the pointer entered it and a combined hover area.
 * That area is the vertex bounds plus the hover bounds of active ActionDecorator and
 * QuickDrawDecorator instances registered through addExtendingDecorator. isActive reports true
 * only for an entered vertex that canEditVertex rejects. editLockedSymbol creates the revision on
 * a SwingWorker and, from done(), shows a transition popup when the operation comes back.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class VertexOverlayDecorator implements ViewDecorator {

    /**
     * Loaded once, when the class initialises, and shared by all instances.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final DefaultModelingController controller;
    private final DefaultModelingView view;
    /**
     * Decorators whose hover areas are merged into this overlay's hover area.
     */
    private final Set<ViewDecorator> otherDecorators = new HashSet<>();
    /**
     * Set by setEnteredVertex and cleared when the pointer leaves the hover area. paint and
     * isActive both require it.
     */
    private boolean isInit = false;
    private boolean hoveringOverActiveVertex = false;
    /**
     * Anchor for the tooltip. A single click sets it to null, which stops the tooltip from being
     * drawn.
     */
    private Point entryPoint;
    private MTCompleteVertex enteredVertex;
    private Rectangle hoverBounds;
    private Action vertexHoverAction;

    public VertexOverlayDecorator( DefaultModelingController controller, DefaultModelingView view ) {
        this.controller = controller;
        this.view = view;
    }

    /**
     * The field is assigned first because calculateTotalBounds reads enteredVertex rather than a
     * parameter.
     */
    private void setEnteredVertex( MTCompleteVertex enteredVertex ) {
        this.enteredVertex = enteredVertex;
        hoverBounds = calculateTotalBounds();
        vertexHoverAction = getVertexHoverAction( enteredVertex );
        isInit = true;
    }

    public void addExtendingDecorator( ViewDecorator extendingDecorator ) {
        otherDecorators.add( extendingDecorator );
    }

    /**
     * The double-click action edits the locked symbol only when the symbol is revision-locked and
     * both model and symbol grant write permission. Otherwise it is a no-op, so mousePressed can
     * always invoke it.
     */
    private Action getVertexHoverAction( MTCompleteVertex enteredVertex ) {
        if( enteredVertex.getSymbol().isRevisionLocked() && enteredVertex.getModel().getEditState().hasWritePermission() &&
                enteredVertex.getSymbol().getEditState().hasWritePermission() ) {
            return new AbstractAction() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    editLockedSymbol( enteredVertex );
                }
            };
        } else {
            return new AbstractAction() {

                @Override
                public void actionPerformed( ActionEvent e ) {}
            };
        }
    }

    /**
     * Missing write access takes precedence over the revision lock. An editable vertex yields an
     * empty string.
     */
    private String getToolTipText() {
        String output = "";
        if( enteredVertex != null ) {
            if( !enteredVertex.getModel().getEditState().hasWritePermission() ||
                    !enteredVertex.getSymbol().getEditState().hasWritePermission() ) {
                output = langBundle.getString( "VertexOverlay.tooltip.noWriteAccess" );
            } else if( enteredVertex.getSymbol().isRevisionLocked() ) {
                output = langBundle.getString( "VertexOverlay.tooltip.revisionLocked" );
            }
        }
        return output;
    }

    /**
     * The tooltip is centred on the entry point and placed one text height plus 8 px below it,
     * then clamped inside the rectangle from view.getModelRect. For example, entry x 10, text
     * width 60 and left edge 0 give x -20, which is clamped to 3.
     */
    private void renderTooltip( Graphics2D g2 ) {
        g2.addRenderingHints( MTRenderingHints.getDesktopRenderingHints() );
        g2.setFont( UIManager.getFont( "Label.font" ) );
        String tooltipText = getToolTipText();
        FontMetrics fm = g2.getFontMetrics();
        int stringWidth = fm.stringWidth( tooltipText );
        int stringHeight = fm.getHeight();
        int padding = 3;
        int backgroundWidth = stringWidth + ( 2 * padding );
        Rectangle viewBounds = view.getModelRect( view.getCurrentViewRect() );

        int x = entryPoint.x - ( stringWidth / 2 );
        int y = entryPoint.y + stringHeight + 8;

        int viewConstraintsLeft = viewBounds.x + padding;
        // This is the largest x at which the background plus padding still fits inside the right
        // edge.
        int viewConstraintsRight = viewBounds.width + viewBounds.x - backgroundWidth - padding;

        if( x < viewConstraintsLeft ) {
            x = viewConstraintsLeft;
        } else if( x > viewConstraintsRight ) {
            x = viewConstraintsRight;
        }

        int viewConstraintsBottom = viewBounds.y + viewBounds.height - padding - stringHeight;
        int viewConstraintsTop = viewBounds.y + padding;

        if( y > viewConstraintsBottom ) {
            y = viewConstraintsBottom;
        } else if( y < viewConstraintsTop ) {
            y = viewConstraintsTop;
        }

        Rectangle bounds = new Rectangle( x, y, backgroundWidth, stringHeight );
        g2.setColor( UIColorScheme.PELRABEX_TOOLTIP_BACKGROUND );
        g2.fill( bounds );

        g2.setColor( UIColorScheme.PELRABEX_TOOLTIP_BORDER_COLOR );
        g2.setStroke( new BasicStroke( 1.0f ) );
        g2.draw( bounds );

        g2.setColor( UIColorScheme.PELRABEX_TEXT_COLOR );
        // The baseline is set 4 px above the bottom of the background box.
        g2.drawString( tooltipText, x + padding, y + stringHeight - 4 );
    }

    private Rectangle calculateTotalBounds() {
        // With no entered vertex, the union starts from an empty rectangle.
        Rectangle result = enteredVertex == null ? new Rectangle() : enteredVertex.getBounds();
        // Only active decorators of the two known types contribute their non-null hover bounds.
        // All others are ignored.
        for( ViewDecorator viewDecorator : otherDecorators ) {
            if( viewDecorator.isActive() ) {
                if( viewDecorator instanceof ActionDecorator ) {
                    ActionDecorator actionDecorator = (ActionDecorator) viewDecorator;
                    if( actionDecorator.getHoverBounds() != null ) {
                        result.add( actionDecorator.getHoverBounds() );
                    }
                } else if( viewDecorator instanceof QuickDrawDecorator ) {
                    QuickDrawDecorator quickDrawDecorator = (QuickDrawDecorator) viewDecorator;
                    if( quickDrawDecorator.getHoverBounds() != null ) {
                        result.add( quickDrawDecorator.getHoverBounds() );
                    }
                }
            }
        }
        return result;
    }

    public void editLockedSymbol( MTCompleteVertex vertex ) {
        // Write permission is checked on the controller's model rather than the symbol's.
        if( vertex.getSymbol().isRevisionLocked() && controller.getModel().getEditState().hasWritePermission() ) {
            // The shell stays busy until done() runs on the event thread, whether the worker
            // succeeds or fails.
            controller.getShell().setBusy( true );
            new SwingWorker<MTRevisionOperation, Void>() {

                @Override
                protected MTRevisionOperation doInBackground() throws Exception {
                    MTRevisionOperation op = vertex.getSymbol().createRevision();
                    // When hasLocks is true and no models are involved, the operation is performed
                    // at once with an empty string. The worker then returns null, so no popup
                    // appears.
                    if( op.hasLocks() && op.getModels().isEmpty() ) {
                        op.performOperation( "" );
                        return null;
                    }
                    return op;
                }

                @Override
                protected void done() {
                    controller.getShell().setBusy( false );
                    try {
                        MTRevisionOperation op = get();
                        if( op != null ) {
                            // The popup allows editing approved revisions only if the repository
                            // enables it and the current user holds EDIT_APPROVED.
                            boolean canEditApproved =
                                    ExtensionFramework.getService( RepositoryConfiguration.class ).isEditLockedRevisionsEnabled() &&
                                            ExtensionFramework.getStore().getCurrentUser()
                                                    .hasPrivileges( MTUserHeader.RepositoryPrivilege.EDIT_APPROVED );
                            UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(
                                    (Window) view.getTopLevelAncestor(), new UIRevisionTransitionPopup.Symbols(
                                            Map.of( op, vertex.getSymbol() ),
                                            Set.of( vertex.getSymbol() ),
                                            controller.getShell(),
                                            ExtensionFramework.getStore(), true ), canEditApproved, false, false );
                            // The popup opens at the vertex centre.
                            Point p = new Point( (int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY() );
                            ui.show( view.getViewComponent(), p.x, p.y );
                        }
                    } catch( InterruptedException | ExecutionException ex ) {
                        // Any failure from doInBackground is rethrown unchecked on the event
                        // thread.
                        throw new RuntimeException( ex );
                    }
                }
            }.execute();
        }
    }

    /**
     * A vertex is editable when its symbol is not revision-locked and the user can write both the
     * symbol and its model.
     */
    private boolean canEditVertex( MTCompleteVertex enteredVertex ) {
        return !enteredVertex.getSymbol().isRevisionLocked() && enteredVertex.getSymbol().canUserWrite() &&
                enteredVertex.getModel().canUserWrite();
    }

    /**
     * These configuration hooks are unused by this overlay.
     */
    @Override
    public void setLookAndFeels( List<ModelingLookAndFeel> lafs ) {}

    @Override
    public void setIconFactory( DrawableIconFactory iconFactory ) {}

    @Override
    public void setModelingRules( List<ModelingRules> modelingRules ) {}

    @Override
    public UUID getUUID() {
        return UUID.fromString( "f20a0aa4-7c41-4522-b7c2-395ada1873a5" );
    }

    @Override
    public String getName() {
        return "Vertex overlay";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon( URLS.createURL( "icon:t24/document_empty_right.png" ) );
    }

    @Override
    public boolean isActive() {
        // Active only while an initialised entered vertex is not editable.
        return enteredVertex != null && isInit && !canEditVertex( enteredVertex );
    }

    @Override
    public boolean isIntercepting() {
        return false;
    }

    @Override
    public boolean isHovering( MTCompleteVertex vertex ) {
        return false;
    }

    @Override
    public void paint( Graphics2D g ) {
        // Paints only while the pointer is on the vertex it entered.
        if( hoveringOverActiveVertex && isInit ) {
            Rectangle bounds = enteredVertex.getBounds();
            Drawable drawable = enteredVertex.getDrawable();
            // Recomputed on every paint so that changes in the extending decorators are picked up.
            hoverBounds = calculateTotalBounds();

            int size = drawable.getShapeCount( bounds );
            if( size < 1 ) {
                return;
            }
            // For a drawable whose simple class name is SwimlaneDrawable only shape 1 is filled.
            // Every other drawable has all its shapes filled.
            if( drawable.getClass().getSimpleName().equals( "SwimlaneDrawable" ) ) {
                Shape shape = drawable.getShape( 1, bounds );
                fillShape( g, shape );
            } else {
                for( int i = 0; i < size; i++ ) {
                    Shape shape = drawable.getShape( i, bounds );
                    fillShape( g, shape );
                }
            }
            if( entryPoint != null ) {
                renderTooltip( g );
            }
        }
    }

    private void fillShape( Graphics2D g, Shape shape ) {
        // Fills at 60% opacity, then sets the composite back to fully opaque SRC_OVER for later
        // painting.
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.6f ) );
        g.setColor( UIColorScheme.PELRABEX_GRAY_MEDIUM );
        g.fill( shape );
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
    }

    @Override
    public void stopHover() {}

    @Override
    public void mouseMoved( Point p ) {
        MTCompleteVertex hoveredVertex = controller.getModel().getVertex( p, false, List.of() );
        // A newly hovered vertex, or any vertex before initialisation, resets the entry point and
        // cached state. Moving inside the hover area only refreshes the bounds, and anywhere else
        // clears the entered vertex.
        if( hoveredVertex != null && ( !isInit || hoveredVertex != enteredVertex ) ) {
            entryPoint = p;
            setEnteredVertex( hoveredVertex );
        } else if( hoverBounds != null && hoverBounds.contains( p ) ) {
            hoverBounds = calculateTotalBounds();
        } else {
            enteredVertex = null;
            isInit = false;
        }
        // This reads the previous hover flag, so the tooltip stays anchored where the pointer
        // entered while it remains on that vertex. Otherwise the anchor follows the pointer.
        entryPoint = entryPoint != null && hoveringOverActiveVertex ? entryPoint : p;
        hoveringOverActiveVertex = enteredVertex != null && enteredVertex == hoveredVertex;
    }

    @Override
    public boolean mousePressed( Point p ) {
        // With no MouseEvent the press is never consumed.
        return mousePressed( p, null );
    }

    @Override
    public boolean mousePressed( Point p, MouseEvent e ) {
        // Expects an entered vertex. A double-click runs the hover action and a single click hides
        // the tooltip, and both consume the press.
        if( enteredVertex.getBounds().contains( p ) && e != null ) {
            if( e.getClickCount() == 2 ) {
                vertexHoverAction.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, null ) );
                return true;
            } else if( e.getClickCount() == 1 ) {
                entryPoint = null;
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseReleased( Point p ) {}

    @Override
    public boolean keyPressed( KeyEvent e ) {
        return false;
    }

    @Override
    public Cursor getCursor( Point p ) {
        return null;
    }
}

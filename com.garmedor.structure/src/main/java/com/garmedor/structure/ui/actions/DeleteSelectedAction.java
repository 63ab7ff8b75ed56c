/*
 * Deletes the selected items of a structure comparison after the user confirms them in a selection
 * dialog. run gathers the selected elements of each role, with the focus role first.
 * deleteElements groups the elements whose parent is editable under one dialog node per role,
 * picks trash or permanent wording from the resources involved, and passes the approved adapters
 * to delete, which runs a DELETE sync operation. Confirmation texts come from the bundle and
 * prefix saved in doInitialize.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.SyncOperationLauncher;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.actions.ActionId;
import com.norvabex.StringUtil;
import com.norvabex.jface.util.SelectionDialogUtil;
import com.norvabex.util.Const;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

public class DeleteSelectedAction
    extends StructAction
{
    private static final Logger LOG = LoggerFactory.getLogger( DeleteSelectedAction.class );

    /**
     * Returns true as soon as one selected node has a parent whose element, in some role, is
     * editable and, if it is a resource, can ever be written; nodes without a parent are skipped.
     * An IOException from the write check is logged and only that role is skipped.
     */
    public static boolean canEnable( IStructDeltaModel sdModel )
    {
        List<IDiffNode> selNodes = sdModel.getSelected();

        boolean threeWay = sdModel.isThreeWay();

        for( IDiffNode selNode : selNodes )
        {
            IDiffNode selParent = selNode.getParent();
            if( selParent != null )
            {
                Set<Role> roles = Relation.roles( threeWay );
                for( Role role : roles )
                {
                    IStructElement element = selParent.getElement( role );
                    try
                    {
                        if( !( element instanceof IEditableStruct ) )
                            continue;

                        if( element instanceof IResource && !( (IResource) element ).canEverWrite() )
                            continue;

                        // Has at least one editable element
                        return true;
                    }
                    catch( IOException ex )
                    {
                        LOG.error( null, ex );
                    }
                }
            }
        }

        return false;
    }

    /**
     * Saved by doInitialize; the message and title lookups read them, so both are null until that
     * method has run.
     */
    private ResourceBundle bundle;
    private String         prefix;

    public DeleteSelectedAction( StructDeltaView sdView, ResourceBundle bundle )
    {
        super( sdView, bundle, "DeleteSelectedAction.", IAction.AS_PUSH_BUTTON, Capability.FOLDER_FILE_OPS );
        setId( ActionId.DELETE_SELECTED );
        setActionDefinitionId( "org.eclipse.ui.edit.delete" );
    }

    private Object[] confirmDelete( Shell parent, AdaptableList descriptors,
        DeleteMode mode, boolean mixed )
    {
        // With no role groups it returns an empty array and opens no dialog. Otherwise the first
        // role group starts selected, and the result is whatever the dialog returns, which may
        // hold group objects as well as adapters.
        if( descriptors.size() <= 0 )
        {
            return Const.EMPTY_OBJECT_ARRAY;
        }

        SelectionDialog dlgSelect = SelectionDialogUtil.createSelectionDialog( parent,
            descriptors, new BaseWorkbenchContentProvider(), new LabelProvider(),
            getConfirmationMessage( mode, mixed ), StructMsg.DeleteSelectedAction_delete, StructMsg.DeleteSelectedAction_dontDelete, false );
        dlgSelect.setInitialSelections( new Object[]
            { descriptors.getChildren()[0] } );
        dlgSelect.setTitle( getConfirmationTitle( descriptors.size() > 1, mode ) );
        dlgSelect.open();
        return dlgSelect.getResult();
    }

    private void delete( Shell shell, Set<ElementWorkbenchAdapter> elements )
    {
        if( elements.isEmpty() )
        {
            return;
        }

        SyncModel syncModel = new SyncModel( this.deltaModel() );
        SyncModel.SyncNodes nodes = syncModel.new SyncNodes();
        nodes.elements = elements;
        // The action disables itself while the sync operation runs and enables itself again
        // afterwards; on Windows a return code of 0 also redraws the view's content areas.
        int retCode = SyncOperationLauncher.builder()
            .shell( shell )
            .syncModel( syncModel )
            .title( StructMsg.DeleteSelectedAction_title )
            .errorLabel( SyncOp.DELETE.errorLabel() )
            .syncOp( SyncOp.DELETE )
            .nodes( nodes )
            .totalSize( nodes.elements.size() )
            .disableActions( () -> setEnabled( false ) )
            .enableActions( () -> setEnabled( true ) )
            .build()
            .launch();

        if( OS.WIN && retCode == 0 )
        {
            structView().redrawContentAreas();
        }
    }

    /**
     * orderedResources holds one list per role, in the same order as roles. Each list is read by
     * the same index as nodes, so element i of every role is paired with selected node i.
     */
    private void deleteElements( List<List<IStructElement>> orderedResources, Set<Role> roles, List<IDiffNode> nodes )
    {
        boolean threeWay = structView().isThreeWay();

        AdaptableList roots = new AdaptableList();

        int roleIx = 0;
        for( final Role role : roles )
        {
            AdaptableList children = new AdaptableList()
            {
                @Override
                public String toString()
                {
                    return role.getDisplayName( threeWay );
                }
            };
            List<IStructElement> resources = orderedResources.get( roleIx++ );
            for( int resourceIx = 0; resourceIx < resources.size(); resourceIx++ )
            {
                IStructElement element = resources.get( resourceIx );
                // Only elements whose parent is editable are offered; null slots are skipped, and
                // a role with nothing left gets no group.
                if( element != null && element.getParent() instanceof IEditableStruct )
                {
                    children.add( new ElementWorkbenchAdapter( element, nodes.get( resourceIx ),
                        children ) );
                }
            }
            if( children.size() > 0 )
            {
                roots.add( children );
            }
        }

        Shell shell = structView().getControl().getShell();

        // Classification covers every resource of every role, including those left out of the
        // dialog. One trash-capable and one non-trash-capable resource give PERMANENT with mixed
        // true, so the mixed permanent wording is used; an empty list gives TRASH.
        List<IResource> classifyList = new ArrayList<>();
        for( List<IStructElement> perRole : orderedResources )
        {
            for( IStructElement elem : perRole )
            {
                if( elem instanceof IResource )
                    classifyList.add( (IResource) elem );
            }
        }
        DeleteMode deleteMode = DeleteMode.classify( classifyList );
        boolean mixed = deleteMode == DeleteMode.PERMANENT
            && DeleteMode.hasAnyTrashCapable( classifyList );

        Object[] approved = confirmDelete( shell, roots, deleteMode, mixed );
        // Some elements are to be deleted
        if( approved != null )
        {
            // Only adapters are kept, so any role groups in the result are dropped, and the set
            // merges adapters whose elements are equal.
            Set<ElementWorkbenchAdapter> adapters = new LinkedHashSet<>();
            for( Object element : approved )
            {
                if( element instanceof ElementWorkbenchAdapter )
                {
                    adapters.add( (ElementWorkbenchAdapter) element );
                }
            }
            delete( shell, adapters );
        }
    }

    @Override
    protected void doInitialize( ResourceBundle bundle, String prefix, String suffix )
    {
        super.doInitialize( bundle, prefix, suffix );
        this.bundle = bundle;
        this.prefix = prefix;
    }

    /**
     * Permanent mode reads prefix + confirmPermanentMixed or prefix + confirmPermanent. Trash mode
     * first tries prefix + "confirm." + the OS resource suffix, then falls back to prefix +
     * "confirm." when that entry is missing and the suffix is non-empty.
     */
    protected String getConfirmationMessage( DeleteMode mode, boolean mixed )
    {
        if( mode == DeleteMode.PERMANENT )
        {
            String permanentKey = mixed ? "confirmPermanentMixed" : "confirmPermanent";
            return getString( bundle, prefix + permanentKey, null );
        }
        String key = prefix + "confirm.";
        String resourceSuffix = OS.resourceSuffix();
        String value = getString( bundle, key + resourceSuffix, null );

        if( value == null && !StringUtil.isEmpty( resourceSuffix ) )
        {
            value = getString( bundle, key, null );
        }

        return value;
    }

    /**
     * Permanent mode has one title for any count; trash mode uses confirmMulti or confirmSingle.
     */
    protected String getConfirmationTitle( boolean multi, DeleteMode mode )
    {
        if( mode == DeleteMode.PERMANENT )
        {
            return getString( bundle, prefix + "confirmPermanentTitle", null );
        }
        return getString( bundle, prefix + "confirm" + ( multi ? "Multi" : "Single" ), null );
    }

    /**
     * Uses errMsgWithElement when the cause is a structure element and errMsgWithCause otherwise.
     */
    protected String getErrorMessage( Object cause )
    {
        String key = cause instanceof IStructElement ? "Element" : "Cause";
        return getString( bundle, prefix + "errMsgWith" + key, null );
    }

    protected String getErrorTitle()
    {
        return getString( bundle, prefix + "errTitle", "" );
    }

    /**
     * With a focus role the set starts with it, followed by the roles from Relation.others;
     * without one it holds all roles of the relation. run builds its per-role lists in this order.
     */
    private Set<Role> getRolesInDeletionOrder()
    {
        StructDeltaView sdView = structView();
        Role src = sdView.getFocusRole();
        boolean threeWay = sdView.isThreeWay();
        Set<Role> roles = new LinkedHashSet<>();
        if( src != null )
        {
            roles.add( src );
            roles.addAll( Relation.others( src, threeWay ) );
        }
        else
        {
            roles = Relation.roles( threeWay );
        }
        return roles;
    }

    @Override
    public void run()
    {
        IStructDeltaModel sdModel = this.deltaModel();

        List<IDiffNode> selNodes = sdModel.getSelected();
        Set<Role> roles = getRolesInDeletionOrder();
        List<List<IStructElement>> selElements = new LinkedList<>();
        for( Role role : roles )
        {
            selElements.add( sdModel.getSelectedElements( role ) );
        }

        deleteElements( selElements, roles, selNodes );
    }

    @Override
    public void update()
    {
        boolean enabled = canEnable( deltaModel() );

        if( enabled )
        {
            // Beyond canEnable, the input of the focus role must not be a snapshot.
            Role target = structView().getFocusRole();
            enabled = !structView().getInputs().get( target ).isSnapshot();
        }

        setEnabled( enabled );
    }
}

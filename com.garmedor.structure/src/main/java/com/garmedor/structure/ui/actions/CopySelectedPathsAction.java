/*
 * Copies the URIs of the selected items, as seen in the view's focus role, to the clipboard as
 * text with one URI per line. update switches between singular and plural text by selection size
 * and enables the action through the shared copy rule, with move false and no destination.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Addon;
import com.garmedor.LineEndingUtil;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.CopyAction;

import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;

public class CopySelectedPathsAction
    extends StructAction
{
    public CopySelectedPathsAction( StructDeltaView viewer, ResourceBundle bundle )
    {
        // No action name is passed, and every edition is allowed.
        super( viewer, bundle, null, IAction.AS_PUSH_BUTTON, EnumSet.allOf( Addon.Edition.class ) );
        setId( "com.garmedor.structure.copySelectedPaths" );
    }

    @Override
    public void run()
    {
        StructDeltaView structView = structView();
        Role role = structView.getFocusRole();
        if( role == null )
        {
            return;
        }

        // Each URI is followed by the preference line ending, so the text also ends with one.
        // Focus-role elements that are not resources, absent ones included, are skipped.
        String lnEnding = LineEndingUtil.fromPreferences();
        List<IDiffNode> nodes = selectedNodes();
        StringBuffer paths = new StringBuffer();
        for( IDiffNode node : nodes )
        {
            Object element = node.getElement( role );
            if( element instanceof IResource )
            {
                paths.append( ( (IResource) element ).getUri() );
                paths.append( lnEnding );
            }
        }
        UiUtil.copyTextToClipboard( paths.toString() );
    }

    @Override
    public void update()
    {
        IStructDeltaModel sdModel = structView().deltaModel();
        boolean multiple = sdModel.getSelected().size() > 1;
        setText( multiple ? StructMsg.CopySelectedPathsAction_textPlural : StructMsg.CopySelectedPathsAction_textSingular );
        setEnabled( CopyAction.shouldEnable( sdModel, false, structView().getFocusRole(), null ) );
    }
}
